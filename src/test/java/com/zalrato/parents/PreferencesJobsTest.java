/*
 * Drives the settings, market and web-module screens under Robolectric and reads the outcome from
 * the gateway's state, shadowed toasts and dialogs, and the web views' last loaded URL and script.
 * Each test logs in and reaches its screen through openShortcut, against a gateway that setUp
 * starts and tearDown stops. The Page helper calls into the embedded web module over the prompt
 * bridge. find and shows walk view trees to reach a WebView or a visible text.
 */
package com.zalrato.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.views.DESwitch;
import com.zalrato.parents.messaging.DEMessagingService;
import com.zalrato.parents.views.DEArrivingView;
import com.zalrato.parents.views.DEEmbedUI5;
import com.zalrato.parents.views.DEMarketView;
import com.zalrato.parents.views.DEPreferenceView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import gateway.GatewayServer;

/**
 * Preferences, the market, the embedded web modules and the app version checkpoint, each from the
 * main menu after an e-mail login, against the gateway replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesJobsTest {

    /** The launch URL of res/xml/config.xml, as Cordova serves the app's www assets. */
    private static final String MODULES = "https://localhost/index.html";

    private final Application app = RuntimeEnvironment.getApplication();
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own gateway, and the assertions read and edit its state directly.
        gateway = Host.startGateway();
        // currentReceiver is static, so clearing it stops a screen left over from an earlier test
        // from taking this test's pushes.
        DEMessagingService.currentReceiver = null;
    }

    @After
    public void tearDown() {
        Host.stopGateway();
    }

    /**
     * Logs in, waits until the shortcut is visible, opens the extras menu and taps the shortcut,
     * then returns the screen that tap starts. The wait keeps the taps from landing on a view that
     * is still hidden.
     */
    private static Activity openShortcut(int shortcut) throws Exception {
        Activity menu = Host.login("maria.souza@example.com", "aurora123");
        Host.waitUntil(() -> menu.findViewById(shortcut).getVisibility() == View.VISIBLE);
        menu.findViewById(R.id.menuExtras).performClick();
        menu.findViewById(shortcut).performClick();
        return Host.next();
    }

    @Test
    public void classroomSummaryFrequencyIsShownAndChanged() throws Exception {
        Activity preferences = openShortcut(R.id.shortcut_settings);
        View frequency = preferences.findViewById(R.id.classroom_frequency);
        Host.waitUntil(() -> frequency.getVisibility() == View.VISIBLE);
        frequency.performClick();
        Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog opens with position 1 checked. Choosing index 0 must make the gateway store
        // summaryFrequency 1 for responsible 1.
        assertEquals(1, dialog.getListView().getCheckedItemPosition());

        shadowOf(dialog).clickOnItem(0);
        // The toast is awaited because the save completes asynchronously, so the gateway may only
        // be read after it appears.
        Host.waitUntil(() -> app.getString(R.string.classroom_summary_frequency_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, gateway.state().find("classroomSummaryFrequencies", "idResponsible", 1).path("summaryFrequency").asInt());
    }

    @Test
    public void saveInGalleryIsKeptAndClearMediaEmptiesPicturesAndMovies() throws Exception {
        Activity preferences = openShortcut(R.id.shortcut_settings);
        DESwitch gallery = preferences.findViewById(R.id.save_in_gallery);
        assertTrue(gallery.isChecked());
        gallery.performClick();
        // A second DEPreferenceView is started to show that the unchecked state was saved, not
        // only flipped on the open screen.
        DESwitch reopened = Host.start(DEPreferenceView.class, null).findViewById(R.id.save_in_gallery);
        assertFalse(reopened.isChecked());

        File picture = media(Environment.DIRECTORY_PICTURES, "foto.jpg");
        File movie = media(Environment.DIRECTORY_MOVIES, "video.mp4");
        // The documents file must survive, which shows that clearing touches only the pictures and
        // movies folders.
        File document = media(Environment.DIRECTORY_DOCUMENTS, "contrato.pdf");
        preferences.findViewById(R.id.clearMediaButton).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> !picture.exists() && !movie.exists());
        assertTrue(document.exists());
        assertEquals("Arquivos removidos com sucesso", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Creates an empty file in the app's external files folder of the given type. The test fails
     * if the file already exists, since createNewFile then returns false.
     */
    private File media(String folder, String name) throws Exception {
        File file = new File(app.getExternalFilesDir(folder), name);
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void resetPushTokenStopsInFirebasesFailureBranchWithoutALogin() throws Exception {
        Activity preferences = openShortcut(R.id.shortcut_settings);
        Host.waitUntil(() -> preferences.findViewById(R.id.classroom_frequency).getVisibility() == View.VISIBLE);
        String token = DEUserPreferences.getMessagingToken(app);
        String devices = gateway.state().find("responsibles", "idResponsible", 1).path("pushDevices").toString();
        preferences.findViewById(R.id.resetPushTokenButton).performClick();
        // Advances the main looper by two seconds so that work posted by the reset runs before the
        // checks.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        // With the spinner still up and the token, the gateway's device list and the toast all
        // unchanged, the reset never reached the step that registers a new token.
        assertEquals(View.VISIBLE, preferences.findViewById(R.id.progressbar).getVisibility());
        assertEquals(token, DEUserPreferences.getMessagingToken(app));
        assertEquals(devices, gateway.state().find("responsibles", "idResponsible", 1).path("pushDevices").toString());
        assertNotEquals(app.getString(R.string.push_token_generated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheBuildsVersionAndTheSchool() throws Exception {
        openShortcut(R.id.shortcut_settings).findViewById(R.id.about).performClick();
        Activity about = Host.next();
        // The version text is compared in full, so any change to the build's version name fails
        // this check.
        assertEquals("Versão 4.3.10desenvolver", ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
        assertEquals("Colégio Aurora", ((TextView) about.findViewById(R.id.aboutSchool)).getText().toString());
    }

    @Test
    public void marketSignsOnLoadsTheStoreAndPassesItsPushes() throws Exception {
        DEMarketView market = (DEMarketView) openShortcut(R.id.shortcut_market);
        WebView web = market.findViewById(R.id.web_view_market);
        Host.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        String token = gateway.state().find("marketUsers", "idResponsible", 1).path("ssoToken").asText();
        // The expected URL is the gateway's base address, the store page and the SSO token the
        // gateway holds for responsible 1, so the store may only load after sign-on.
        String store = gateway.getBaseAddress() + "media/market-loja.html?token=" + token;
        assertEquals(store, shadowOf(web).getLastLoadedUrl());
        Object mobile = shadowOf(web).getJavascriptInterface("Mobile");
        // The Mobile bridge is called by reflection, and setAccessible lets the call through even
        // if its class is not public. session() must return JSON whose data.mkt_url is the loaded
        // store URL.
        java.lang.reflect.Method session = mobile.getClass().getMethod("session");
        session.setAccessible(true);
        assertEquals(store, new JSONObject((String) session.invoke(mobile)).getJSONObject("data").getString("mkt_url"));

        // A command 11 push must reach the page through window.onNotificationReceived and must
        // also toast the title from its parameters.
        Robolectric.setupService(DEMessagingService.class).onMessageReceived(new RemoteMessage.Builder("escola@fcm.googleapis.com")
                .addData("command", "11").addData("message", "Seu pedido saiu para entrega")
                .addData("parameters", "{\"title\":\"Pedido enviado\"}").build());
        Host.waitUntil(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("window.onNotificationReceived("));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("Seu pedido saiu para entrega"));
        assertEquals("Pedido enviado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void marketErrorOfAnInactiveUserIsShownAndTheStoreCloses() throws Exception {
        // The user is made inactive before the store opens, so sign-on fails and the screen is
        // expected to finish on its own.
        gateway.state().find("marketUsers", "idResponsible", 1).put("isActive", false);
        Activity market = openShortcut(R.id.shortcut_market);
        Host.waitUntil(market::isFinishing);
        assertEquals(app.getString(R.string.msg_market_login_sso_error_due_to_user_is_not_active), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webModulePageOpensAtItsViewAndGetsThePushes() throws Exception {
        DEEmbedUI5 embed = (DEEmbedUI5) openShortcut(R.id.shortcut_class);
        WebView web = find(embed.getWindow().getDecorView(), WebView.class);
        // The #studentTasks fragment shows that the page opens at the view the shortcut asks for.
        assertEquals(MODULES + "#studentTasks", shadowOf(web).getLastLoadedUrl());
        // The launch page is fetched through the client's request interceptor, as the web view
        // would request it. It must hold a section for each of the four modules.
        String page = new String(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(MODULES))
                .getData().readAllBytes(), StandardCharsets.UTF_8);
        for (String module : new String[] { "studentTasks", "reportCard", "presenceJustification", "sophiaFinancial" })
            assertTrue(module, page.contains("<section id=\"" + module + "\""));

        // After registerNotifications with callback id DEEmbedUI51, a command 9 push must be
        // evaluated in the page with that id quoted and must toast its message.
        new Page(web).exec("registerNotifications", "DEEmbedUI51");
        Robolectric.setupService(DEMessagingService.class).onMessageReceived(new RemoteMessage.Builder("escola@fcm.googleapis.com")
                .addData("command", "9").addData("message", "Nova tarefa de Matemática").build());
        Host.waitUntil(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("'DEEmbedUI51'"));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("Nova tarefa de Matemática"));
        assertEquals("Nova tarefa de Matemática", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void arrivalOpenedFromAWebModuleShowsTheArrivingBanner() throws Exception {
        DEEmbedUI5 embed = (DEEmbedUI5) openShortcut(R.id.shortcut_class);
        new Page(find(embed.getWindow().getDecorView(), WebView.class)).exec("openArriving", "DEEmbedUI52");
        // The one-element array lets the lambda hand the intent out, since locals captured by a
        // lambda must be effectively final.
        Intent[] arriving = new Intent[1];
        Host.waitUntil(() -> (arriving[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(DEArrivingView.class.getName(), arriving[0].getComponent().getClassName());
        // The banner must stay hidden until the arriving screen returns its result.
        assertFalse(shows(embed.getWindow().getDecorView(), app.getString(R.string.msg_arriving_at_school_announce_description)));

        // Delivering RESULT_OK with arrivalMessage ANNOUNCE_ARRIVAL is what makes the banner
        // appear.
        shadowOf(embed).receiveResult(arriving[0], Activity.RESULT_OK, new Intent().putExtra("arrivalMessage", "ANNOUNCE_ARRIVAL"));
        assertTrue(shows(embed.getWindow().getDecorView(), app.getString(R.string.msg_arriving_at_school_announce_description)));
    }

    @Test
    public void aNewerCheckpointVersionAsksToUpdateTheApp() throws Exception {
        // 4.3.11 is newer than the build's 4.3.10 shown on the about screen, so the checkpoint at
        // login must ask for an update.
        gateway.state().root().put("appVersion", "4.3.11");
        Host.login("maria.souza@example.com", "aurora123");
        Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.viewsA_msg_new_version), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] store = new Intent[1];
        Host.waitUntil(() -> (store[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Confirming must start the store intent for this app's package.
        assertEquals("market://details?id=com.zalrato.parents", store[0].getDataString());
    }

    /** Speaks to the app as the page's cordova.js does, through the web view's prompt bridge. */
    private static final class Page {
        private final WebView web;
        /**
         * The bridge secret that the gap_init prompt hands back; exec sends it as the first
         * element of every call.
         */
        private final int secret;

        Page(WebView web) {
            this.web = web;
            // The init prompt answers with the secret as decimal text, which is parsed here.
            secret = Integer.parseInt(prompt("", "gap_init:3"));
        }

        /**
         * Hands a prompt straight to the web chrome client, as the web view does for a JavaScript
         * prompt(), and returns what the client put into the result. The result's callback does
         * nothing because the answer is read from the result itself.
         */
        private String prompt(String message, String defaultValue) {
            JsPromptResult result = new JsPromptResult(answered -> { });
            shadowOf(web).getWebChromeClient().onJsPrompt(web, MODULES, message, defaultValue, result);
            return result.getStringResult();
        }

        /**
         * Sends an empty argument list with the call encoded after "gap:". For example, secret 42
         * gives gap:[42,"DEEmbedUI5","openArriving","DEEmbedUI52"].
         */
        void exec(String action, String callbackId) {
            prompt("[]", "gap:" + new JSONArray().put(secret).put("DEEmbedUI5").put(action).put(callbackId));
        }
    }

    /**
     * A main-frame GET for the URL with no headers and no redirect, enough for
     * shouldInterceptRequest to serve the page.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Depth-first search that checks the view itself first and then its children in order. It
     * returns the first match, or null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static boolean shows(View view, String text) {
        // A hidden view hides its whole subtree, so nothing under it counts as shown.
        if (view.getVisibility() != View.VISIBLE)
            return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
