/*
 * Builds the about screen once in onCreate. It sets the layout, installs the toolbar as the action
 * bar with an up arrow, and fills the version text from BuildConfig.VERSION_NAME and the school
 * text from the user preferences. Tapping the up arrow closes the activity.
 */
package com.zalrato.parents.views;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.BuildConfig;
import com.zalrato.parents.R;

/**
 * About screen: app name, installed version and the school connected to.
 */
public class DEAboutView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is reported through DEBug and shown as an unexpected-error
        // dialog, so the activity does not crash.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.view_about);

            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.viewsA_about_title);
            setSupportActionBar(toolbar);
            // getSupportActionBar() may return null, so the up arrow is enabled only when the bar
            // exists.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            ((TextView) findViewById(R.id.aboutVersion)).setText(getString(R.string.viewsA_about_version, BuildConfig.VERSION_NAME));
            ((TextView) findViewById(R.id.aboutSchool)).setText(DEUserPreferences.getSchoolName(this));
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate. Finishing returns to the previous
        // screen, and every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
