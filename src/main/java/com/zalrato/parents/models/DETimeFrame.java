/*
 * A named time frame with an active flag and its students, each built by DEStudent.loadReportCard
 * from the JSON "students" array. load clears the earlier students first, so a reload replaces
 * them.
 */
package com.zalrato.parents.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DETimeFrame {
    boolean isActive;
    String  name;
    ArrayList<DEStudent> students;

    public DETimeFrame() {
        students        = new ArrayList<>();
    }

    public void load(JSONObject json) throws Exception {
        name     = json.getString("name");
        isActive = json.getBoolean("isActive");
        students.clear();
        JSONArray studentsArray = json.getJSONArray("students");
        int howMany = studentsArray.length();
        for (int i = 0; i < howMany; i++) {
            JSONObject studentObject = studentsArray.getJSONObject(i);
            DEStudent  student       = new DEStudent();
            // Uses the report-card form of DEStudent, not load or loadDiary as DEStudentList does.
            student.loadReportCard(studentObject);
            students.add(student);
        }
    }

    public ArrayList<DEStudent> getStudents() {
        return students;
    }

    public String getName() {
        return name;
    }
}
