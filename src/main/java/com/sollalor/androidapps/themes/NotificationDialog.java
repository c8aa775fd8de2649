/*
 * Shows a pushed message in a titleless activity that touching outside does not close. Cancel just
 * finishes; the open button starts Chat when the isChatMessage extra is "yes" and Home otherwise.
 * The extra sets the button label here and is read again at click time to pick the target.
 */
package com.sollalor.androidapps.themes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class NotificationDialog extends Activity {


    Intent i;
    Button openAppButton;
    String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notification_dialog);
        this.setFinishOnTouchOutside(false);

        // Without a message extra, message stays null and that null is what the text view
        // receives.
        if (getIntent().getStringExtra("message") != null) {
            message = getIntent().getStringExtra("message");
        }

        TextView tv = (TextView) findViewById(R.id.tvText);
        openAppButton = (Button) findViewById(R.id.btnGoToApp);

        tv.setText(message);

        if (getIntent().getStringExtra("isChatMessage") != null) {
            if (getIntent().getStringExtra("isChatMessage").equals("yes")) {
                openAppButton.setText("Open Chat");
            }
        }

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        openAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if (getIntent().getStringExtra("isChatMessage") != null
                        && getIntent().getStringExtra("isChatMessage").equals("yes")) {
                    i = new Intent(NotificationDialog.this, Chat.class);
                } else {
                    i = new Intent(NotificationDialog.this, Home.class);
                }

                // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an instance of the target
                // already in the task instead of stacking a second copy; finish then removes this
                // dialog.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();

            }
        });
    }//onCreate
}
