/*
 * Signs the user in against the REST login endpoint, either silently at start-up with stored
 * credentials or from the login form. initContent inflates the form lazily, so on the silent path
 * no layout exists until a request fails; a null mEmailLogin marks that state. A successful
 * response that carries a token saves the session, amounts and SIM-number map to preferences and
 * then calls login(). Any failure inflates the form if needed and reports the problem in a
 * Snackbar.
 */
package net.norrelia.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.Snackbar;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import net.norrelia.app.rest.dto.LoginRequest;
import net.norrelia.app.rest.dto.LoginResponse;
import net.norrelia.app.utils.FirebaseRemoteConfigUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity {

    private String TAG = getClass().getSimpleName();

    private Button mRegisterButton;
    private Button mSignInButton;
    private Button mForgotPassButton;

    private EditText mEmailLogin;
    private EditText mPassword;

    private View mProgressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in effect when the window is built.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        FirebaseRemoteConfigUtils.getInstance(this);

        // No layout is set on this path; initContent only runs if the stored-credential attempt
        // fails.
        if (getPrefs().isLoggedIn()) {
            attemptLogin(getPrefs().getEmail(), getPrefs().getPassword());
        } else {
            initContent();
        }
    }

    /**
     * Can run more than once, after every failed silent or form login. The current email text is
     * captured before setContentView replaces the views and is then restored into the new field,
     * so re-inflating does not wipe what the user typed.
     */
    private void initContent() {
        String loginEmail = null;
        if (mEmailLogin != null) {
            loginEmail = getEmail();
        }

        setContentView(R.layout.activity_login);

        mEmailLogin = findViewById(R.id.emailLogin);
        if (loginEmail != null) {
            mEmailLogin.setText(loginEmail);
        }

        mPassword = findViewById(R.id.password);
        mPassword.setOnEditorActionListener((textView, id, keyEvent) -> {
            // IME_NULL covers the hardware Enter key. Returning true consumes the action so it is
            // not handled further.
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                attemptLogin(getEmail(), getPassword());
                return true;
            }
            return false;
        });

        mSignInButton = findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(view -> attemptLogin(getEmail(), getPassword()));

        mRegisterButton = findViewById(R.id.register_button);
        mRegisterButton.setOnClickListener(view -> {
            Intent regIntent = new Intent(LoginActivity.this, RegistrationActivity.class);
            // Request code 1 is passed, but onActivityResult checks only the result code.
            startActivityForResult(regIntent, 1);
        });

        mForgotPassButton = findViewById(R.id.forgot_password);
        mForgotPassButton.setOnClickListener(view -> {
            Intent forgotPassIntent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
            startActivity(forgotPassIntent);
        });

        mProgressView = findViewById(R.id.login_progress);
    }

    /**
     * Retrofit's enqueue runs the request asynchronously and delivers its callbacks on the main
     * thread, which is why they can touch views and preferences directly.
     */
    private void attemptLogin(String login, String password) {
        LoginRequest loginRequest = new LoginRequest(login, password);

        getRestApiServices(this).login(loginRequest).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(@NonNull Call<LoginResponse> call, @NonNull Response<LoginResponse> result) {
                Log.d(TAG, "login onResponse: " + result);
                if (result.isSuccessful()) {
                    // Each field is read null-safely because a successful status can still carry
                    // an empty body. The token alone decides whether the login counts.
                    String token = result.body() != null ? result.body().getNewToken() : null;
                    String email = result.body() != null ? result.body().getEmail() : null;
                    Long userId = result.body() != null ? result.body().getUserId() : null;
                    Double minPayoutAmount = result.body() != null ? result.body().getMinPayoutAmount() : null;
                    Double receivedSmsAmount = result.body() != null ? result.body().getReceivedSmsAmount() : null;

                    if (token != null) {

                        getPrefs().setToken(token);
                        // The stored password is the one sent in this request, already trimmed if
                        // it came from the form, so a later silent login reuses exactly that
                        // value.
                        getPrefs().setPassword(password);
                        getPrefs().setUserEmail(email);
                        getPrefs().setUserId(userId);

                        if (minPayoutAmount != null)
                            getPrefs().setPayoutMinimum(minPayoutAmount.floatValue());

                        if (receivedSmsAmount != null)
                            getPrefs().setReceivedSmsAmount(receivedSmsAmount.floatValue());

                        Map<String, String> userImsiMsisdnMap = result.body().getUserImsiMsisdnMap();

                        if (userImsiMsisdnMap != null && !userImsiMsisdnMap.isEmpty()) {
                            Map<String, String> deviceNumbersMap;
                            if (getPrefs().getDeviceNumbersMap() != null) {
                                deviceNumbersMap = getPrefs().getDeviceNumbersMap();
                            } else {
                                deviceNumbersMap = new HashMap<>();
                            }
                            // Server entries are merged into any locally stored IMSI-to-number
                            // map. For a duplicate IMSI the server's number replaces the local
                            // one, and entries that exist only locally are kept.
                            deviceNumbersMap.putAll(userImsiMsisdnMap);
                            getPrefs().setDeviceNumbersMap(deviceNumbersMap);
                        }

                        if (getPrefs().isLoggedOut()) {
                            Toast.makeText(LoginActivity.this, getString(R.string.toast_logging), Toast.LENGTH_SHORT).show();
                        }
                        login();
                    } else {
                        Log.e(TAG, "login Error: TOKEN NOT FOUND");
                        // On the silent path the form was never inflated, so it is built now to
                        // give the Snackbar a screen and the user a way to retry.
                        if (mEmailLogin == null) {
                            initContent();
                        }
                        Snackbar.make(findViewById(android.R.id.content), "Error 0876 occurred", Snackbar.LENGTH_LONG).show();
                    }

                } else {
                    if (mEmailLogin == null) {
                        initContent();
                    }

                    int code = result.code();
                    // HTTP 403 gets the account-forbidden text. Every other error status, such as
                    // 401 or 500, is reported as bad credentials.
                    String message = code == HttpURLConnection.HTTP_FORBIDDEN ? getString(R.string.error_account_forbidden) : getString(R.string.error_login_credentials);

                    Log.e(TAG, "login error onResponse: " + result.message());

                    Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();

                    getPrefs().setLoggedOut(true);
                }
            }

            @Override
            public void onFailure(@NonNull Call<LoginResponse> call, @NonNull Throwable t) {
                Log.e(TAG, "login onFailure: " + t.getMessage());
                // Unlike the response branch, this always re-inflates the form, even when it is
                // already showing. initContent keeps the typed email through that.
                initContent();

                Snackbar.make(findViewById(android.R.id.content), "Internal server error, please try again", Snackbar.LENGTH_LONG).show();

                // mEmailLogin exists here because initContent has just run. The field error is
                // only shown when some email text is present.
                if (getEmail() != null && !getEmail().trim().isEmpty()) {
                    mEmailLogin.setError("Internal server error, please try again");
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code equal to REGISTRATION_SUCCESSFUL closes this screen; any other result
        // leaves the form in place.
        if (resultCode == RegistrationActivity.REGISTRATION_SUCCESSFUL) {
            finish();
        }
    }

    /**
     * Both getters trim whitespace and need the form to be inflated first, because the fields are
     * null before initContent runs.
     */
    public String getEmail() {
        return mEmailLogin.getText().toString().trim();
    }

    public String getPassword() {
        return mPassword.getText().toString().trim();
    }

}
