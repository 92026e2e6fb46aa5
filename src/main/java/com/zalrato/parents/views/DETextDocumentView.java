/*
 * Displays a plain text passed to the activity in a scrolling screen under a fixed toolbar title,
 * with an up arrow that closes the screen. Any failure while building the screen is reported
 * through DEBug and shown as an unexpected-error dialog instead of crashing.
 */
package com.zalrato.parents.views;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;

/**
 * Shows a plain-text document passed in the extra "textContent".
 */
public class DETextDocumentView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The whole setup sits in one try, so a failure at any step leaves the activity open in
        // whatever state it had reached, behind the error dialog.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.view_text_document);

            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.viewsA_text_document_title);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            // A missing extra gives null, which is shown as an empty text.
            String textContent = getIntent().getStringExtra("textContent");
            ((TextView) findViewById(R.id.textDocumentContent)).setText(textContent == null ? "" : textContent);
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home; finishing simply closes this
        // screen, as the back key would.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
