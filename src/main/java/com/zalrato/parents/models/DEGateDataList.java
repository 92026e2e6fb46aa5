/*
 * Keeps a list of DEGateData entries keyed by getIdGate, read from and written to a JSON array,
 * next to a service response that defaults to DEServiceResponse(true). It follows the same pattern
 * as DECarDataList: set replaces, and delete removes, only the first entry whose id equals the
 * given one.
 */
package com.zalrato.parents.models;

import com.zalrato.common.services.DEServiceResponse;

import java.util.ArrayList;

import org.json.JSONArray;

public final class DEGateDataList {

    private DEServiceResponse serviceResponse = new DEServiceResponse(true);
    private ArrayList<DEGateData> gateDataList = new ArrayList<>();

    public final DEServiceResponse getServiceResponse() {
        return serviceResponse;
    }

    public final void setServiceResponse(DEServiceResponse serviceResponse) {
        this.serviceResponse = serviceResponse;
    }

    public final ArrayList<DEGateData> getList() {
        return gateDataList;
    }

    /**
     * Stores the caller's list itself, so later add, set, delete and load calls change that list.
     */
    public final void setList(ArrayList<DEGateData> newList) {
        gateDataList = newList;
    }

    public final void add(DEGateData gateData) {
        gateDataList.add(gateData);
    }

    /**
     * No match leaves the list as it is; the given entry is not appended.
     */
    public final void set(DEGateData gateData) {
        for (int i = 0; i < getList().size(); i ++) {
            if (getList().get(i).getIdGate().equals(gateData.getIdGate())) {
                getList().set(i, gateData);
                return;
            }
        }
    }

    /**
     * Later entries with the same id stay in the list.
     */
    public final void delete(DEGateData gateData) {
        for (int i = 0; i < getList().size(); i ++) {
            if (getList().get(i).getIdGate().equals(gateData.getIdGate())) {
                getList().remove(i);
                return;
            }
        }
    }

    /**
     * Clears first, so the array's entries replace the old ones in array order; an exception
     * partway through leaves only those read so far.
     */
    public final void load(JSONArray jsonArray) throws Exception {
        gateDataList.clear();
        for (int i = 0; i < jsonArray.length(); i ++) {
            DEGateData gateData = new DEGateData();
            gateData.load(jsonArray.getJSONObject(i));
            add(gateData);
        }
    }

    public final JSONArray save() throws Exception {
        JSONArray jsonArray = new JSONArray();
        for (DEGateData gateData : getList())
            jsonArray.put(gateData.save());
        return jsonArray;
    }
}
