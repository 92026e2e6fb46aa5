package com.zalrato.parents.models;

import com.zalrato.common.JSON.JSONSafe;

import org.json.JSONObject;

/**
 * A post type offered as a feed filter. The id uses the DEPost.POST_TYPE_* numbering. The selected
 * flag is local state and never read from JSON.
 */
public class DEPostTypeFilter {

    private int idPostType = 0;
    private boolean selected = false;

    public void load(JSONObject jsonObject) throws Exception {
        this.idPostType = new JSONSafe(jsonObject).getInt("idPostType");
    }

    public int getIdPostType() {
        return idPostType;
    }

    public void setIdPostType(int idPostType) {
        this.idPostType = idPostType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
