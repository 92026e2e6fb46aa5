/*
 * Runs the screen where a user types the token sent by email to finish logging in. onCreate loads
 * the layout, creates the DELoginValidate helper, then sets up the toolbar, the validate button
 * and the login data passed in under the "data" extra. Tapping the button checks that the token
 * field is not empty, copies the email, password, register code and typed token into the helper's
 * DELoginEmailToken, then asks the helper to validate. goRegisterLoginEmail opens the registration
 * screen.
 */
package com.zalrato.parents.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.util.TypedValueCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DELoginValidate;
import com.zalrato.parents.models.DELoginEmailToken;
import com.zalrato.parents.whitelabel.DEWhiteLabelFactory;

/**
 * View Login by Email Token Screen
 */

public class DELoginEmailTokenView extends AppCompatActivity {
    private EditText editTextToken;
    private DELoginEmailToken data;
    private DELoginValidate loginValidate;

    // View Events

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is reported through DEBug and shown in an unexpected-error
        // dialog, so a failed setup leaves the activity open rather than crashing it.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.view_login_email_token);

            // The helper is created before the controls are wired, because the validate button's
            // handler reads loginValidate.
            doInitFragments();
            doInitControls();
        } catch (Exception ex) {
            new DEBug(getClass().getSimpleName(), "onCreate", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    /**
     * Initialization of Controls
     */

    private void doInitControls() throws Exception {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.login_header_background));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The toolbar is padded down by the status-bar inset and grows by the same amount. For
        // example, a 24px inset at density 2 gives 24 + 56dp × 2 = 136px.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, systemBars.top, 0, 0);

            float toolbarHeight = 56;
            float statusBarHeight = systemBars.top;

            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = (int) (statusBarHeight + TypedValueCompat.dpToPx(toolbarHeight, v.getContext().getResources().getDisplayMetrics()));
            v.setLayoutParams(params);

            return insets;
        });

        RelativeLayout buttonValidateToken = findViewById(R.id.de_login_email_validte_token);
        buttonValidateToken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doValidateToken();
            }
        });

        // The bottom colour bar is made visible only for the default white label; otherwise it
        // keeps its layout visibility.
        if (DEWhiteLabelFactory.isDefault()) {
            View colorBarBottom = findViewById(R.id.color_bar_bottom_t);
            colorBarBottom.setVisibility(View.VISIBLE);
        }

        // Holds the email, password and register code from the previous screen; doValidateToken
        // copies them from here.
        data = (DELoginEmailToken) getIntent().getExtras().getSerializable("data");

        editTextToken = (EditText) findViewById(R.id.tokenInput);
    }

    /**
     * Click in Navigation Toolbar Button
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves the same as the back action.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates the typed token together with the received login data
     */

    public void doValidateToken() {
        // An empty token puts an error on the field and stops. Any other input clears an error
        // left from an earlier attempt.
        if (editTextToken.getText().toString().isEmpty()) {
            editTextToken.setError(getString(R.string.login_email_msg_token_empty));
            return;
        } else {
            editTextToken.setError(null);
        }

        // Each value is written onto the helper's own DELoginEmailToken object; the helper's
        // doValidateToken then works from that object.
        loginValidate.getLoginEmailToken().setEmail(data.getEmail());
        loginValidate.getLoginEmailToken().setPassword(data.getPassword());
        loginValidate.getLoginEmailToken().setRegisterCode(data.getRegisterCode());
        loginValidate.getLoginEmailToken().setDEToken(editTextToken.getText().toString());

        loginValidate.doValidateToken();
    }

    /**
     * Go Register Activity
     */

    public void goRegisterLoginEmail() {
        Intent intent = new Intent();
        intent.setClass(this, DELoginEmailRegisterView.class);
        this.startActivity(intent);
    }

    //
    // Data Control
    //

    /**
     * Initialization of Fragments
     *
     * @throws Exception
     */

    private void doInitFragments() throws Exception {
        // The null check creates the helper only on the first call, so calling this again keeps
        // the same instance and its token object.
        if (this.loginValidate == null) this.loginValidate = new DELoginValidate(this);
    }
}
