/*
 * Robolectric tests of the Home screen. The greeting and the tab titles come from the session and
 * the local order counts, the counts are refreshed when a tab is switched, and Home without a
 * session hands over to Main.
 */
package com.sollalor.androidapps.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends ServerTest {

    @Test
    public void homeShowsTheDriverAndCountsOrdersOnLoadAndOnTabSwitch() {
        // One new order (status 0) and one on board (status 3) give "New (1)", "Accepted (0)" and
        // "On Board (1)".
        storeOrder("1042", 0);
        storeOrder("1043", 3);
        Home home = openHome(null);
        assertEquals("Logged in as: Jane Driver", ((TextView) home.findViewById(R.id.tvUserInfo)).getText().toString());
        assertEquals("New (1)", tabTitle(home, 0));
        assertEquals("Accepted (0)", tabTitle(home, 1));
        assertEquals("On Board (1)", tabTitle(home, 2));

        // Changing the status in the database alone leaves the titles as they were. Switching to
        // the onboard tab recounts, which moves the order from New to Accepted.
        new Database(app).updateOrderStatus(1042, 1);
        tab(home, "onboard");
        assertEquals("New (0)", tabTitle(home, 0));
        assertEquals("Accepted (1)", tabTitle(home, 1));
    }

    @Test
    public void withoutASessionHomeGoesToTheLoginScreen() {
        // There is no logIn here, so with appActivated false, Home finishes and starts Main.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertTrue(home.isFinishing());
        assertEquals(Main.class.getName(), shadowOf((Activity) home).getNextStartedActivity().getComponent().getClassName());
        // a New tab that the system starts again with no driver stored stays empty
        assertNull(Robolectric.buildActivity(NewOrders.class).setup().get().orders);
    }
}
