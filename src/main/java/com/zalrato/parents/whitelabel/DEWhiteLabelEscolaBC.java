/*
 * Picks the center main menu icon from the subsidiary names after the default tile setup has run.
 * A name containing "fundamental", in any letter case, gives the fundamental icon; otherwise the
 * infantil icon is used. isFundamental reads the subsidiaries JSON array from DEMenuUpdates and
 * stops at the first match.
 */
package com.zalrato.parents.whitelabel;

import android.app.Activity;
import android.widget.ImageView;

import com.zalrato.parents.R;
import com.zalrato.parents.models.DEMenuUpdates;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEWhiteLabelEscolaBC extends DEWhiteLabelDefault {
    @Override
    public void setupMainMenu(Activity activity, DEMenuUpdates menuUpdates) {
        // The default tile setup runs first, so only the center image is replaced afterwards.
        super.setupMainMenu(activity, menuUpdates);

        ImageView centerImageView = (ImageView)activity.findViewById(R.id.imageCenter);
        if (isFundamental(menuUpdates)) {
            centerImageView.setImageResource(R.drawable.ic_main_fundamental);
        }
        else {
            centerImageView.setImageResource(R.drawable.ic_main_infantil);
        }
    }

    public boolean isFundamental(DEMenuUpdates menuUpdates) {
        try {
            JSONArray subsidiaries = menuUpdates.getSubsidiaries();
            // A null or empty array, a missing "name" or any other exception ends in false,
            // because the catch below swallows errors. Example: names "Unidade Infantil" then
            // "Ensino Fundamental" return true at the second entry.
            if ((subsidiaries != null) & (subsidiaries.length() > 0)) {
                for (int i = 0; i < subsidiaries.length(); i++) {
                    JSONObject subsidiary = subsidiaries.getJSONObject(i);
                    String name = subsidiary.getString("name");
                    if (name.toLowerCase().contains("fundamental")) {
                        return true;
                    }
                }
            }
        }
        catch (Exception e) {  }

        return false;
    }
}
