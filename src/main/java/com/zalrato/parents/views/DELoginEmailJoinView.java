/*
 * Runs the screen where a user completes an email login by typing a password. The email and
 * register code come from the DELoginEmailJoin in the intent extra "data". onCreate inflates the
 * layout, creates the DELoginValidate controller and wires the controls; any exception is reported
 * through DEBug and shown in a dialog. On the button, doValidateJoin copies the email, password
 * and register code into the controller's own join object and calls joinLogin.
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
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DELoginValidate;
import com.zalrato.parents.models.DELoginEmailJoin;
import com.zalrato.parents.whitelabel.DEWhiteLabelFactory;

/* **************************************************************************************************
 * Class DELoginEmailJoinView
 *
 * Tela do Login
 *
 */
public class DELoginEmailJoinView extends AppCompatActivity {

    /** Controladora da View */
    private DELoginValidate loginValidate;

    /** Dados para Validar o Login */
    private DELoginEmailJoin data;
    /**
     * Bound in doInitControls and read by doValidateJoin, which the button listener reaches only
     * after setup.
     */
    private EditText editTextPassword;

    /*
     * Método onCreate
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Setup failures, including a missing or wrongly typed "data" extra, are reported and
        // shown in a dialog.
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.view_login_email_join);
            // The controller exists before the button can be clicked, so doValidateJoin can use
            // loginValidate.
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
        final RelativeLayout buttonRegister = this.findViewById(R.id.de_login_email_validate_join);
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                doValidateJoin();
            }
        });

        if (DEWhiteLabelFactory.isDefault()) {
            View viewColorBar = this.findViewById(R.id.color_bar_bottom_j);
            viewColorBar.setVisibility(View.VISIBLE);
        }

        // The email and register code are taken from this object when the user submits.
        // getExtras() returning null here throws into onCreate's catch.
        this.data = (DELoginEmailJoin) this.getIntent().getExtras().getSerializable("data");

        this.editTextPassword = this.findViewById(R.id.passwordInput);


        DETransparentNavigation.setTransparentNavigation(this);

        // This colour is replaced a few lines below when the status bar is set to the login header
        // colour, which is the one displayed.
        this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.login_background_new));

        DETransparentNavigation.setTransparentNavigation(this);

        Toolbar toolbarFeed = this.findViewById(R.id.toolbar);
        toolbarFeed.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.login_header_background));
        this.setSupportActionBar(toolbarFeed);

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The toolbar is padded by the status-bar inset, and its height becomes the inset plus 56
        // dp. For example, 63 px plus 147 px at density 2.625 gives 210 px.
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
            // The toolbar's up arrow acts like the system back action.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * Método que valida informações para o login do usuário
     */

    public void doValidateJoin() {
        // The only check is for an empty password; strength rules are not applied on this screen.
        if (this.editTextPassword.getText().toString().isEmpty()) {
            this.editTextPassword.setError(this.getString(R.string.login_email_msg_password_empty));
            return;
        }

        this.editTextPassword.setError(null);

        // The data is written into the controller's join object rather than into the intent's
        // object, so joinLogin works from the controller's state. The email and register code are
        // copied unchanged from "data".
        this.loginValidate.getLoginEmailJoin().setEmail(this.data.getEmail());
        this.loginValidate.getLoginEmailJoin().setPassword(this.editTextPassword.getText().toString());
        this.loginValidate.getLoginEmailJoin().setRegisterCode(this.data.getRegisterCode());

        this.loginValidate.joinLogin();
    }

    /*
     * Método que chama a Tela Para cadastrar acesso ao sistema
     */

    public void goRegisterLoginEmail() {
        // Opens the registration screen with no extras.
        Intent intent = new Intent();
        intent.setClass(this, DELoginEmailRegisterView.class);
        this.startActivity(intent);
    }

    /*
     * Método que inicializa as controladoras
     */

    private void doInitFragments() throws Exception {
        // Created once; a second call keeps the existing controller.
        if (this.loginValidate == null) {
            this.loginValidate = new DELoginValidate(this);
        }
    }

}
