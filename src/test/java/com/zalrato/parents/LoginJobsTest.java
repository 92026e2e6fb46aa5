/*
 * Drives the parents app's login flows end to end under Robolectric against the gateway
 * replacement, which is reloaded from the sample data for every test. Each test starts screens
 * through Host, types into fields, clicks buttons, and follows the activities the app asks for
 * with Host.next, which waits for the app's gateway calls to come back. Field errors set before
 * any call are checked at once; toasts and alerts that come from a gateway answer are polled for.
 * Assertions read both the screens and the gateway's state, which some tests edit first to steer
 * the branch the app takes. Tokens the app mails are read back from the state's outbox list.
 */
package com.zalrato.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.zalrato.common.models.PushMessage;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.parents.models.DELogin;
import com.zalrato.parents.views.DECalendarViewNew;
import com.zalrato.parents.views.DEInitialView;
import com.zalrato.parents.views.DELoginEmailForgotPasswordView;
import com.zalrato.parents.views.DELoginEmailJoinView;
import com.zalrato.parents.views.DELoginEmailTokenView;
import com.zalrato.parents.views.DELoginEmailView;
import com.zalrato.parents.views.DELoginErrorView;
import com.zalrato.parents.views.DELoginView;
import com.zalrato.parents.views.DEMainMenu;
import com.zalrato.parents.views.DEPreferenceView;
import com.zalrato.parents.views.DEResponsibleView;
import com.zalrato.parents.views.DESelectSchoolView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import gateway.GatewayServer;

