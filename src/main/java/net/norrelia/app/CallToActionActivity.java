/*
 * Displays the static call-to-action layout and has no other behavior.
 */
package net.norrelia.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class CallToActionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_to_action);
    }
}
