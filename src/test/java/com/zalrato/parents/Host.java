package com.zalrato.parents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.zalrato.common.services.DEServiceCaller;

import com.zalrato.parents.views.DEInitialView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import gateway.GatewayServer;

/**
 * The host's part, as a device would play it under Robolectric: runs the main looper while the
 * gateway answers, and starts each activity the app asks for.
 */
public final class Host {

    private static GatewayServer gateway;

    private Host() {
    }

    /**
     * Starts the gateway replacement afresh from the sample data, where the app's setting points.
     * Each test is a fresh device with its own data folder, so FileProvider's static cache of the
     * previous test's folders is emptied, as a new process would start with it empty.
     */
    public static GatewayServer startGateway() throws Exception {
        stopGateway();
        java.lang.reflect.Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        gateway = GatewayServer.start("stubs/gateway/sample-data.json");
        return gateway;
    }

    /**
     * Lets the app's shared single-thread executor finish the calls the test left queued while the
     * gateway still answers, so that none of them holds it up in the next test, then stops the gateway.
     */
    public static void stopGateway() {
        if (gateway != null) {
            try {
                java.lang.reflect.Field shared = DEServiceCaller.class.getDeclaredField("executor");
                shared.setAccessible(true);
                ((java.util.concurrent.ExecutorService) shared.get(null)).submit(() -> { }).get(60, java.util.concurrent.TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                gateway.stop();
            }
        }
        gateway = null;
    }

    /**
     * Logs in as a new user would: from the start, on the e-mail login screen, then returns the
     * screen the app goes on to.
     */
    public static Activity login(String email, String password) throws Exception {
        start(DEInitialView.class, null);
        Activity screen = next();
        ((EditText) screen.findViewById(R.id.emailInput)).setText(email);
        ((EditText) screen.findViewById(R.id.passwordInput)).setText(password);
        screen.findViewById(R.id.de_login_email_button).performClick();
        return next();
    }

    /** Runs the main looper, with the time it asks for, until the condition holds (30 s at most). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting on the app");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the result a finished screen set back to the screen that started it, as the system would. */
    public static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** Waits for the app to start another activity and starts it, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity next() throws Exception {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName());
        return start(screen, started[0]);
    }
}
