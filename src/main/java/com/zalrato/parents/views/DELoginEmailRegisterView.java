/*
 * Runs the screen where a user registers an email login with a register code and a new password.
 * onCreate inflates the layout, creates the DELoginValidate controller and wires the controls,
 * then pre-fills the register code from an optional "registerCode" intent extra. Exceptions from
 * these steps are reported through DEBug and shown in a dialog. As the password is typed, a
 * five-item checklist is updated. On the button, doRegisterLogin checks the fields in a fixed
 * order, fills the controller's register object and calls registerNewLogin.
 */
package com.zalrato.parents.views;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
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
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DELoginValidate;
import com.zalrato.parents.whitelabel.DEWhiteLabelFactory;

/* **************************************************************************************************
 * Class DELoginEmailRegisterView
 *
 * Tela do Login
 *
 *
 */
public class DELoginEmailRegisterView extends AppCompatActivity {

    /** Controladora da View */
    private DELoginValidate loginValidate;

    /**
     * The email is read from the view with id tokenInput, bound in doInitControls.
     */
    private EditText editTextEmail;
    private EditText editTextRegisterCode;
    private EditText editTextPassword;
    private EditText editTextConfPassword;

    /*
     * Método onCreate
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Any exception from inflation, setup or the pre-fill is reported and shown in a dialog
        // instead of ending the activity.
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.view_login_email_register);
            doInitFragments();
            doInitControls();

            // This must come after doInitControls, which binds editTextRegisterCode. The AllCaps
            // filter set there also upper-cases text put in through setText.
            Intent intent = this.getIntent();
            if(intent.hasExtra("registerCode")){
                Bundle args = intent.getExtras();
                // getExtras() is non-null here because hasExtra found the key. A null value for
                // the key is replaced by the empty default.
                this.editTextRegisterCode.setText(args.getString("registerCode", ""));
            }
        } catch (final Exception e) {
            DEBug ex = new DEBug(this.getClass().getSimpleName(),
                    "onCreate", e);
            ex.doReportBug();

            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    /*
     * Inicializa Controles com Listener, Adapter e Aplicar Visual
     */

