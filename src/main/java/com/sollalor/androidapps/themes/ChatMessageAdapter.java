/*
 * Turns each ChatMessage in a shared list into a list row showing the body, a sender label and a
 * readable timestamp. Incoming messages are labeled as from the office and drawn with their own
 * colour and background; all others are labeled as the user's. A row's id is the message's id,
 * which Chat uses to delete it. Every call builds a fresh row view.
 */
package com.sollalor.androidapps.themes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * This will hook our data from ChatMessage OBJECT/CLASS to ListView.
 * 
 */

public class ChatMessageAdapter extends BaseAdapter implements ListAdapter {
	private Typeface listFont;
	private Typeface listBoldFont;
	private Context context;
	/**
	 * Held by reference, not copied; callers change it and then call notifyDataSetChanged.
	 */
	private List<ChatMessage> chatMessages;

	public ChatMessageAdapter(Context context, List<ChatMessage> chatMessages, Typeface listFont, Typeface listBoldFont) {
		this.chatMessages = chatMessages;
		this.context = context;
		this.listFont = listFont;
		this.listBoldFont = listBoldFont;
	}

	@Override
	public int getCount() {
		return chatMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return chatMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return chatMessages.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is never reused; because only incoming rows set a background, reusing a view
		// without resetting it would carry that background onto outgoing rows.
		View view = inflater.inflate(R.layout.chat_messages_list, null);

		ChatMessage chatMessage = chatMessages.get(position);
		String direction = chatMessage.getDirection();
		String message = chatMessage.getMessage();
		String dateTime = chatMessage.getDateTime();

		TextView listMessageBody = (TextView) view.findViewById(R.id.list_message_body);
		TextView listMessageSender = (TextView) view.findViewById(R.id.list_message_sender);
		TextView listMessageTimestamp = (TextView) view.findViewById(R.id.list_message_timestamp);

		String sender = "";
		int textColor;
		// Only the exact value "in" marks an office message; "out" or any other value shows as
		// "You: ".
		if (direction.equals("in")) {
			sender = "Office: ";
			textColor = Color.parseColor("#479EF5");
			view.setBackgroundResource(R.drawable.chat_list_background_office);
		} else {
			sender = "You: ";
			textColor = Color.parseColor("#D95C32");
		}

		// SET THE MESSAGE TEXT
		listMessageBody.setText(message);
		listMessageBody.setTypeface(listFont);

		// SET THE MESSAGE SENDER
		listMessageSender.setText(sender);
		listMessageSender.setTypeface(listBoldFont);
		listMessageSender.setTextColor(textColor);

		// SET THE MESSAGE DATE AND TIME
		String messageDate = BaseActivity.timeStampToDate(dateTime);
		// Compares the message's date string with today's date built from the current seconds; a
		// message from this morning shows as "Today, " plus its time, while older ones get the
		// descriptive date form.
		if (messageDate.equals(BaseActivity.timeStampToDate((System.currentTimeMillis() / 1000) + ""))) {
			messageDate = "Today, " + BaseActivity.timeStampToTime(dateTime, true, false, true);
		} else {
			messageDate = BaseActivity.timeStampToDateDescriptive(dateTime);
		}
		listMessageTimestamp.setText(messageDate);
		listMessageTimestamp.setTypeface(listFont);

		return view;
	}
}
