/*
 * Keeps an ordered list of DEStudentData that is loaded from and saved to a JSON array.
 * Replacement, removal and lookup all match entries by idStudent and act only on the first match.
 */
package com.zalrato.parents.models;

import com.zalrato.common.services.DEServiceResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DEStudentDataList {
    private       ArrayList<DEStudentData> studentDataList;
    private DEServiceResponse serviceResponse;

    public DEStudentDataList() {
        this.studentDataList = new ArrayList<DEStudentData>();
        this.serviceResponse = new DEServiceResponse(true);
    }

    public final DEServiceResponse getServiceResponse() {
        return this.serviceResponse;
    }

    public final void setServiceResponse(final DEServiceResponse serviceResponse) {
        this.serviceResponse = serviceResponse;
    }

    public final ArrayList<DEStudentData> getList() {
        return this.studentDataList;
    }

    public final void setList(final ArrayList<DEStudentData> studentDataList) {
        this.studentDataList = studentDataList;
    }

    public final void add(final DEStudentData studentData) {
        this.studentDataList.add(studentData);
    }

    /**
     * Replaces only the first entry with an equal id and keeps its position. When nothing matches,
     * the list is left unchanged and nothing is added.
     */
    public final void set(final DEStudentData studentData) {
        for (int index = 0; index < this.getList().size(); index++) {
            final DEStudentData studentDataItem = this.getList().get(index);
            if (studentDataItem.getIdStudent().equals(studentData.getIdStudent())) {
                this.getList().set(index, studentData);
                break;
            }
        }
    }

    /**
     * Removes only the first match, so a duplicate id stays in the list.
     */
    public final void delete(final DEStudentData studentData) {
        for (int index = 0; index < this.getList().size(); index++) {
            final DEStudentData studentDataItem = this.getList().get(index);
            if (studentDataItem.getIdStudent().equals(studentData.getIdStudent())) {
                this.getList().remove(index);
                break;
            }
        }
    }

    /**
     * Clears the list and then appends entries in array order. An empty array leaves the list
     * empty.
     */
    public final void load(final JSONArray jsonArray) throws Exception {
        this.studentDataList.clear();
        for (int index = 0; index < jsonArray.length(); index++) {
            final JSONObject        studentJSONObject = jsonArray.getJSONObject(index);
            final DEStudentData studentData = new DEStudentData();
            studentData.load(studentJSONObject);
            this.add(studentData);
        }
    }

    public final JSONArray save() throws Exception {
        final JSONArray studentsJsonArray = new JSONArray();
        for (final DEStudentData studentData : this.getList()) {
            studentsJsonArray.put(studentData.save());
        }
        return studentsJsonArray;
    }

    /**
     * Matches with Integer.equals, so ids compare by value. Returns the first match, or null when
     * no entry has that id.
     */
    public DEStudentData findById(final Integer idStudent) {
        for (final DEStudentData studentData : studentDataList) {
            if (studentData.getIdStudent().equals(idStudent)) {
                return studentData;
            }
        }
        return null;
    }
}
