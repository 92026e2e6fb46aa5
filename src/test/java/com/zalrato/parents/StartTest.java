/*
 * Starts the splash screen with no saved login and checks that the next screen it opens is the
 * e-mail login.
 */
package com.zalrato.parents;

import static org.junit.Assert.assertEquals;

import com.zalrato.parents.views.DEInitialView;
import com.zalrato.parents.views.DELoginEmailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withNoSavedLoginTheSplashLeadsToTheEmailLogin() throws Exception {
        Host.start(DEInitialView.class, null);
        assertEquals(DELoginEmailView.class, Host.next().getClass());
    }
}