/**
 * Robolectric gives each test method a fresh application, so saved sessions and preferences start
 * empty; gateway() gives the server side the same fresh start.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * Sample-data logins: MARIA signs in with aurora123 and has two schools on record, as
     * schoolsOfTheLogin expects.
     */
    private static final String MARIA = "maria.souza@example.com";
    /**
     * An existing login whose password is lima2024; the join test registers it again under another
     * school's code.
     */
    private static final String JOAO = "joao.lima@example.com";

    /**
     * Reassigned when a test restarts the gateway part-way through, so responsible() and
     * mailedToken() read the running instance's state.
     */
    private GatewayServer gateway;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void gateway() throws Exception {
        // Host.startGateway stops any earlier gateway first, which also lets calls left queued by
        // a previous test finish.
        gateway = Host.startGateway();
    }

    @After
    public void stop() {
        // Waits for the app's queued service calls before stopping, so a late call from this test
        // cannot reach the next test's gateway.
        Host.stopGateway();
    }

    @Test
    public void savedSessionLogsInAtStartAndOpensTheScreenTheConfirmationPicks() throws Exception {
        // Logging in leaves a saved session, so the later fresh start of DEInitialView logs in on
        // its own without the login screen.
        Host.login(MARIA, "aurora123");
        // The edit holds the state object's monitor, so it does not interleave with code that
        // synchronizes on the same object.
        synchronized (gateway.state()) {
            responsible(1).put("isConfirmResponsible", true);
        }
        Host.start(DEInitialView.class, null);
        // With isConfirmResponsible set on responsible 1, the screen the app opens after the
        // automatic login is the responsible confirmation.
        assertEquals(DEResponsibleView.class, Host.next().getClass());
    }

    @Test
    public void emailLoginChecksAnEmptyFieldAndShowsAWrongPassword() throws Exception {
        Activity screen = emailLoginScreen();
        // The empty-field check runs before any gateway call, so its error is read at once without
        // waiting.
        screen.findViewById(R.id.de_login_email_button).performClick();
        assertEquals(app.getString(R.string.login_email_msg_email_empty), error(screen, R.id.emailInput));
        type(screen, R.id.emailInput, MARIA);
        type(screen, R.id.passwordInput, "errada");
        screen.findViewById(R.id.de_login_email_button).performClick();
        // A wrong password is only known from the gateway's answer, so the toast is polled for;
        // afterwards the button must be enabled again for a retry.
        waitForToast(R.string.login_email_msg_invalid_login);
        assertTrue(screen.findViewById(R.id.de_login_email_button).isEnabled());
    }

    @Test
    public void registerShowsThePasswordRulesAndEachRefusal() throws Exception {
        Activity register = registerScreen();
        // The weak password is refused locally: the unmet rule marker shows and the password field
        // gets its error, with no call made.
        fillRegister(register, "nova@example.com", "AUR1001", "fraca");
        assertEquals(android.view.View.VISIBLE, register.findViewById(R.id.pwrule2notdone).getVisibility());
        assertEquals(app.getString(R.string.login_email_msg_invalid_password), error(register, R.id.passwordInput));
        // Each later attempt reuses the same screen; because every expected toast text differs, an
        // older toast can never satisfy the next wait.
        fillRegister(register, "nova@example.com", "AUR1001", "Nova#2024");
        waitForToast(R.string.login_email_msg_email_already_exists);
        fillRegister(register, "nova@example.com", "ZZZ0000", "Nova#2024");
        waitForToast(R.string.msg_email_register_code_error);
        fillRegister(register, MARIA, "HOR2002", "Nova#2024");
        waitForToast(R.string.login_email_msg_same_school);
    }

    @Test
    public void newAccountConfirmsTheMailedTokenAndThenLogsIn() throws Exception {
        Activity register = registerScreen();
        fillRegister(register, "carlos.pereira@example.com", "HOR2002", "Carlos#2024");
        // Registering an unknown e-mail with a valid code leads to the token screen, but the test
        // leaves it and tries a plain login instead.
        assertEquals(DELoginEmailTokenView.class, Host.next().getClass());
        // Logging in before the e-mail is confirmed sends the user back to the token screen.
        Activity token = loginOn(emailLoginScreen(), "carlos.pereira@example.com", "Carlos#2024");
        assertEquals(DELoginEmailTokenView.class, token.getClass());
        // The token is read from the last confirmEmail mail the gateway queued for this address.
        type(token, R.id.tokenInput, mailedToken("carlos.pereira@example.com", "confirmEmail"));
        token.findViewById(R.id.de_login_email_validte_token).performClick();
        Activity login = Host.next();
        assertEquals(DELoginEmailView.class, login.getClass());
        assertEquals(DEMainMenu.class, loginOn(login, "carlos.pereira@example.com", "Carlos#2024").getClass());
    }

    @Test
    public void anExistingLoginJoinsTheSchoolOfAnotherRegisterCode() throws Exception {
        Activity register = registerScreen();
        // João already has a login, so registering him under the HOR2002 code leads to the join
        // screen instead of a new account.
        fillRegister(register, JOAO, "HOR2002", "Lima#2024");
        Activity join = Host.next();
        assertEquals(DELoginEmailJoinView.class, join.getClass());
        // The join screen asks for the existing login's password, not the one typed on the
        // register form.
        type(join, R.id.passwordInput, "lima2024");
        join.findViewById(R.id.de_login_email_validate_join).performClick();
        assertEquals(DEMainMenu.class, Host.next().getClass());
        // Responsible 4 is checked to now carry João's e-mail.
        assertEquals(JOAO, responsible(4).path("email").asText());
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedTokenAndLogsIn() throws Exception {
        Activity screen = emailLoginScreen();
        type(screen, R.id.emailInput, MARIA);
        // Clicking forgot password with the e-mail filled in opens the reset screen for that
        // address.
        screen.findViewById(R.id.de_forgot_password_button).performClick();
        Activity forgot = Host.next();
        assertEquals(DELoginEmailForgotPasswordView.class, forgot.getClass());
        // The reset needs the resetPassword token mailed to MARIA plus a new password typed twice.
        type(forgot, R.id.tokenInput, mailedToken(MARIA, "resetPassword"));
        type(forgot, R.id.passwordInput, "Nova#Senha1");
        type(forgot, R.id.passwordConfInput, "Nova#Senha1");
        forgot.findViewById(R.id.de_login_save_new_password).performClick();
        Activity login = Host.next();
        assertEquals(DELoginEmailView.class, login.getClass());
        // Only the new password is used to log in afterwards, which shows the reset reached the
        // gateway.
        assertEquals(DEMainMenu.class, loginOn(login, MARIA, "Nova#Senha1").getClass());
    }

    @Test
    public void registerCodeLoginSendsEmailSchoolsToTheEmailLogin() throws Exception {
        Activity code = codeLoginScreen();
        type(code, R.id.registerCodeInput, "HOR2002");
        // HOR2002 belongs to a school that requires e-mail login, so the app opens the e-mail
        // login screen and toasts why.
        code.findViewById(R.id.de_login_button).performClick();
        assertEquals(DELoginEmailView.class, Host.next().getClass());
        assertEquals(app.getString(R.string.login_email_register_mandatory), ShadowToast.getTextOfLatestToast());
        // The code screen is still alive under Robolectric after the other activity started, so it
        // is reused for a second code that logs in directly.
        type(code, R.id.registerCodeInput, "AUR1002");
        code.findViewById(R.id.de_login_button).performClick();
        assertEquals(DEMainMenu.class, Host.next().getClass());
    }

    @Test
    public void googleSignInWithoutALinkedAccountAsksForTheRegisterCode() throws Exception {
        Activity code = codeLoginScreen();
        code.findViewById(R.id.google_login_button).performClick();
        // The intent the sign-in click started is popped without launching it and answered below,
        // as the sign-in screen would.
        Intent signIn = shadowOf(app).getNextStartedActivity();
        // The token's middle segment is URL-safe Base64 without padding, as JWT segments are, and
        // carries the e-mail the app reads.
        String payload = Base64.getUrlEncoder().withoutPadding()
                .encodeToString("{\"email\":\"joao.novo@gmail.example\"}".getBytes(StandardCharsets.UTF_8));
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"7\",\"tokenId\":\"eyJhbGciOiJub25lIn0." + payload
                + ".x\",\"email\":\"joao.novo@gmail.example\",\"expirationTime\":\"9999999999\",\"grantedScopes\":[],"
                + "\"obfuscatedIdentifier\":\"7\"}");
        // Delivering RESULT_OK with the account extra hands the fake account to the code screen's
        // result handler.
        shadowOf(code).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        // The app answers an unlinked Google account with an alert whose view is an EditText, the
        // prompt for a register code.
        Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof EditText);
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("AUR1002");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(DEMainMenu.class, Host.next().getClass());
        // The new responsible 3 created for the register code keeps the Google e-mail.
        assertEquals("joao.novo@gmail.example", responsible(3).path("googleEmail").asText());
    }

    @Test
    public void aSchoolOfTheLoginIsPickedAndItsListIsKept() throws Exception {
        ListView list = schoolsOfTheLogin();
        // The adapter's items print as school name, then a slash, then the register code.
        assertEquals("Escola Horizonte / HOR2001", list.getAdapter().getItem(1).toString());
        shadowOf(list).performItemClick(1);
        assertEquals(DEMainMenu.class, Host.next().getClass());
        // Picking the second entry switches the schema and still keeps both schools in the saved
        // list.
        assertEquals("escola_horizonte", DELogin.getSchemaName(app));
        assertEquals(2, DEUserPreferences.getSchools(app).size());
    }

    @Test
    public void aPushForAnotherSchoolSwitchesSchoolAndOpensItsScreen() throws Exception {
        // Logging in first gives a saved session, which each later start with a pushMessage extra
        // relies on.
        Host.login(MARIA, "aurora123");
        DEUserPreferences.setMessagingToken(app, "token-do-aparelho");
        Intent push = new Intent(app, DEInitialView.class).putExtra("pushMessage",
                new PushMessage("Reunião de pais", "escola_horizonte", DECalendarViewNew.class.getName(), 0));
        Host.start(DEInitialView.class, push);
        // A push for another school of the login switches the schema in the background before any
        // screen is checked.
        Host.waitUntil(() -> "escola_horizonte".equals(DELogin.getSchemaName(app)));
        // The device token set above is registered with responsible 2, the school switched to.
        assertTrue(responsible(2).path("pushDevices").toString().contains("\"token-do-aparelho\""));
        // Started intents are popped in order without launching them: first the screen the push
        // names, then the menu.
        assertEquals(DECalendarViewNew.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(DEMainMenu.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Host.start(DEInitialView.class, new Intent(app, DEInitialView.class).putExtra("pushMessage",
                new PushMessage("Reunião de pais", "escola_encerrada", DECalendarViewNew.class.getName(), 0)));
        assertEquals(DEMainMenu.class, Host.next().getClass());

        // With no saved school list the app cannot match the push's school, so it only opens the
        // menu and the schema stays unchanged.
        DEUserPreferences.setString(app, DEUserPreferences.PREF_SCHOOLS, "");
        Host.start(DEInitialView.class, new Intent(app, DEInitialView.class).putExtra("pushMessage",
                new PushMessage("Reunião de pais", "colegio_aurora", DECalendarViewNew.class.getName(), 0)));
        assertEquals(DEMainMenu.class, Host.next().getClass());
        assertEquals("escola_horizonte", DELogin.getSchemaName(app));
    }

    @Test
    public void aLostSessionResetsTheAppToTheLogin() throws Exception {
        Host.login(MARIA, "aurora123");
        // Reloading the sample data drops the saved session on the gateway side while the device
        // still holds it.
        gateway = Host.startGateway();
        Host.start(DEInitialView.class, null);
        // The authentication error alert's positive button resets the app, which restarts at
        // DEInitialView and then shows the e-mail login.
        waitForAlert(R.string.msg_err_authenticate_login).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(DEInitialView.class, Host.next().getClass());
        assertEquals(DELoginEmailView.class, Host.next().getClass());
        // The reset also clears the saved register code.
        assertEquals("", DEUserPreferences.getRegisterCode(app));
    }

    @Test
    public void anotherLoginErrorOffersRetryAndDisconnect() throws Exception {
        Host.login(MARIA, "aurora123");
        synchronized (gateway.state()) {
            // Removing the first school makes the saved login's school unknown, so the app opens
            // the login error screen with the gateway's message.
            gateway.state().list("schools").remove(0);
        }
        Host.start(DEInitialView.class, null);
        Activity error = Host.next();
        assertEquals(DELoginErrorView.class, error.getClass());
        assertEquals("Escola não encontrada.", ((TextView) error.findViewById(R.id.error_message)).getText().toString());
        // Trying again restarts from DEInitialView and fails the same way, since the state is
        // unchanged.
        error.findViewById(R.id.de_try_again_button).performClick();
        assertEquals(DEInitialView.class, Host.next().getClass());
        Activity again = Host.next();
        assertEquals(DELoginErrorView.class, again.getClass());
        again.findViewById(R.id.de_disconnect_button).performClick();
        // Disconnecting asks for confirmation before it resets to the login.
        waitForAlert(R.string.disconnect_text).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(DEInitialView.class, Host.next().getClass());
        assertEquals(DELoginEmailView.class, Host.next().getClass());
    }

    @Test
    public void logoutFromThePreferencesReturnsToTheLogin() throws Exception {
        Activity menu = Host.login(MARIA, "aurora123");
        Activity preferences = preferencesScreen(menu);
        // The reset menu item asks for confirmation; once accepted the preferences screen finishes
        // with a result.
        shadowOf(preferences).clickMenuItem(R.id.menu_reset);
        waitForAlert(R.string.qst_reset_register_code).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(preferences::isFinishing);
        // The result must be handed back by hand, since Robolectric does not deliver it; the menu
        // then restarts the app at the login.
        Host.returnResult(menu, preferences);
        assertEquals(DEInitialView.class, Host.next().getClass());
        assertEquals(DELoginEmailView.class, Host.next().getClass());
        // Logging out clears the saved JWT.
        assertEquals("", DEUserPreferences.getJWT(app));
    }

    @Test
    public void deletedAccountIsGoneAndTheAppReturnsToTheLogin() throws Exception {
        Activity menu = Host.login(MARIA, "aurora123");
        Activity preferences = preferencesScreen(menu);
        preferences.findViewById(R.id.delete_account_button).performClick();
        waitForAlert(R.string.deleteAccountMessage).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(preferences::isFinishing);
        Host.returnResult(menu, preferences);
        assertEquals(DEInitialView.class, Host.next().getClass());
        assertEquals(DELoginEmailView.class, Host.next().getClass());
        // After deletion the gateway has no login left with MARIA's e-mail.
        assertEquals(0, gateway.state().findAllText("logins", "email", MARIA).size());
    }

    /**
     * With no saved session, a fresh start of DEInitialView goes on to the e-mail login screen.
     */
    private static Activity emailLoginScreen() throws Exception {
        Host.start(DEInitialView.class, null);
        return Host.next();
    }

    private static Activity registerScreen() throws Exception {
        emailLoginScreen().findViewById(R.id.de_register_login_email_button).performClick();
        return Host.next();
    }

    /**
     * Reached from the e-mail login screen's button; the class check fails the test early if the
     * flow changes.
     */
    private static Activity codeLoginScreen() throws Exception {
        emailLoginScreen().findViewById(R.id.de_go_login_button).performClick();
        Activity code = Host.next();
        assertEquals(DELoginView.class, code.getClass());
        return code;
    }

    private static ListView schoolsOfTheLogin() throws Exception {
        // Logging in saves the list of the login's schools; clearing it below makes the app fetch
        // it again.
        Host.login(MARIA, "aurora123");
        // A device with no saved list of the login's schools starts again.
        DEUserPreferences.setString(RuntimeEnvironment.getApplication(), DEUserPreferences.PREF_SCHOOLS, "");
        Host.start(DEInitialView.class, null);
        Activity menu = Host.next();
        // The extras panel is opened first so its change-login shortcut can be clicked.
        menu.findViewById(R.id.menuExtras).performClick();
        menu.findViewById(R.id.shortcut_change_login_1).performClick();
        Activity select = Host.next();
        assertEquals(DESelectSchoolView.class, select.getClass());
        ListView list = select.findViewById(R.id.schoolList);
        // The school list is filled asynchronously, so the test waits for both of MARIA's schools
        // before returning it.
        Host.waitUntil(() -> list.getAdapter().getCount() == 2);
        return list;
    }

    private static Activity preferencesScreen(Activity menu) throws Exception {
        menu.findViewById(R.id.menuExtras).performClick();
        // The settings shortcut lives in the extras panel, which is opened just before.
        menu.findViewById(R.id.shortcut_settings).performClick();
        Activity preferences = Host.next();
        assertEquals(DEPreferenceView.class, preferences.getClass());
        return preferences;
    }

    private static Activity loginOn(Activity screen, String email, String password) throws Exception {
        type(screen, R.id.emailInput, email);
        type(screen, R.id.passwordInput, password);
        screen.findViewById(R.id.de_login_email_button).performClick();
        return Host.next();
    }

    private static void fillRegister(Activity register, String email, String code, String password) {
        // The register form's e-mail goes in the field whose id is tokenInput.
        type(register, R.id.tokenInput, email);
        type(register, R.id.registerCodeInput, code);
        type(register, R.id.passwordInput, password);
        // Both password fields get the same text, so any refusal comes from the password rules or
        // the gateway, not a mismatch.
        type(register, R.id.passwordConfirmationInput, password);
        register.findViewById(R.id.de_register_login_button).performClick();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String error(Activity screen, int id) {
        // String.valueOf turns a missing error into the text null, so an assertion reads null
        // instead of failing with an exception.
        return String.valueOf(((EditText) screen.findViewById(id)).getError());
    }

    private void waitForToast(int text) throws InterruptedException {
        // Compares against the latest toast only, so an earlier toast with another text cannot end
        // the wait.
        Host.waitUntil(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Polls all shown dialogs for a visible androidx AlertDialog whose message view holds the
     * given text.
     */
    private AlertDialog waitForAlert(int message) throws InterruptedException {
        AlertDialog[] shown = new AlertDialog[1];
        Host.waitUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView text = dialog.findViewById(android.R.id.message);
                if (dialog instanceof AlertDialog && dialog.isShowing() && text != null
                        && app.getString(message).equals(text.getText().toString()))
                    shown[0] = (AlertDialog) dialog;
            }
            // Once a match is stored it is kept, and a later matching dialog in the same scan
            // replaces it.
            return shown[0] != null;
        });
        return shown[0];
    }

    private ObjectNode responsible(long id) {
        // Looks up a responsible record in the gateway state by its idResponsible.
        return gateway.state().find("responsibles", "idResponsible", id);
    }

    private String mailedToken(String email, String kind) {
        String token = "";
        // Scans the whole outbox, so the last mail of that kind to that address wins; with none,
        // the empty string is returned.
        for (JsonNode mail : gateway.state().list("outbox")) {
            if (mail.path("to").asText().equals(email) && mail.path("kind").asText().equals(kind))
                token = mail.path("token").asText();
        }
        return token;
    }
}
