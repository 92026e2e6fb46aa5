/*
 * Holds an ordered list of DEStudent objects plus a DEServiceResponse, and converts the list to
 * and from a JSON array in two shapes. load and save use the plain form, while loadDiary and
 * saveDiary use the diary form, each calling the matching DEStudent method for every element. Both
 * load methods clear the list first, so a reload replaces the list rather than appending to it.
 * Lookups scan in order and return the first match, or null.
 */
package com.zalrato.parents.models;

import com.zalrato.common.services.DEServiceResponse;

import java.util.ArrayList;

import org.json.JSONArray;

public final class DEStudentList {
    private ArrayList<DEStudent> studentList = new ArrayList<>();
    /**
     * Built with true, so getServiceResponse returns a response even before any service has set
     * one.
     */
    private DEServiceResponse serviceResponse = new DEServiceResponse(true);

    public final DEServiceResponse getServiceResponse() {
        return serviceResponse;
    }
    public final void setServiceResponse(DEServiceResponse value) {
        serviceResponse = value;
    }


    public final ArrayList<DEStudent> getList() {
        return studentList;
    }
    /**
     * Replaces the backing list itself, so later add and load calls change the list that was
     * passed in.
     */
    public final void setList(ArrayList<DEStudent> list) {
        studentList = list;
    }
    public final void add(DEStudent student) {
        studentList.add(student);
    }
    /**
     * An empty array leaves the list empty. If an element fails to parse, the exception propagates
     * and the students already added stay in the list.
     */
    public final void load(JSONArray array) throws Exception {
        studentList.clear();
        for (int i = 0; i < array.length(); i++) {
            DEStudent student = new DEStudent();
            student.load(array.getJSONObject(i));
            add(student);
        }
    }

    public final void loadDiary(JSONArray array) throws Exception {
        studentList.clear();
        for (int i = 0; i < array.length(); i++) {
            DEStudent student = new DEStudent();
            student.loadDiary(array.getJSONObject(i));
            add(student);
        }
    }

    public final JSONArray save() throws Exception {
        JSONArray list = new JSONArray();
        for (DEStudent student : this.getList()) {
            list.put(student.save());
        }
        return list;
    }

    public final JSONArray saveDiary() throws Exception {
        JSONArray list = new JSONArray();
        for (DEStudent student : this.getList()) {
            list.put(student.saveDiary());
        }
        return list;
    }

    public DEStudent findByID(Long idStudent) {
        for(DEStudent student : getList()) {
            if (student.getIdStudent().equals(idStudent)) {
                return student;
            }
        }
        return null;
    }

    public DEStudent findNextNotConfirmed() {
        for(DEStudent student : getList()) {
            if (!student.isConfirmed()) return student;
        }
        return null;
    }

    public DEStudent getStudentById(long id) {
        for (DEStudent student : studentList) {
            if (student.getIdStudent() == id) {
                return student;
            }
        }
        return null;
    }

}
