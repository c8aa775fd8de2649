/*
 * Robolectric tests of the chat screen, the chat push and the notification dialog, built on
 * ServerTest's logIn, server, app and waitFor. Where a test needs a session it logs in as driver
 * 7. Each test seeds or reads the Database directly and drives the screens through clicks. It then
 * checks the list rows together with what the local database and the test server recorded.
 */
package com.sollalor.androidapps.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ServerTest {

    /**
     * logIn runs first so that Chat finds a stored session when it is set up.
     */
    private Chat openChat() {
        logIn();
        return Robolectric.buildActivity(Chat.class).setup().get();
    }

    /**
     * Asks the adapter for a fresh view of one position and reads one TextView from it, so rows
     * can be checked without layout or scrolling.
     */
    private static String row(ListView list, int position, int viewId) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    @Test
    public void listsThisDriversMessagesOldestFirstAndCloses() {
        Database db = new Database(app);
        // Seeds two messages for driver 7 and one for driver 8. 100000000 seconds falls in March
        // 1973, which is why the stamp ends with "1973"; the current time gives a "Today, " stamp.
        db.addChatMessage(new ChatMessage(7, "in", "Pick up at 10", "100000000"));
        db.addChatMessage(new ChatMessage(8, "in", "Not for Jane", "100000100"));
        db.addChatMessage(new ChatMessage(7, "out", "On my way", (System.currentTimeMillis() / 1000) + ""));
        Chat chat = openChat();
        ListView list = chat.findViewById(R.id.list);
        // The count is two, not three, because driver 8's message is left out. The rows come
        // oldest first, with "Office: " for "in" and "You: " for "out".
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Office: ", row(list, 0, R.id.list_message_sender));
        assertEquals("Pick up at 10", row(list, 0, R.id.list_message_body));
        assertTrue(row(list, 0, R.id.list_message_timestamp).endsWith("1973"));
        assertEquals("You: ", row(list, 1, R.id.list_message_sender));
        assertTrue(row(list, 1, R.id.list_message_timestamp).startsWith("Today, "));

        // Selecting the home (up) item finishes the chat screen.
        chat.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(chat.isFinishing());
    }

    @Test
    public void sendsMessagesAndRefusesBlankOnes() throws Exception {
        Chat chat = openChat();
        EditText text = chat.findViewById(R.id.messageText);
        // Text made only of spaces counts as blank, so nothing is sent and a toast explains why.
        text.setText("   ");
        chat.findViewById(R.id.sendBtn).performClick();
        assertEquals("Error: Please type a message!", ShadowToast.getTextOfLatestToast());

        text.setText(" Stuck in traffic ");
        chat.findViewById(R.id.sendBtn).performClick();
        ListView list = chat.findViewById(R.id.list);
        // The send is asynchronous, so waitFor polls until the new row appears.
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The server records the driver id, a space and the trimmed text, and the row shows the
        // same trimmed text.
        assertEquals("7 Stuck in traffic", server.chat.get(0));
        assertEquals("Stuck in traffic", row(list, 0, R.id.list_message_body));
        // The sent message is also stored locally as "out", and the input field is cleared.
        assertEquals("out", new Database(app).getAllChatMessages(7).get(0).getDirection());
        assertEquals("", text.getText().toString());
    }

    @Test
    public void tappedMessageIsDeletedAfterConfirmation() {
        new Database(app).addChatMessage(new ChatMessage(7, "in", "Pick up at 10", "100000000"));
        Chat chat = openChat();
        ListView list = chat.findViewById(R.id.list);
        // Tapping a row opens a confirmation dialog; its positive button removes the message from
        // both the list and the database.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(new Database(app).getAllChatMessages(7).isEmpty());
    }

    @Test
    public void chatPushIsStoredAndItsDialogOpensChat() {
        logIn();
        // These extras make up a chat push: with isChatMessage set to "yes", the service stores
        // detailedMessage as an incoming message for the session's driver.
        Intent push = new Intent().putExtra("orderID", "").putExtra("updatedMessage", "New message")
                .putExtra("detailedMessage", "Call the office").putExtra("isChatMessage", "yes");
        Robolectric.buildService(FCMIntentService.class, push).create().startCommand(0, 1);
        ChatMessage stored = new Database(app).getAllChatMessages(7).get(0);
        assertEquals("in", stored.getDirection());
        assertEquals("Call the office", stored.getMessage());

        // The service also starts NotificationDialog, and the dialog is built from that started
        // intent. For a chat push its button reads "Open Chat" and leads to Chat.
        NotificationDialog dialog = Robolectric.buildActivity(NotificationDialog.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Call the office", ((TextView) dialog.findViewById(R.id.tvText)).getText().toString());
        Button open = dialog.findViewById(R.id.btnGoToApp);
        assertEquals("Open Chat", open.getText().toString());
        open.performClick();
        assertEquals(Chat.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherPushDialogOpensHomeOrCloses() {
        // Without the chat extras, the dialog offers "Open App", which starts Home. Cancel on a
        // second instance just finishes it.
        Intent intent = new Intent(app, NotificationDialog.class).putExtra("message", "Order 1042 updated");
        NotificationDialog dialog = Robolectric.buildActivity(NotificationDialog.class, intent).setup().get();
        Button open = dialog.findViewById(R.id.btnGoToApp);
        assertEquals("Open App", open.getText().toString());
        open.performClick();
        assertEquals(Home.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());

        NotificationDialog other = Robolectric.buildActivity(NotificationDialog.class, intent).setup().get();
        other.findViewById(R.id.btnCancel).performClick();
        assertTrue(other.isFinishing());
    }
}
