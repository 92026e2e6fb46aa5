package com.zalrato.parents.models;

import com.zalrato.common.JSON.JSONSafe;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subject of a report-card group with its items (grades, absences...). The first item is
 * flagged so the list draws no separator above it. The class name is matched by
 * DEReportCardAdapter and must not change.
 */
public class DEReportCardSubject {
    private String name = "";
    private final ArrayList<DEReportCardItem> items = new ArrayList<>();

    /**
     * Replaces the items. A missing "items" array reads as empty.
     */
    void load(JSONObject json) throws JSONException {
        JSONSafe jsonSafe = new JSONSafe(json);
        name = jsonSafe.getString("name");
        items.clear();
        JSONArray itemsArray = jsonSafe.getJSONArray("items");
        for (int i = 0; i < itemsArray.length(); i++) {
            DEReportCardItem item = new DEReportCardItem();
            item.load(itemsArray.getJSONObject(i), i == 0);
            items.add(item);
        }
    }

    public String getName() {
        return name;
    }

    public ArrayList<DEReportCardItem> getItems() {
        return items;
    }
}
