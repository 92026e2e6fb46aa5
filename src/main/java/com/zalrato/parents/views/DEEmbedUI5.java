/*
 * A Cordova activity that loads launchUrl, with a '#' fragment appended from the "initialView"
 * extra when one is given, and registers itself as the push receiver while in the foreground. Push
 * data becomes a JSON object with an integer "command" and the raw data map, and is sent on the UI
 * thread to the stored Cordova callback context, which is kept open for later messages. A hidden
 * banner is built in code next to the web view. onActivityResult slides that banner in with a text
 * chosen from the "arrivalMessage" extra returned for request code 10. When an image-fetch service
 * call finishes with an OK response, the image is saved.
 */
package com.zalrato.parents.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DESchoolImageHelper;
import com.zalrato.parents.messaging.DEMessagingService;
import com.zalrato.parents.messaging.DEPushCallback;
import com.google.firebase.messaging.RemoteMessage;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class DEEmbedUI5 extends CordovaActivity implements DEPushCallback, DEServiceCaller.ServiceCallback {

    /**
     * Set through setNotificationCallBackContext. While it is null, onPushNotification builds the
     * result but sends it nowhere.
     */
    CallbackContext notificationCallBackContext;

    public void setNotificationCallBackContext(CallbackContext callBackContext){
        notificationCallBackContext = callBackContext;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Without extras, there is no background move, no fragment and no receiver registration
        // here. onResume still registers the receiver.
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null){
            String initialView = "";
            // Defaults to false, so the task is moved back only when the extra is present and
            // true.
            if(bundle.getBoolean("cdvStartInBackground", false)){
                this.moveTaskToBack(true);
            }
            initialView = bundle.getString("initialView");
            if(initialView != null && !initialView.isEmpty()) {
                // For example, launchUrl "index.html" with initialView "home" becomes
                // "index.html#home". getDomainUrl strips this part again.
                launchUrl = launchUrl + "#" + initialView;
            }
            DEMessagingService.currentReceiver = this;
        }
        // createArrivingMessageLayout reads appView and its parent, so it runs after loadUrl has
        // set up the Cordova web view.
        loadUrl(launchUrl);
        createArrivingMessageLayout();
        this.appView.getView().setBackgroundColor(Color.WHITE);
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel. At density 2.0, 100 dp gives 200 px, and at density 1.5, 35
        // dp gives 52.5, which rounds to 53.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Built once by createArrivingMessageLayout. animateArrivingMessage relies on them being
     * non-null.
     */
    protected LinearLayout arrivingNotification;
    protected TextView arrivingTitle;
    protected TextView arrivingText;

    /**
     * Takes string resource ids, not text. The banner is made visible, plays the slide animation,
     * and is set back to GONE when the animation ends.
     */
    void animateArrivingMessage(int titulo, int mensagem)
    {
        Animation animSlide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide);

        arrivingTitle.setText(titulo);
        arrivingText.setText(mensagem);
        arrivingNotification.setVisibility(View.VISIBLE);
        arrivingNotification.startAnimation(animSlide);
        // getAnimation returns the animation just started, so the listener attaches to this run of
        // the slide.
        arrivingNotification.getAnimation().setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                arrivingNotification.setVisibility(View.GONE);
            }
        });
    }


    /**
     * onActivityResult only reacts to this code, so the screen that reports arrival status has to
     * be started with it.
     */
    public static final int ARRIVING_REQUEST_CODE = 10;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        if(requestCode==ARRIVING_REQUEST_CODE) {
            try {
                if (resultCode == Activity.RESULT_OK && intent != null && intent.getExtras() != null) {
                    // A missing extra is read as "ARRIVAL_DEACTIVATED" and so shows the canceled
                    // text. The three checks test one value, so at most one banner is shown.
                    if (intent.getExtras().getString("arrivalMessage", "ARRIVAL_DEACTIVATED").equals("ARRIVAL_ACTIVATED")) {
                        animateArrivingMessage(R.string.menu_arriving_main, R.string.menu_arriving_sub_ontheway);
                    }
                    if (intent.getExtras().getString("arrivalMessage", "ARRIVAL_DEACTIVATED").equals("ANNOUNCE_ARRIVAL")) {
                        animateArrivingMessage(R.string.menu_arriving_main, R.string.msg_arriving_at_school_announce_description);
                    }
                    if (intent.getExtras().getString("arrivalMessage", "ARRIVAL_DEACTIVATED").equals("ARRIVAL_DEACTIVATED")) {
                        animateArrivingMessage(R.string.menu_arriving_main, R.string.menu_arriving_canceled);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED && intent.getExtras().getString("arrivalMessage", "ARRIVAL_DEACTIVATED").equals("ANNOUNCE_ARRIVAL")) {
                    animateArrivingMessage(R.string.menu_arriving_main, R.string.menu_arriving_canceled);
                }
            }
            catch (Exception ex)
            {
                // Failures are only printed, so the super call below still runs.
                ex.printStackTrace();
            }
        }
        // Passed on for every request code, including 10, so Cordova plugins still get their
        // results.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void createArrivingMessageLayout()
    {
        // The banner is added as a sibling of the web view inside the web view's own parent.
        ViewGroup parent = (ViewGroup) appView.getView().getParent();

        arrivingNotification = new LinearLayout(this);
        arrivingNotification.setId(View.generateViewId());
        arrivingNotification.setOrientation(LinearLayout.HORIZONTAL);
        arrivingNotification.setGravity(Gravity.BOTTOM);
        arrivingNotification.setBackgroundColor(Color.parseColor("#1cd9df"));
        // Hidden until animateArrivingMessage shows it.
        arrivingNotification.setVisibility(View.GONE);
        // Full width and 100 dp tall.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(100));
        arrivingNotification.setLayoutParams(lp);

        LinearLayout arrivingIconLayout = new LinearLayout(this);
        arrivingIconLayout.setOrientation(LinearLayout.VERTICAL);
        // A fixed 40 by 60 dp column holds the 35 by 30 dp icon.
        arrivingIconLayout.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(40), dpToPx(60)));
        ImageView arrivingIcon = new ImageView(this);
        arrivingIcon.setImageResource(R.drawable.ic_action_accept);
        LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(dpToPx(35), dpToPx(30));
        imageLp.gravity = Gravity.CENTER;
        imageLp.topMargin = dpToPx(5);
        imageLp.leftMargin = dpToPx(5);
        arrivingIcon.setLayoutParams(imageLp);
        arrivingIconLayout.addView(arrivingIcon);

        LinearLayout arrivingTextLayout = new LinearLayout(this);
        arrivingTextLayout.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take all the width the icon column leaves.
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        textLp.setMargins(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        arrivingTextLayout.setLayoutParams(textLp);
        arrivingTitle = new TextView(this);
        arrivingTitle.setText(getString(R.string.menu_arriving_main));
        arrivingTitle.setTextColor(getResources().getColor(R.color.white));
        arrivingTitle.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        arrivingTitle.setTypeface (null, Typeface.BOLD);
        arrivingTitle.setGravity(Gravity.CENTER_VERTICAL);
        arrivingTitle.setEllipsize(TextUtils.TruncateAt.END);
        // Combined with END ellipsizing, long titles are cut to one line ending in an ellipsis.
        arrivingTitle.setLines(1);
        arrivingTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(30)));
        arrivingText = new TextView(this);
        arrivingText.setText(getString(R.string.menu_arriving_sub_ontheway));
        arrivingText.setTextColor(getResources().getColor(R.color.white));
        arrivingText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        arrivingText.setGravity(Gravity.CENTER_VERTICAL);
        arrivingText.setEllipsize(TextUtils.TruncateAt.END);
        arrivingText.setLines(1);
        arrivingText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(30)));

        arrivingTextLayout.addView(arrivingTitle);
        arrivingTextLayout.addView(arrivingText);

        arrivingNotification.addView(arrivingIconLayout);
        arrivingNotification.addView(arrivingTextLayout);

        parent.addView(arrivingNotification);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared only if it still refers to this activity, so a receiver registered by another
        // screen is left in place.
        if (DEMessagingService.currentReceiver == this)
            DEMessagingService.currentReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again on every resume, which also covers launches where onCreate had no
        // extras.
        DEMessagingService.currentReceiver = this;
    }

    @Override
    public void onPushNotification(RemoteMessage remoteMessage) {
        try {
            final JSONObject notificationJSON = new JSONObject();
            // Integer.parseInt throws NumberFormatException on a missing or non-numeric "command".
            // The catch below then drops the message. For example, "3" is stored as 3.
            notificationJSON.put("command", Integer.parseInt(remoteMessage.getData().get("command")));
            // Holds the whole data map, "command" included, as a nested object.
            notificationJSON.put("parameters", remoteMessage.getData());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, notificationJSON);
                    // Keeping the callback lets the same JavaScript callback receive every later
                    // push, not just the first.
                    pluginResult.setKeepCallback(true);
                    if (notificationCallBackContext != null)
                        notificationCallBackContext.sendPluginResult(pluginResult);
                }
            });
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the part before the first '#'. For example, "index.html#home" gives "index.html",
     * and a URL without '#' is returned unchanged. A URL ending in a bare '#' splits into one
     * element, so it is also returned whole.
     */
    public String getDomainUrl(){
        String returnUrl = "";
        String[] urlInfo = launchUrl.split("#");

        if(urlInfo.length > 1)
            returnUrl = urlInfo[0];
        else
            returnUrl = launchUrl;

        return returnUrl;
    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {

    }

    @Override
    public void onServiceCancel(DEServiceCaller caller) {

    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        try {
            // Only image-fetch calls are handled, and other callers are ignored.
            if (caller instanceof DEServiceCallerURLImageGet) {
                if (caller.getServiceResponse().isResponseOk()) {
                    // Saved only when the response is OK, so a failed fetch leaves any earlier
                    // image as it was.
                    DESchoolImageHelper.saveImage(((DEServiceCallerURLImageGet) caller).getImage());
                }
            }
        }catch (Exception err){
            // Any error while saving is reported and shown as an unexpected-error dialog.
            new DEBug(this.getClass().getSimpleName(),"onServiceCancel",err).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, err);
        }
    }
}
