/*
 * Holds an ordered list of kinship strings plus the service response that produced it. load
 * replaces the contents from a JSON array, while add and setList change the list directly.
 */
package com.zalrato.parents.models;

import com.zalrato.common.services.DEServiceResponse;

import java.util.ArrayList;

import org.json.JSONArray;

public final class DEKinshipList {
    private DEServiceResponse serviceResponse = null;
    private java.util.ArrayList<String> kinshipList = new ArrayList<String>();

    public DEKinshipList() {
    }

    public final DEServiceResponse getServiceResponse() {
        return this.serviceResponse;
    }

    public final void setServiceResponse(DEServiceResponse serviceResponse) {
        this.serviceResponse = serviceResponse;
    }

    public final ArrayList<String> getList() {
        return this.kinshipList;
    }

    public final void setList(ArrayList<String> kinshipList) {
        this.kinshipList = kinshipList;
    }

    public final void add(String kinship) {
        this.kinshipList.add(kinship);
    }

    /**
     * A null array leaves the current list untouched. Otherwise the list is cleared and each
     * element is added through toString, so a number 3 becomes "3".
     */
    public final void load(JSONArray jsonArray) throws Exception {
        if (jsonArray == null) return;
        this.kinshipList.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            add(jsonArray.get(i).toString());
        }
    }
}
