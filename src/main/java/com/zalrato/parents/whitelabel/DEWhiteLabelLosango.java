/*
 * Customizes the main menu for one white label by choosing the center image from the user's schema
 * id, after the inherited menu setup has run.
 */
package com.zalrato.parents.whitelabel;

import android.app.Activity;
import android.widget.ImageView;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DEMenuUpdates;

public class DEWhiteLabelLosango extends DEWhiteLabelDefault {
    @Override
    public void setupMainMenu(Activity activity, DEMenuUpdates menuUpdates) {
        super.setupMainMenu(activity, menuUpdates);
        ImageView imageCenter = (ImageView)activity.findViewById(R.id.imageCenter);
        int idSchema = DEUserPreferences.getIdSchema(activity);
        // Schema ids 896, 897 and 898 each select their own center drawable. Any other id,
        // including unknown ones, falls through to the default Losango image.
        if (idSchema==896) {
            imageCenter.setImageResource(R.drawable.ic_main_diary_uba);
        } else if (idSchema==897) {
            imageCenter.setImageResource(R.drawable.ic_main_diary_calcadao);
        } else if (idSchema==898) {
            imageCenter.setImageResource(R.drawable.ic_main_diary_manhuacu);
        } else  {
            imageCenter.setImageResource(R.drawable.ic_main_diary_losango_default);
        }
    }
}
