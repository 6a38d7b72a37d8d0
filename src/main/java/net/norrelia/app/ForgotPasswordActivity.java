/*
 * Collects an email address, checks it locally, and asks the server through RestApiServices to
 * send a password reset link. The button handler runs validateEmail, then sendPasswordResetEmail
 * shows the progress bar and enqueues the request. The callback hides the bar again on every
 * outcome. A successful response shows a toast and closes the screen, while a server error or a
 * network failure puts a message on the email field.
 */
package net.norrelia.app;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import net.norrelia.app.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordActivity extends BaseActivity {

    private ProgressBar mProgressView;

    // UI references.
    private TextView mEmail;

    private String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.forgot_password);

        mEmail = findViewById(R.id.email);
        Button mBtnSend = findViewById(R.id.btnSend);
        mProgressView = findViewById(R.id.send_progress);

        mBtnSend.setOnClickListener(v -> {
            if (validateEmail()){
                sendPasswordResetEmail(getEmail());
            }
        });
    }

    private void sendPasswordResetEmail(final String email){
        showProgress(true);
        Call<Void> resetPasswordEmailCall = BaseActivity.getRestApiServices(this).resetPasswordEmail(email);
        // enqueue sends the request asynchronously; only these callbacks decide the outcome, and
        // they are the only place the progress bar is hidden again.
        resetPasswordEmailCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                Log.d(TAG, "onResponse: " + response);
                if (response.isSuccessful()) {
                    Toast.makeText(ForgotPasswordActivity.this, "Email with reset link sent to " + email, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Log.e(TAG, "sendPasswordResetEmail Error: " + response.message());
                    // Any unsuccessful HTTP response, whatever its cause, is shown as email not
                    // found.
                    mEmail.setError(getString(R.string.error_email_not_found));
                }
                showProgress(false);
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                Log.e(TAG, "sendPasswordResetEmail onFailure: " + t.getMessage());
                // Network or conversion failures show the raw exception message on the field.
                mEmail.setError("Error occurred: " + t.getMessage());
                showProgress(false);
            }

        });
    }

    private boolean validateEmail() {
        String emailStr = getEmail();
        // Empty input and a malformed address get the same error message; the empty check just
        // avoids calling AppUtils.isValidEmail on blank text.
        if (emailStr.isEmpty()) {
            mEmail.setError(getString(R.string.error_invalid_email));
            return false;
        } else if (!AppUtils.isValidEmail(emailStr)) {
            mEmail.setError(getString(R.string.error_invalid_email));
            return false;
        }

        return true;
    }

    public String getEmail() {
        return mEmail.getText().toString().trim();
    }

    private void showProgress(final boolean show) {
        // Posted through runOnUiThread so the visibility change happens on the main thread,
        // whichever thread calls it.
        runOnUiThread(() -> mProgressView.setVisibility(show ? View.VISIBLE : View.GONE));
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
