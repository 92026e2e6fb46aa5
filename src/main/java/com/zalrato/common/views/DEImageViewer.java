/*
 * onCreate builds the screen and shows the Uri with ImageView.setImageURI. Any exception during
 * that setup is reported and closes the activity, and the up arrow closes it as well.
 */
package com.zalrato.common.views;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zalrato.common.R;
import com.zalrato.common.bug.DEBug;

/**
 * Shows the image at the launching intent's data Uri; closes at once when there is none.
 */
public class DEImageViewer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_image_viewer);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // Shows the up arrow; its press arrives in onSupportNavigateUp.
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            Uri uri = getIntent().getData();
            if (uri == null) {
                finish();
                return;
            }
            ImageView imageView = findViewById(R.id.image_viewer);
            imageView.setImageURI(uri);
        } catch (Exception e) {
            new DEBug(getClass().getName(), "onCreate", e).doReportBug();
            // Closes the activity so a failed setup does not remain on screen.
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // Returning true marks the up navigation as handled.
        return true;
    }
}
