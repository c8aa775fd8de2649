/*
 * Runs the driver's chat screen: the messages stored locally for the driver id are loaded from
 * Database into a ListView through ChatMessageAdapter, and new messages are posted to the server
 * through the shared Volley queue. After the server reports success, the message is stored in the
 * database, appended to the list and shown. Tapping a row asks for confirmation, then deletes it
 * from the database and the list. The activity and the adapter share one messages list, so every
 * change to it is followed by notifyDataSetChanged. onResume rebuilds the list, adapter and
 * database handle from scratch.
 */
package com.sollalor.androidapps.themes;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Chat extends BaseActivity {

	Context context;
	ListView messagesList;
	EditText messageText;
	ImageButton sendBtn;

	List<ChatMessage> messages;
	Database db;
	ChatMessageAdapter adapter;
	AppSettings appSettings;
	/**
	 * Read from the "driverUID" setting on create and again on resume; Integer.parseInt throws if
	 * the stored text is not a whole number.
	 */
	int driver_UID;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// enable back navigation button
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);

		context = this;
		appSettings = new AppSettings(this);
		driver_UID = Integer.parseInt(appSettings.getString("driverUID"));

		db = new Database(this);
		messagesList = (ListView) findViewById(R.id.list);
		// Must follow the messagesList lookup, since the setup sets the adapter and click listener
		// on that view.
		setUpChatMessages(db, context, driver_UID);

		// SEND MESSAGE ON TAP - START
		sendMessageButtonClickListener();
		// SEND MESSAGE ON TAP - END

		// ON TAP PARENT LAYOUT - START
		messageText = (EditText) findViewById(R.id.messageText);
		parentLayoutTouchListener(this, messageText);
		// ON TAP PARENT LAYOUT - END
	}

	/**
	 * The adapter gets the same messages object this activity keeps, so later add and remove calls
	 * on messages show up after notifyDataSetChanged.
	 */
	private void setUpChatMessages(final Database db, final Context context, final int driverUid) {
		messages = db.getAllChatMessages(driverUid);
		Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/tahoma.ttf");

		// The regular font fills both the regular and the bold slot, so sender labels are not
		// actually bold.
		adapter = new ChatMessageAdapter(getApplicationContext(), messages, regularFont, regularFont);
		messagesList.setAdapter(adapter);
		scrollMessagesListToBottom();

		messagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
				// DELETE THE CLICKED MESSAGE
				deleteMessage((int) id, position, db, context);
			}
		});
	}

	private void sendMessageButtonClickListener() {
		sendBtn = (ImageButton) findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});
	}

	private void sendMessage() {
		messageText = (EditText) findViewById(R.id.messageText);

		// Whitespace-only text counts as empty, so "   " shows the error toast and no request is
		// made.
		if (messageText.getText().toString().trim().equals("")) {
			Toast.makeText(context, "Error: Please type a message!", Toast.LENGTH_LONG).show();
		} else {
			if (isOnline()) {
				hideKeyboard(context, messageText);
				// The text as sent; the field may change before the answer arrives.
				final String message = messageText.getText().toString().trim();

				// Cancelable lets the user dismiss the dialog, but the request keeps running and
				// its listeners still call dismiss.
				final ProgressDialog pdlg = ProgressDialog.show(context, "", "Sending message...");
				pdlg.setCancelable(true);

				String sendChatMessageUrl = "https://app.example/app/chat_message.php";
				StringRequest strRequest = new StringRequest(Request.Method.POST, sendChatMessageUrl,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								pdlg.dismiss();

								// Success is a substring test on the raw reply, and the whole
								// reply is toasted either way.
								if (response.contains("success")) {
									// ADD MESSAGE TO LIST
									ChatMessage thisMessage = new ChatMessage(driver_UID, "out", message, (System.currentTimeMillis() / 1000) + "");
									db.addChatMessage(thisMessage);
									// The list receives the row as read back from the database,
									// not thisMessage; getItemId later takes its id from whatever
									// object sits in the list.
									messages.add(db.getLastChatMessage());
									messagesList.invalidateViews();
									adapter.notifyDataSetChanged();
									scrollMessagesListToBottom();
									// CLEAR THE TEXT FIELD
									messageText.setText("");
								}
								Toast.makeText(context, response, Toast.LENGTH_LONG).show();
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// On failure only the dialog closes; the typed text stays in the
								// field for another try.
								pdlg.dismiss();
							}
						}) {
					// ADD PARAMETERS TO THE HTTP CALL
					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						// The form fields are driver_id and the trimmed message captured when Send
						// was tapped.
						Map<String, String> params = new HashMap<String, String>();
						params.put("driver_id", driver_UID + "");
						params.put("message", message);
						return params;
					}
				};

				// FINALLY PERFORM THE HTTP REQUEST
				VolleySingleton.getInstance(context).addToRequestQueue(strRequest);
			} else {
				showConnectionError();
			}
		}
	}

	/**
	 * Delete the clicked message after confirmation.
	 */
	private void deleteMessage(final int messageId, final int messagesPosition, final Database db, final Context context) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Delete Chat Message");
		alert.setMessage("Are you sure you want to delete the selected message?");
		alert.setIcon(android.R.drawable.ic_delete);
		alert.setCancelable(true);

		alert.setNegativeButton("No", null);
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				db.deleteChatMessage(messageId);
				// Removes by index, so it relies on messagesPosition still matching the row when
				// Yes is pressed.
				messages.remove(messagesPosition);
				messagesList.invalidateViews();
				adapter.notifyDataSetChanged();
				scrollMessagesListToBottom();
			}
		});
		alert.create().show();
	}

	/**
	 * Scroll the messages list to its bottom after updating its contents.
	 */
	private void scrollMessagesListToBottom() {
		// Posting defers the selection until the list has taken in the new data; with 5 messages
		// row 4 is selected, and with none the index is -1.
		messagesList.post(new Runnable() {
			@Override
			public void run() {
				// Select the last row so it will scroll into view...
				messagesList.setSelection(adapter.getCount() - 1);
			}
		});
	}

	@SuppressLint("ClickableViewAccessibility")
	private void parentLayoutTouchListener(final Context context, final EditText editableField) {
		messagesList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				hideKeyboard(context, editableField);
				// Returning false lets the touch continue, so the list still scrolls and item
				// clicks still fire.
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onResume also runs right after onCreate, so on first start the list is loaded twice;
		// each resume replaces messages and adapter with new objects.
		messagesList = (ListView) findViewById(R.id.list);

		appSettings = new AppSettings(getApplicationContext());
		driver_UID = Integer.parseInt(appSettings.getString("driverUID"));

		db = new Database(this);
		setUpChatMessages(db, getApplicationContext(), driver_UID);
	}

	/**
	 * The action bar, back button functionality.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
