package com.zalrato.parents;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrato.parents.views.DEInitialView;
import com.zalrato.parents.views.DELoginEmailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app at its launcher activity under Robolectric, its host here, and shows each screen
 * it opens (its class and texts). Run with: mvn -q test -Dtest=AppHost (the gateway replacement
 * must be listening, see README). With -Dlogin=e-mail:password it types them on the e-mail login
 * screen and taps "Entrar", as the user would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        Activity screen = Host.start(DEInitialView.class, null);
        for (int i = 0; i < 5 && screen != null; i++) {
            System.out.println("== " + screen.getClass().getName());
            print(screen.getWindow().getDecorView());
            String login = System.getProperty("login", "");
            if (screen instanceof DELoginEmailView && login.contains(":")) {
                ((EditText) screen.findViewById(R.id.emailInput)).setText(login.substring(0, login.indexOf(':')));
                ((EditText) screen.findViewById(R.id.passwordInput)).setText(login.substring(login.indexOf(':') + 1));
                screen.findViewById(R.id.de_login_email_button).performClick();
            }
            try {
                screen = Host.next();
            } catch (AssertionError idle) {
                screen = null;
            }
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
