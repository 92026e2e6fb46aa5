package com.zalrato.parents;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.zalrato.parents.views.DEMainMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Before
    public void gateway() throws Exception {
        Host.startGateway();
    }

    @After
    public void stop() {
        Host.stopGateway();
    }

    @Test
    public void emailLoginOpensTheScreenTheConfirmationPicks() throws Exception {
        Activity screen = Host.login("maria.souza@example.com", "aurora123");
        assertEquals(DEMainMenu.class, screen.getClass());
    }
}