    private void doInitControls() throws Exception {
        final RelativeLayout buttonRegisterLogin = this.findViewById(R.id.de_register_login_button);
        buttonRegisterLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                doRegisterLogin();
            }
        });

        EditText passwordInput = this.findViewById(R.id.passwordInput);

        // While the password has focus, the requirements list is shown and the logo and text are
        // hidden. Losing focus reverses both changes.
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                View viewRequirements = DELoginEmailRegisterView.this.findViewById(R.id.pwRequirements);
                if (hasFocus) {
                    viewRequirements.setVisibility(View.VISIBLE);
                    DELoginEmailRegisterView.this.findViewById(R.id.logoRegisterPW).setVisibility(View.GONE);
                    DELoginEmailRegisterView.this.findViewById(R.id.loginText).setVisibility(View.GONE);
                } else {
                    viewRequirements.setVisibility(View.GONE);
                    DELoginEmailRegisterView.this.findViewById(R.id.logoRegisterPW).setVisibility(View.VISIBLE);
                    DELoginEmailRegisterView.this.findViewById(R.id.loginText).setVisibility(View.VISIBLE);
                }

            }
        });

        // Each edit reruns the checklist on the full current text, so deletions can turn marks
        // back to not done.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Método chamado antes do texto ser alterado
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Método chamado durante a alteração do texto
                String password = s.toString();
                validatePasswordRules(password);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Método chamado depois do texto ser alterado
            }
        });

        if (DEWhiteLabelFactory.isDefault()) {
            View viewColorBar = this.findViewById(R.id.color_bar_bottom_r);
            viewColorBar.setVisibility(View.VISIBLE);
        }

        this.editTextEmail = this.findViewById(R.id.tokenInput);
        this.editTextRegisterCode = this.findViewById(R.id.registerCodeInput);
        this.editTextPassword = this.findViewById(R.id.passwordInput);
        this.editTextConfPassword = this.findViewById(R.id.passwordConfirmationInput);

        // Letters typed into the register code are upper-cased as they are entered, so the
        // controller gets the code in capitals.
        InputFilter[] filters = new InputFilter[]{new InputFilter.AllCaps()};
        this.editTextRegisterCode.setFilters(filters);

        DETransparentNavigation.setTransparentNavigation(this);

        DETransparentNavigation.setTransparentNavigation(this);

        Toolbar toolbarFeed = this.findViewById(R.id.toolbar);
        toolbarFeed.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        // The status bar takes the login header colour to match the toolbar.
        this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.login_header_background));
        this.setSupportActionBar(toolbarFeed);

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The toolbar is padded by the status-bar inset and sized to the inset plus 56 dp. For a
        // 63 px inset at density 2.625, that is 63 + 147 = 210 px. The insets are returned
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(toolbarFeed, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            int topInset = insets.top;
            v.setPadding(0, topInset, 0, 0);
            float heightInPx = TypedValueCompat.dpToPx(56, v.getContext().getResources().getDisplayMetrics());
            ViewGroup.LayoutParams params = v.getLayoutParams();

            params.height = (int) (topInset + heightInPx);
            v.setLayoutParams(params);

            return windowInsets;
        });

    }

    /**
     * Menu Option Item Selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle Navigation Icon Click
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like the system back action.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * Método que inicializa as controladoras
     */

    private void doInitFragments() throws Exception {
        // The null check keeps an existing controller.
        if (this.loginValidate == null) {
            this.loginValidate = new DELoginValidate(this);
        }
    }

    /*
     * Método que valida informações para registrar acesso ao sistema
     */

    private void doRegisterLogin() {
        // Checks run in this order: empty email, code, password and confirmation, then match,
        // email format and password strength. The first failure sets one error and stops.
        if (this.editTextEmail.getText().toString().isEmpty()) {
            this.editTextEmail.setError(this.getString(R.string.login_email_msg_email_empty));
            return;
        }

        if (this.editTextRegisterCode.getText().toString().isEmpty()) {
            this.editTextRegisterCode.setError(this.getString(R.string.msg_err_register_code_empty));
            return;
        }

        if (this.editTextPassword.getText().toString().isEmpty()) {
            this.editTextPassword.setError(this.getString(R.string.login_email_msg_password_empty));
            return;
        }

        if (this.editTextConfPassword.getText().toString().isEmpty()) {
            this.editTextConfPassword.setError(this.getString(R.string.login_email_msg_password_empty));
            return;
        }

        // A mismatch is flagged on the confirmation field and is checked before password strength.
        if (!this.editTextConfPassword.getText().toString().equals(this.editTextPassword.getText().toString())) {
            this.editTextConfPassword.setError(this.getString(R.string.login_email_msg_password_different));
            return;
        }

        if (!this.validateEmail(this.editTextEmail.getText().toString())) {
            this.editTextEmail.setError(this.getString(R.string.login_email_msg_invalid_email));
            return;
        }

        if (!this.validatePassword(this.editTextPassword.getText().toString())) {
            this.editTextPassword.setError(this.getString(R.string.login_email_msg_invalid_password));
            return;
        }

        // The values go into the controller's register object, which registerNewLogin then uses.
        this.loginValidate.getLoginEmailRegister().setEmail(this.editTextEmail.getText().toString());
        this.loginValidate.getLoginEmailRegister().setRegisterCode(this.editTextRegisterCode.getText().toString());
        this.loginValidate.getLoginEmailRegister().setPassword(this.editTextPassword.getText().toString());
        this.loginValidate.registerNewLogin();
    }

    public static boolean validateEmail(String email) {
        // Requires letters, digits or "_", "-" and "+" before the "@", and a domain ending in a
        // dot and at least two letters. A domain with no dot, or whose last part is a single
        // letter, fails. Dot-separated name parts after the first cannot contain "+".
        String regex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        return email.matches(regex);
    }

    public static boolean validatePassword(String password) {
        // The regex requires a digit, a lowercase and an uppercase letter, one listed symbol, no
        // whitespace and at least 8 characters. "Abcdef1!" passes; "Abcdefg1" fails for lack of a
        // symbol.
        String regex = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$%¨&*().,+\\-_˜^=])(?=\\S+$).{8,}$";
        return password.matches(regex);
    }

    public boolean validateCapitalLetters(String password) {
        // The lookahead needs one A–Z letter anywhere, and an empty string fails because of ".+".
        String regex = "^(?=.*[A-Z]).+$";
        return password.matches(regex);
    }

    public boolean validateNoCapitalLetters(String password) {
        String regex = "^(?=.*[a-z]).+$";
        return password.matches(regex);
    }

    public boolean validateDigits(String password) {
        // This passes when the text contains at least one ASCII digit.
        String regex = "^(?=.*[0-9]).+$";
        return password.matches(regex);
    }

    public boolean validateEspecialCaract(String password) {
        // Uses the same symbol set as validatePassword.
        String regex = "^(?=.*[!@#$%¨&*().,+\\-_˜^=]).+$";
        return password.matches(regex);
    }

    public boolean validateNumbCaract(String password) {
        // The 8-character minimum is the same as the ".{8,}" in validatePassword.
        int numeroLetras = 8;
        if (password.length() >= numeroLetras)
            return true;
        else return false;
    }

    /**
     * Each rule toggles a done/not-done pair of views; in order, the rules are length, uppercase,
     * lowercase, digit and symbol. An empty text shows all as not done. There is no item for the
     * no-whitespace rule of validatePassword.
     */
    public void validatePasswordRules(String password) {
        if (validateNumbCaract(password) == true) {
            this.findViewById(R.id.pwrule1done).setVisibility(View.VISIBLE);
            this.findViewById(R.id.pwrule1notdone).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.pwrule1done).setVisibility(View.GONE);
            this.findViewById(R.id.pwrule1notdone).setVisibility(View.VISIBLE);
        }
        if (validateCapitalLetters(password) == true) {
            this.findViewById(R.id.pwrule2done).setVisibility(View.VISIBLE);
            this.findViewById(R.id.pwrule2notdone).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.pwrule2done).setVisibility(View.GONE);
            this.findViewById(R.id.pwrule2notdone).setVisibility(View.VISIBLE);
        }
        if (validateNoCapitalLetters(password) == true) {
            this.findViewById(R.id.pwrule3done).setVisibility(View.VISIBLE);
            this.findViewById(R.id.pwrule3notdone).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.pwrule3done).setVisibility(View.GONE);
            this.findViewById(R.id.pwrule3notdone).setVisibility(View.VISIBLE);
        }
        if (validateDigits(password) == true) {
            this.findViewById(R.id.pwrule4done).setVisibility(View.VISIBLE);
            this.findViewById(R.id.pwrule4notdone).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.pwrule4done).setVisibility(View.GONE);
            this.findViewById(R.id.pwrule4notdone).setVisibility(View.VISIBLE);
        }
        if (validateEspecialCaract(password) == true) {
            this.findViewById(R.id.pwrule5done).setVisibility(View.VISIBLE);
            this.findViewById(R.id.pwrule5notdone).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.pwrule5done).setVisibility(View.GONE);
            this.findViewById(R.id.pwrule5notdone).setVisibility(View.VISIBLE);
        }
    }

}
