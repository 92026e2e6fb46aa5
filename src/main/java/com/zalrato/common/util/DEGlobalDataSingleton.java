/*
 * Holds one process-wide list of string key/value pairs, created lazily by the first getInstance
 * call and reached only through it. addGlobalData appends without checking for an existing key, so
 * duplicates can coexist. getGlobalData returns the first match or null, and removeGlobalData
 * deletes only the first match.
 */
package com.zalrato.common.util;

import java.util.ArrayList;

public final class DEGlobalDataSingleton {

    // private static instance
    private static DEGlobalDataSingleton instance;

    // private members
    private final ArrayList<DEGlobalData> globalData;

    // private constructor
    private DEGlobalDataSingleton() {
        this.globalData = new ArrayList<>();
    }

    // public method to retrieve instance
    public static DEGlobalDataSingleton getInstance() {
        if(instance == null) {
            instance = new DEGlobalDataSingleton();
        }

        return instance;
    }

    public void addGlobalData(String id, String data) {
        DEGlobalData item = new DEGlobalData(id, data);
        this.globalData.add(item);
    }

    public void removeGlobalData(String id) {
        if(!this.globalData.isEmpty()) {
            for(int i = 0; i < this.globalData.size(); i++) {
                DEGlobalData data = this.globalData.get(i);

                if(data != null) {
                    if(data.getKey().equals(id)) {
                        this.globalData.remove(i);
                        // Stopping after one removal leaves any later entries with the same key in
                        // place.
                        break;
                    }
                }
            }
        }
    }

    public String getGlobalData(String id) {
        if(!this.globalData.isEmpty()) {
            for(int i = 0; i < this.globalData.size(); i++) {
                DEGlobalData data = this.globalData.get(i);

                if(data != null) {
                    // equals is called on the stored key, so a null id never matches.
                    if(data.getKey().equals(id)) {
                        return data.getValue();
                    }
                }
            }
        }

        return null;
    }
}
