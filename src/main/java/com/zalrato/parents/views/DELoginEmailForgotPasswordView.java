/*
 * Runs the screen where the user resets a login password by typing a token and a new password
 * twice. onCreate inflates the layout, creates the DELoginValidate controller, then wires the
 * controls; any exception in these steps is reported through DEBug and shown as an error dialog.
 * doInitControls takes the DELoginEmailForgotPassword passed in the intent extra "data". As the
 * user types the password, validatePasswordRules updates a five-item checklist. On the save
 * button, doSaveNewPassword checks the fields in a fixed order, writes the token and password into
 * that object and hands it to the controller's saveNewPassword.
 */
package com.zalrato.parents.views;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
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
import com.zalrato.parents.models.DELoginEmailForgotPassword;
import com.zalrato.parents.models.DELoginEmailToken;
import com.zalrato.parents.whitelabel.DEWhiteLabelFactory;

/* **************************************************************************************************
 * Class DELoginEmailForgotPasswordView
 *
 * Tela de Alterar senha do Login
 *
 */
public class DELoginEmailForgotPasswordView extends AppCompatActivity {

    /** Controladora da View */
    private DELoginValidate loginValidate;

    /** Dados para Validar o Login */
    private DELoginEmailToken data;
    /**
     * Request object read from the intent extra "data". doSaveNewPassword fills in its token and
     * password and passes it to the controller.
     */
    private DELoginEmailForgotPassword loginValidateForgotPassword;

    private EditText editTextEmail;
    /**
     * Bound in doInitControls. doSaveNewPassword reads these fields, so it must not run before
     * that method has finished.
     */
    private EditText editTextToken;
    private EditText editTextPassword;
    private EditText editTextConfPassword;


    /*
     * Método onCreate
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // An exception from inflation or setup, such as a missing "data" extra, lands in the catch
        // below. It is reported and shown in a dialog instead of ending the activity.
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.view_login_email_forgot_password);
            // The controller is created before the button listener is set. A click can therefore
            // never reach doSaveNewPassword with loginValidate still null.
            doInitFragments();
            doInitControls();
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
        final RelativeLayout buttonRegister = this.findViewById(R.id.de_login_save_new_password);
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                doSaveNewPassword();
            }
        });

        // The bottom colour bar is shown only for the default white label; otherwise it keeps the
        // visibility set in the layout.
        if (DEWhiteLabelFactory.isDefault()) {
            View viewColorBar = this.findViewById(R.id.color_bar_bottom_fp);
            viewColorBar.setVisibility(View.VISIBLE);
        }

        // getExtras() returns null when the intent has no extras, and the cast fails if "data"
        // holds another type. Either case throws into onCreate's catch.
        this.loginValidateForgotPassword = (DELoginEmailForgotPassword) this.getIntent().getExtras().getSerializable("data");

        this.editTextToken = this.findViewById(R.id.tokenInput);
        this.editTextPassword = this.findViewById(R.id.passwordInput);
        this.editTextConfPassword = this.findViewById(R.id.passwordConfInput);

        // This is the same view as editTextPassword, looked up again to attach the listeners.
        EditText passwordInput = this.findViewById(R.id.passwordInput);

        // While the password has focus, the requirements list is shown and the logo, both texts
        // and the token field are hidden to give it room. Losing focus reverses every change.
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                View viewRequirements = DELoginEmailForgotPasswordView.this.findViewById(R.id.pwRequirements);
                if (hasFocus) {
                    viewRequirements.setVisibility(View.VISIBLE);
                    DELoginEmailForgotPasswordView.this.findViewById(R.id.logoRegisterPW).setVisibility(View.GONE);
                    DELoginEmailForgotPasswordView.this.findViewById(R.id.loginText).setVisibility(View.GONE);
                    DELoginEmailForgotPasswordView.this.findViewById(R.id.loginText2).setVisibility(View.GONE);
                    DELoginEmailForgotPasswordView.this.findViewById(R.id.tokenInput).setVisibility(View.GONE);
                } else {
                    viewRequirements.setVisibility(View.GONE);
                    DELoginEmailForgotPasswordView.this.findViewById(R.id.logoRegisterPW).setVisibility(View.VISIBLE);
                    DELoginEmailForgotPasswordView.this.findViewById(R.id.loginText).setVisibility(View.VISIBLE);
                    DELoginEmailForgotPasswordView.this.findViewById(R.id.loginText2).setVisibility(View.VISIBLE);
                    DELoginEmailForgotPasswordView.this.findViewById(R.id.tokenInput).setVisibility(View.VISIBLE);
                }

            }
        });

        // Only onTextChanged acts. It runs the checklist on the whole current text after each
        // edit, so deleting characters also turns marks back to not done.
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

        // The toolbar is padded down by the status-bar inset and grows by the same amount, so the
        // 56 dp bar stays below the status icons. For example, a 63 px inset at density 2.625
        // gives 63 + 147 = 210 px. The insets are returned unconsumed.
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
            // The toolbar's up arrow behaves like the system back action.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * Método que valida e alterar senha do login
     */
    public void doSaveNewPassword() {
        // Checks run in this order: token, password, password strength, confirmation, match. The
        // first failure sets an error on one field and stops, so later errors show only once
        // earlier ones pass.
        if (this.editTextToken.getText().toString().isEmpty()) {
            this.editTextToken.setError(this.getString(R.string.login_email_msg_token_empty));
            return;
        }

        if (this.editTextPassword.getText().toString().isEmpty()) {
            this.editTextPassword.setError(this.getString(R.string.login_email_msg_password_empty));
            return;
        }
        // The strength rule is the one in validatePassword. On failure, focus also moves back to
        // the password field.
        if (!this.validatePassword(this.editTextPassword.getText().toString())) {
            this.editTextPassword.setError(this.getString(R.string.login_email_msg_invalid_password));
            this.editTextPassword.requestFocus();
            return;
        }
        if (this.editTextConfPassword.getText().toString().isEmpty()) {
            this.editTextConfPassword.setError(this.getString(R.string.login_email_msg_password_empty));
            return;
        }

        // A mismatch is flagged on the password field, not on the confirmation field.
        if (!this.editTextPassword.getText().toString().equals(this.editTextConfPassword.getText().toString())) {
            this.editTextPassword.setError(this.getString(R.string.login_email_msg_password_different));
            return;
        }

        // Only the token's error is cleared here. The other fields can reach this point only after
        // passing their own checks.
        this.editTextToken.setError(null);

        // The values go into the object received from the intent, so any other data it carried is
        // sent along unchanged.
        this.loginValidateForgotPassword.setDEToken(this.editTextToken.getText().toString());
        this.loginValidateForgotPassword.setPassword(this.editTextPassword.getText().toString());


        this.loginValidate.setLoginEmailForgotPassword(this.loginValidateForgotPassword);
        // The request and whatever follows it are left to the controller.
        this.loginValidate.saveNewPassword();
    }

