/*
 * Lets the user write and send a single SMS, optionally prefilled with a recipient passed in the
 * REPLY_TO extra; Up and Back both simply close the screen.
 */
package net.norrelia.app;

import android.os.Bundle;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ComposeSmsActivity extends AppCompatActivity {

    ImageButton btnSendMessage;
    EditText editTextSendSmsTo;
    EditText editTextSendSmsText;
    public static final String REPLY_TO = "reply_to";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_sms);
        setTitle(R.string.new_sms_message);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnSendMessage = findViewById(R.id.btnSendMessage);
        editTextSendSmsTo = findViewById(R.id.editTextSendSmsTo);
        editTextSendSmsText = findViewById(R.id.editTextSendSmsText);

        // Prefills only when extras exist; a bundle without REPLY_TO gives a null string, which
        // leaves the field empty.
        if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()){
            editTextSendSmsTo.setText(getIntent().getExtras().getString(REPLY_TO));
        }

        btnSendMessage.setOnClickListener(v -> {

            String number = editTextSendSmsTo.getText().toString().trim();
            String text = editTextSendSmsText.getText().toString().trim();
            // No sent or delivery intents are passed, so the success toast means only that
            // sendTextMessage returned without throwing. An exception keeps the screen open with
            // the typed text for a retry.
            try {
                SmsManager smsManager = SmsManager.getDefault();
                smsManager.sendTextMessage(number, null, text, null, null);
                Toast.makeText(ComposeSmsActivity.this, "Message sent to " + number, Toast.LENGTH_LONG).show();
                finish();
            } catch (Exception e) {
                Toast.makeText(ComposeSmsActivity.this, "SMS send failed, please try again later!", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

        });

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        this.onSupportNavigateUp();
    }
}
