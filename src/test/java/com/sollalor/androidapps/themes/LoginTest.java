/*
 * Robolectric tests of logging in on Main and logging out from Home, against ServerTest's local
 * server. openMain waits until the messaging token is set, because login is refused while it is
 * empty. Each test then fills in the fields and clicks Login. It checks the dialog text, the
 * stored session and the tokens the server recorded.
 */
package com.sollalor.androidapps.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTest {

    private Main openMain() throws InterruptedException {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> !BaseActivity.tmpRegId.equals(""));
        return main;
    }

    private void submit(Main main, String user, String password) {
        ((EditText) main.findViewById(R.id.txtUserName)).setText(user);
        ((EditText) main.findViewById(R.id.txtPassword)).setText(password);
        main.findViewById(R.id.btnLogin).performClick();
    }

    /**
     * Formats the latest alert as "title: message", or returns "" when no alert has been shown, so
     * each check compares a single string.
     */
    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    @Test
    public void goodLoginStoresSessionAndOpensHome() throws Exception {
        Main main = openMain();
        submit(main, "jane", "secret");
        // The reply is asynchronous, so the test waits for Main to finish, which happens once the
        // session is stored and Home is started. The server should then hold this device's token
        // under driver "7".
        waitFor(main::isFinishing);
        assertTrue(settings.getBoolean("appActivated"));
        assertEquals("7", settings.getString("driverUID"));
        assertEquals("Jane Driver", settings.getString("driverName"));
        assertEquals(Home.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(BaseActivity.tmpRegId, server.tokens.get("7"));
    }

    @Test
    public void wrongPasswordIsRefusedAndTheButtonComesBack() throws Exception {
        Main main = openMain();
        submit(main, "jane", "wrong");
        Button login = main.findViewById(R.id.btnLogin);
        // The button is disabled while the request runs and enabled again after the refusal, with
        // its "Login" text back.
        assertFalse(login.isEnabled());
        waitFor(login::isEnabled);
        assertEquals("Verification Error!: Invalid username or password.\nYou may try again. ", latestMessage());
        assertEquals("Login", login.getText().toString());
        assertFalse(settings.getBoolean("appActivated"));
    }

    @Test
    public void replyThatIsNotJsonGivesTheButtonBack() throws Exception {
        Main main = openMain();
        // without its last "/" the address names no page of the server, which answers in plain text
        settings.putString("serverUrl", "http://127.0.0.1:" + server.port() + "/app/x");
        submit(main, "jane", "secret");
        Button login = main.findViewById(R.id.btnLogin);
        waitFor(login::isEnabled);
        assertEquals("Login", login.getText().toString());
        // A reply that cannot be parsed as JSON gives a generic error and leaves no session.
        assertEquals("Error!: Unexpected reply from the server.\nYou may try again.", latestMessage());
        assertFalse(settings.getBoolean("appActivated"));
    }

    @Test
    public void loginChecksFieldsAndConnection() throws Exception {
        Main main = openMain();
        // An empty password is refused before the connection is checked.
        submit(main, "jane", "");
        assertEquals("Error!: Please enter valid username & password", latestMessage());

        // With no active network, the connection dialog appears and no token reaches the server.
        shadowOf(main.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        submit(main, "jane", "secret");
        assertEquals("Connection Error!: Please make sure internet is available on your device.", latestMessage());
        assertTrue(server.tokens.isEmpty());
    }

    @Test
    public void missingPermissionShowsThePermissionsAlert() throws Exception {
        // Denying only the camera permission is enough to block login.
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        Main main = openMain();
        submit(main, "jane", "secret");
        assertEquals("Permissions Alert!: Please enable all the permissions before login!", latestMessage());
        assertTrue(server.tokens.isEmpty());
    }

    @Test
    public void loginWaitsForTheRegistrationToken() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // as while the token has not arrived yet
        BaseActivity.tmpRegId = "";
        // Because tmpRegId is cleared after setup, the click shows the waiting toast instead of
        // sending a request.
        submit(main, "jane", "secret");
        assertEquals("Please wait while the application is being registered...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedSessionOpensHomeAndLogoutReturnsToMain() throws Exception {
        logIn();
        // Storing a token for driver 7 is the difference from refusedLogoutKeepsTheSession, where
        // logout is refused and the session stays.
        server.tokens.put("7", "token");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // A stored session makes Main start Home right away.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Home.class.getName(), next.getComponent().getClassName());

        Home home = Robolectric.buildActivity(Home.class, next).setup().get();
        home.findViewById(R.id.btnLogout).performClick();
        waitFor(home::isFinishing);
        assertFalse(settings.getBoolean("appActivated"));
        assertEquals("", settings.getString("driverUID"));
        assertEquals(Main.class.getName(), shadowOf((android.app.Activity) home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedLogoutKeepsTheSession() throws Exception {
        logIn();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.btnLogout).performClick();
        // The refusal arrives asynchronously as a toast, and both the session and the Home screen
        // stay.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to logout\nPlease make sure internet is available on your device.", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.getBoolean("appActivated"));
        assertFalse(home.isFinishing());
    }
}
