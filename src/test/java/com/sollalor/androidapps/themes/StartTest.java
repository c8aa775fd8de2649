package com.sollalor.androidapps.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainShowsLoginForm() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertNotNull(main.findViewById(R.id.txtUserName));
        assertNotNull(main.findViewById(R.id.txtPassword));
        assertEquals("Login", ((TextView) main.findViewById(R.id.btnLogin)).getText().toString());
    }

    @Test
    public void homeOpensForStoredSession() {
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
        settings.putBoolean("appActivated", true);
        settings.putString("driverUID", "7");
        settings.putString("driverName", "Jane Driver");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals("Logged in as: Jane Driver", ((TextView) home.findViewById(R.id.tvUserInfo)).getText().toString());
        TabHost tabHost = home.getTabHost();
        assertEquals(3, tabHost.getTabWidget().getTabCount());
        assertEquals("New (0)", ((TextView) tabHost.getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title)).getText().toString());
    }
}