    /*
     * Método que chama a tela para Criar uma senha de acesso ao sistema
     */

    public void goRegisterLoginEmail() {
        // Opens the registration screen with an explicit intent and no extras.
        Intent intent = new Intent();
        intent.setClass(this, DELoginEmailRegisterView.class);
        startActivity(intent);
    }

    /*
     * Método que inicializa as controladoras
     */

    private void doInitFragments() throws Exception {
        // The null check keeps an existing controller if this runs again.
        if (this.loginValidate == null) {
            this.loginValidate = new DELoginValidate(this);
        }
    }


    //verifica tudo
    public static boolean validatePassword(String password) {
        // The regex requires a digit, a lowercase and an uppercase ASCII letter, one of the listed
        // symbols, no whitespace and at least 8 characters. "Abcdef1!" passes; "abcdef1!" fails
        // for lack of an uppercase letter.
        String regex = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$%¨&*().,+\\-_˜^=])(?=\\S+$).{8,}$";
        return password.matches(regex);
    }

    public boolean validateCapitalLetters(String password) {
        // The lookahead needs an A–Z letter anywhere, and ".+" makes an empty string fail.
        String regex = "^(?=.*[A-Z]).+$";
        return password.matches(regex);
    }

    public boolean validateNoCapitalLetters(String password) {
        // This passes when the text contains at least one lowercase a–z letter.
        String regex = "^(?=.*[a-z]).+$";
        return password.matches(regex);
    }

    public boolean validateDigits(String password) {
        String regex = "^(?=.*[0-9]).+$";
        return password.matches(regex);
    }

    /**
     * Uses the same symbol set as validatePassword, so the checklist and the final check agree on
     * which symbols count.
     */
    public boolean validateEspecialCaract(String password) {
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
     * For each rule, one of a pair of views is shown and the other hidden. In order, the rules are
     * length, uppercase, lowercase, digit and symbol. An empty password shows all five as not
     * done. The no-whitespace rule of validatePassword has no item, so "Abcdef1! x" marks all five
     * done yet fails on save.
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
