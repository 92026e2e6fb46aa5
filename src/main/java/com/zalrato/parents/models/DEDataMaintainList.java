/*
 * Keeps a list of DEDataMaintain entries read from and written to a JSON array, passing the stored
 * Context to each entry it creates. The service response has no default and stays null until
 * setServiceResponse is called.
 */
package com.zalrato.parents.models;

import android.content.Context;

import com.zalrato.common.services.DEServiceResponse;

import java.util.ArrayList;

import org.json.JSONArray;

public final class DEDataMaintainList {

    private final Context context;
    private DEServiceResponse serviceResponse;
    private ArrayList<DEDataMaintain> dataMaintainList = new ArrayList<>();

    public DEDataMaintainList(Context context) {
        this.context = context;
    }

    public final DEServiceResponse getServiceResponse() {
        return serviceResponse;
    }

    public final void setServiceResponse(DEServiceResponse serviceResponse) {
        this.serviceResponse = serviceResponse;
    }

    public final ArrayList<DEDataMaintain> getList() {
        return dataMaintainList;
    }

    /**
     * Stores the caller's list itself, so later adds and loads change that list.
     */
    public final void setList(ArrayList<DEDataMaintain> newList) {
        dataMaintainList = newList;
    }

    public final void add(DEDataMaintain dataMaintain) {
        dataMaintainList.add(dataMaintain);
    }

    /**
     * A null array returns at once and leaves the current list untouched; otherwise the list is
     * cleared and rebuilt in array order.
     */
    public final void load(JSONArray jsonArray) throws Exception {
        if (jsonArray == null) return;
        dataMaintainList.clear();
        for (int i = 0; i < jsonArray.length(); i ++) {
            DEDataMaintain dataMaintain = new DEDataMaintain(context);
            dataMaintain.load(jsonArray.getJSONObject(i));
            add(dataMaintain);
        }
    }

    public final JSONArray save() throws Exception {
        JSONArray jsonArray = new JSONArray();
        for (DEDataMaintain dataMaintain : getList())
            jsonArray.put(dataMaintain.save());
        return jsonArray;
    }
}
