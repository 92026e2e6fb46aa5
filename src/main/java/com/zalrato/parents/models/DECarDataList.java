/*
 * Keeps a list of DECarData entries keyed by getIdCar, loaded from and saved to a JSON array,
 * alongside a service response. set and delete find entries by equals on the id and act only on
 * the first match.
 */
package com.zalrato.parents.models;

import com.zalrato.common.services.DEServiceResponse;

import java.util.ArrayList;

import org.json.JSONArray;

public final class DECarDataList {

    private DEServiceResponse serviceResponse = new DEServiceResponse(true);
    private ArrayList<DECarData> carDataList = new ArrayList<>();

    public final DEServiceResponse getServiceResponse() {
        return serviceResponse;
    }

    public final void setServiceResponse(DEServiceResponse serviceResponse) {
        this.serviceResponse = serviceResponse;
    }

    /**
     * Returns the live list, and setList stores the caller's list itself, so changes made through
     * either reference show up in both.
     */
    public final ArrayList<DECarData> getList() {
        return carDataList;
    }

    public final void setList(ArrayList<DECarData> newList) {
        carDataList = newList;
    }

    public final void add(DECarData carData) {
        carDataList.add(carData);
    }

    /**
     * Replaces the first entry whose id equals the given one; when no entry matches, nothing
     * changes and the entry is not appended.
     */
    public final void set(DECarData carData) {
        for (int i = 0; i < getList().size(); i ++) {
            if (getList().get(i).getIdCar().equals(carData.getIdCar())) {
                getList().set(i, carData);
                return;
            }
        }
    }

    /**
     * Removes only the first matching entry, so any later entry with the same id stays.
     */
    public final void delete(DECarData carData) {
        for (int i = 0; i < getList().size(); i ++) {
            if (getList().get(i).getIdCar().equals(carData.getIdCar())) {
                getList().remove(i);
                return;
            }
        }
    }

    /**
     * Clears before reading, so the array's contents replace whatever was in the list, including a
     * list passed to setList.
     */
    public final void load(JSONArray jsonArray) throws Exception {
        carDataList.clear();
        for (int i = 0; i < jsonArray.length(); i ++) {
            DECarData carData = new DECarData();
            carData.load(jsonArray.getJSONObject(i));
            add(carData);
        }
    }

    public final JSONArray save() throws Exception {
        JSONArray jsonArray = new JSONArray();
        for (DECarData carData : getList())
            jsonArray.put(carData.save());
        return jsonArray;
    }
}
