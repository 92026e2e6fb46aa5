/*
 * Collects an e-mail and a password, checks them on the device and passes them to DELoginValidate,
 * which runs the login and calls showLoginProgress(false) when it fails. onCreate creates that
 * validator before it wires the buttons, because the login button, the keyboard's Done action and
 * the forgot-password button all use the same loginValidate. While a login runs,
 * showLoginProgress(true) disables every button and both fields, so nothing else on the screen can
 * start another request. The register and other-login buttons only open their screens with plain
 * intents.
 */
package com.zalrato.parents.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DELoginValidate;
import com.zalrato.parents.whitelabel.DEWhiteLabelFactory;

/**
 * E-mail and password login. From here the user can also ask for a new password, create an
 * e-mail account or log in with the register code or Google (DELoginView).
 */
public class DELoginEmailView extends AppCompatActivity {

    /**
     * Shared by doLogin and doForgotPassword, which fill in its fields before they start its
     * requests.
     */
    private DELoginValidate loginValidate;

    private EditText editTextEmail;
    private EditText editTextPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.view_login_email);

            doInitFragments();
            doInitControls();
        } catch (Exception e) {
            // Any setup failure is reported and shown as a dialog instead of letting the activity
            // crash.
            new DEBug(getClass().getSimpleName(), "onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    private void doInitControls() throws Exception {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.viewsA_login_title);
        setSupportActionBar(toolbar);

        editTextEmail = findViewById(R.id.emailInput);
        editTextPassword = findViewById(R.id.passwordInput);

        editTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Masking removes option bits, so only the action is compared. A Done action that
                // carries extra flags still logs in. Returning true consumes the event, and false
                // leaves other actions to the default handling.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                    doLogin();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.de_login_email_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });

        findViewById(R.id.de_forgot_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doForgotPassword();
            }
        });

        findViewById(R.id.de_register_login_email_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goRegisterLoginEmail();
            }
        });

        findViewById(R.id.de_go_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DELoginEmailView.this, DELoginView.class));
            }
        });

        // Only the default white label makes the bottom color bar visible here.
        if (DEWhiteLabelFactory.isDefault()) {
            findViewById(R.id.color_bar_bottom_e).setVisibility(View.VISIBLE);
        }
    }

    private void doInitFragments() throws Exception {
        if (loginValidate == null) {
            loginValidate = new DELoginValidate(this);
        }
    }

    /**
     * Called by DELoginValidate with false when the login fails, so the user can try again.
     */
    public void showLoginProgress(boolean show) {
        // show=true turns the spinner on and disables every input. show=false reverses both.
        findViewById(R.id.progressBarLoginEmail).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.de_login_email_button).setEnabled(!show);
        findViewById(R.id.de_forgot_password_button).setEnabled(!show);
        findViewById(R.id.de_register_login_email_button).setEnabled(!show);
        findViewById(R.id.de_go_login_button).setEnabled(!show);
        editTextEmail.setEnabled(!show);
        editTextPassword.setEnabled(!show);
    }

    private void doLogin() {
        // The e-mail is trimmed so spaces around it don't fail validation. The password is not
        // trimmed, so its spaces count.
        String email = editTextEmail.getText().toString().trim();
        String password = editTextPassword.getText().toString();

        // Checks run in order, and only the first failure is flagged. An empty e-mail with an
        // empty password marks just the e-mail field.
        if (email.isEmpty()) {
            editTextEmail.setError(getString(R.string.login_email_msg_email_empty));
            return;
        }

        if (!DELoginEmailRegisterView.validateEmail(email)) {
            editTextEmail.setError(getString(R.string.login_email_msg_invalid_email));
            return;
        }

        if (password.isEmpty()) {
            editTextPassword.setError(getString(R.string.login_email_msg_password_empty));
            return;
        }

        // Errors left from earlier attempts are cleared once every check passes.
        editTextEmail.setError(null);
        editTextPassword.setError(null);
        hideKeyboard();
        showLoginProgress(true);

        // The credentials must be set on the validator's login model before the request starts.
        loginValidate.getLoginEmail().setEmail(email);
        loginValidate.getLoginEmail().setPassword(password);
        loginValidate.doExecuteLoginEmail();
    }

    /**
     * The token for the new password is sent to the typed e-mail; DELoginValidate then opens
     * DELoginEmailForgotPasswordView.
     */
    private void doForgotPassword() {
        // Uses the same e-mail checks as doLogin but needs no password, and moves the cursor to
        // the field that failed.
        String email = editTextEmail.getText().toString().trim();

        if (email.isEmpty()) {
            editTextEmail.setError(getString(R.string.login_email_msg_email_empty));
            editTextEmail.requestFocus();
            return;
        }

        if (!DELoginEmailRegisterView.validateEmail(email)) {
            editTextEmail.setError(getString(R.string.login_email_msg_invalid_email));
            editTextEmail.requestFocus();
            return;
        }

        editTextEmail.setError(null);
        // The address is stored on the validator before forgotPassword runs.
        loginValidate.setEmailForgotPassword(email);
        loginValidate.forgotPassword();
    }

    private void goRegisterLoginEmail() {
        Intent intent = new Intent();
        intent.setClass(this, DELoginEmailRegisterView.class);
        startActivity(intent);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        // Needs the focused view's window token, so nothing happens when no view has focus or the
        // service is missing.
        if (imm != null && focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
