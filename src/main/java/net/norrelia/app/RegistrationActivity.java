package net.norrelia.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.Snackbar;

import java.net.HttpURLConnection;

import net.norrelia.app.rest.dto.UserRegisterRequest;
import net.norrelia.app.rest.dto.UserRegisterResponse;
import net.norrelia.app.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegistrationActivity extends BaseActivity {

    public static int REGISTRATION_SUCCESSFUL = 5;

    private Button mNext, mBackToSignIn;
    private TextView mEmail, mPassword;
    private View mProgressView;
    private String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_registration);

        mNext = findViewById(R.id.next_button);
        mBackToSignIn = findViewById(R.id.btnBackToSignIn);
        mEmail = findViewById(R.id.email);
        mPassword = findViewById(R.id.password);
        mPassword.setOnEditorActionListener((textView, id, keyEvent) -> {
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                // Next is hidden while a registration request is in flight.
                if (mNext.getVisibility() == View.VISIBLE && validateEmailAndPassword()) {
                    sendRegistrationRequest();
                    return true;
                }
            }
            return false;
        });
        mProgressView = findViewById(R.id.login_progress);
        mNext.setOnClickListener((view) -> {
            if (validateEmailAndPassword()) {
                sendRegistrationRequest();
            }
        });
        mBackToSignIn.setOnClickListener(v -> onBackPressed());

        TextView termsPrivacy = findViewById(R.id.termsPrivacy);
        String termsText = "<a href=" + getString(R.string.link_terms) + ">" + getString(R.string.action_terms) + "</a> & <a href=" + getString(R.string.link_privacy) + ">" + getString(R.string.action_policy) + "</a>";
        termsPrivacy.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(termsText, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(termsText));
        termsPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void sendRegistrationRequest() {
        UserRegisterRequest request = new UserRegisterRequest(null, getEmail().toLowerCase(), getPassword());
        showProgress(true);
        getRestApiServices().register(request).enqueue(new Callback<UserRegisterResponse>() {
            @Override
            public void onResponse(@NonNull Call<UserRegisterResponse> call, @NonNull Response<UserRegisterResponse> response) {
                Log.d(TAG, "onResponse: " + response);
                if (response.isSuccessful()) {
                    if (response.body() != null && response.body().getToken() != null) {
                        getPrefs().setToken(response.body().getToken());
                        getPrefs().setUserEmail(getEmail().toLowerCase());
                        getPrefs().setPassword(getPassword());
                        getPrefs().setUserId(response.body().getAppUserMobId());

                        Double minPayoutAmount = response.body().getMinPayoutAmount();
                        Double receivedSmsAmount = response.body().getReceivedSmsAmount();

                        if (minPayoutAmount != null) {
                            getPrefs().setPayoutMinimum(minPayoutAmount.floatValue());
                        }
                        if (receivedSmsAmount != null) {
                            getPrefs().setReceivedSmsAmount(receivedSmsAmount.floatValue());
                        }

                        Toast.makeText(RegistrationActivity.this, getString(R.string.registration_success), Toast.LENGTH_LONG).show();
                        setResult(REGISTRATION_SUCCESSFUL);
                        login();
                    } else {
                        Log.e(TAG, "sendRegistrationRequest Error: TOKEN NOT FOUND");
                        Snackbar.make(findViewById(android.R.id.content), "Error 0876 occurred", Snackbar.LENGTH_LONG).show();
                    }
                    showProgress(false);
                } else {
                    // ERROR_EMAIL_EXISTS
                    Log.e(TAG, "sendRegistrationRequest Error: ERROR_EMAIL_EXISTS " + "HTTP_NOT_ACCEPTABLE or FORBIDDEN");
                    String errorResponse = "Try again later!";
                    if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
                        errorResponse = getString(R.string.error_account_forbidden);
                    } else if (response.code() == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                        errorResponse = getString(R.string.error_email_exist);
                    }
                    Snackbar.make(findViewById(android.R.id.content), errorResponse, Snackbar.LENGTH_LONG).show();
                    showProgress(false);
                }
            }

            @Override
            public void onFailure(@NonNull Call<UserRegisterResponse> call, @NonNull Throwable t) {
                Log.e(TAG, "sendRegistrationRequest onFailure: " + t.getMessage());
                Snackbar.make(findViewById(android.R.id.content), "Error occurred: " + t.getMessage(), Snackbar.LENGTH_LONG).show();
                showProgress(false);
            }
        });
    }

    private void showPermissionsGrantActivity() {
        startActivity(new Intent(this, GrantPermissionsActivity.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == GrantPermissionsActivity.PERMISSION_REQUEST_READ_SMS) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendRegistrationRequest();
            } else {
                showPermissionsGrantActivity();
            }
        }
        if (requestCode == GrantPermissionsActivity.PERMISSION_REQUEST_READ_PHONE_STATE) {
            if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showPermissionsGrantActivity();
            }
        }
    }

    private boolean validateEmailAndPassword() {
        String emailStr = getEmail();
        String passwordStr = getPassword();

        //if email or password input is empty
        if (emailStr.isEmpty() || !AppUtils.isValidEmail(emailStr)) {
            mEmail.setError(getString(R.string.error_invalid_email));
            return false;
        }
        if (passwordStr.isEmpty()) {
            mPassword.setError(getString(R.string.error_incorrect_password));
            return false;
        }
        return true;
    }

    public String getEmail() {
        return mEmail.getText().toString().trim();
    }

    public String getPassword() {
        return mPassword.getText().toString().trim();
    }

    private void showProgress(final boolean show) {
        runOnUiThread(() -> {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mNext.setVisibility(show ? View.GONE : View.VISIBLE);
            mBackToSignIn.setVisibility(show ? View.GONE : View.VISIBLE);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        onSupportNavigateUp();
    }
}
