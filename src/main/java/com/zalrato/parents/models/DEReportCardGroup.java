package com.zalrato.parents.models;

import com.zalrato.common.JSON.JSONSafe;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A group of a student's report card (e.g. a knowledge area) with its subjects. The class name is
 * matched by DEReportCardAdapter and must not change.
 */
public class DEReportCardGroup {
    private String name = "";
    private final ArrayList<DEReportCardSubject> subjects = new ArrayList<>();

    /**
     * Replaces the subjects. A missing "subjects" array reads as empty.
     */
    public void load(JSONObject json) throws Exception {
        JSONSafe jsonSafe = new JSONSafe(json);
        name = jsonSafe.getString("name");
        subjects.clear();
        JSONArray subjectsArray = jsonSafe.getJSONArray("subjects");
        for (int i = 0; i < subjectsArray.length(); i++) {
            DEReportCardSubject subject = new DEReportCardSubject();
            subject.load(subjectsArray.getJSONObject(i));
            subjects.add(subject);
        }
    }

    public String getName() {
        return name;
    }

    public ArrayList<DEReportCardSubject> getSubjects() {
        return subjects;
    }
}
