/*
 * Shows the user's saved payment method and address, and lets them enter or change it. All content
 * views start hidden. checkPaymentMethod then fetches the user from the server and copies the
 * method and address into the preferences. initUserPaymentView reads those preferences and shows
 * either the saved-details panel or the empty state with the add button. The add button and the
 * method button both open the edit panel; saving validates the fields, sends the update, and only
 * on success writes the preferences and returns to the saved view.
 */
package net.norrelia.app;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.common.util.Strings;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import net.norrelia.app.pojo.AppUserMob;
import net.norrelia.app.rest.dto.AppUserMobResponse;
import net.norrelia.app.rest.dto.UpdatePaymentMethodRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentMethodActivity extends BaseActivity {
    private static final String TAG = PaymentMethodActivity.class.getSimpleName();

    View layoutEditPayment;
    View layoutUserPayment;
    FloatingActionButton fab;
    View zeroContent;
    TextView tvUserPaymentAddress;
    Spinner spinnerPaymentMethod;
    EditText editTextPaymentAddress;
    Button btnSavePaymentMethod;
    Button btnPaymentEdit;
    /**
     * True only while the edit panel is shown: initEditPayment sets it, initUserPaymentView clears
     * it, and back or up navigation reads it.
     */
    boolean editPaymentActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method);
        setTitle(R.string.payment_method);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fab = findViewById(R.id.fabBtnAddPaymentMethod);
        fab.setOnClickListener((view) -> initEditPayment());
        fab.hide();
        layoutEditPayment = findViewById(R.id.layoutEditPaymentMethod);
        layoutUserPayment = findViewById(R.id.layoutUserPaymentMethod);
        zeroContent = findViewById(R.id.zeroContent);
        // All three panels start hidden so nothing shows before the server answers; if the fetch
        // fails they stay hidden and only a snackbar appears.
        zeroContent.setVisibility(View.GONE);
        layoutUserPayment.setVisibility(View.GONE);
        layoutEditPayment.setVisibility(View.GONE);

        btnPaymentEdit = findViewById(R.id.btnPaymentEdit);
        tvUserPaymentAddress = findViewById(R.id.tvUserPaymentAddress);
        btnPaymentEdit.setOnClickListener((view) -> initEditPayment());

        spinnerPaymentMethod = findViewById(R.id.spinnerPaymentMethod);

        editTextPaymentAddress = findViewById(R.id.editTextPaymentAddress);
        btnSavePaymentMethod = findViewById(R.id.btnSavePaymentMethod);
        // The trimmed values are checked before any request is made; invalid input sends nothing
        // and puts an error on each blank field.
        btnSavePaymentMethod.setOnClickListener((view) -> {
            String method = spinnerPaymentMethod.getSelectedItem().toString().trim();
            String address = editTextPaymentAddress.getText().toString().trim();
            if (validPaymentDetails(method, address)) {
                savePaymentMethod(method, address);
            } else {
                Snackbar.make(findViewById(android.R.id.content), "Entered details invalid", Snackbar.LENGTH_LONG).show();
                if (Strings.isEmptyOrWhitespace(method)) {
                    // A Spinner has no error state of its own, so the error goes on its selected
                    // row view, cast to TextView.
                    TextView errorText = (TextView) spinnerPaymentMethod.getSelectedView();
                    errorText.setError("Select payment method");
                }
                if (Strings.isEmptyOrWhitespace(address)) {
                    editTextPaymentAddress.setError("Insert payment method address");
                }
            }
        });
        // This remote fetch decides which panel appears.
        checkPaymentMethod();

    }


    /**
     * Reads the method and address from the preferences, not from the input fields, so it shows
     * whatever the last fetch or successful save stored. With both present it shows the saved
     * panel and uses the method as the edit button's label; otherwise it shows the empty state and
     * the add button. Either way edit mode ends.
     */
    private void initUserPaymentView() {
        String method = getPrefs().getPaymentMethod();
        String address = getPrefs().getPaymentAddress();
        editPaymentActive = false;
        setTitle(R.string.payment_method);
        if (validPaymentDetails(method, address)) {
            layoutUserPayment.setVisibility(View.VISIBLE);
            btnPaymentEdit.setText(method);
            tvUserPaymentAddress.setText(address);
            layoutEditPayment.setVisibility(View.GONE);
            fab.hide();
            zeroContent.setVisibility(View.GONE);
        } else {
            fab.show();
            zeroContent.setVisibility(View.VISIBLE);
            layoutUserPayment.setVisibility(View.GONE);
            layoutEditPayment.setVisibility(View.GONE);
        }

    }

    private void initEditPayment() {
        setTitle(R.string.payment_method_enter);
        fab.hide();
        zeroContent.setVisibility(View.GONE);
        layoutUserPayment.setVisibility(View.GONE);
        layoutEditPayment.setVisibility(View.VISIBLE);
        editPaymentActive = true;
    }

    private boolean validPaymentDetails(String method, String address) {
        // Both values must be non-null and non-blank after trimming; for example, method "Bank"
        // with address "  " gives false.
        return !(method == null || method.trim().isEmpty() || address == null || address.trim().isEmpty());
    }

    private void checkPaymentMethod() {
        // Fetches the user by the stored user id; besides the payment details, the payout minimum
        // and received SMS amount from the response are also cached.
        Call<AppUserMobResponse> call= getRestApiServices(this).getUser(getPrefs().getUserId());
        call.enqueue(new Callback<AppUserMobResponse>() {
            @Override
            public void onResponse(@NonNull Call<AppUserMobResponse> call, @NonNull Response<AppUserMobResponse> response) {
                Log.d(TAG, "checkPaymentMethod onResponse: "+response);
                if (response.isSuccessful()) {
                    AppUserMob body = response.body().getAppUserMob();
                    if( body != null){
                        // The numeric amounts are cached only when present, so a missing value
                        // keeps the one stored earlier, while method and address are written even
                        // when null.
                        if(body.getMinPayoutAmount()!= null) {
                            getPrefs().setPayoutMinimum(body.getMinPayoutAmount().floatValue());
                        }
                        if(body.getReceivedSmsAmount() != null){
                            getPrefs().setReceivedSmsAmount(body.getReceivedSmsAmount().floatValue());
                        }
                        getPrefs().setPaymentMethodName(body.getPaymentMethod());
                        getPrefs().setPaymentAddress(body.getPaymentAddress());
                        // A null method or address from the server makes initUserPaymentView show
                        // the empty state.
                        initUserPaymentView();
                    }
                } else {
                    Log.e(TAG, "checkPaymentMethod error onResponse: "+response.message() );
                    Snackbar.make(findViewById(android.R.id.content), "Check payment error, please contact support ", Snackbar.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(@NonNull Call<AppUserMobResponse> call, @NonNull Throwable t) {
                Log.e(TAG, "checkPaymentMethod onFailure: " + t.getMessage());
                Snackbar.make(findViewById(android.R.id.content), "Internal server error! ", Snackbar.LENGTH_LONG).show();
            }
        });
    }


    private void savePaymentMethod(String method, String address) {
       // The preferences change only after the server accepts the update, so a failed save leaves
       // the edit panel open with the typed values and the old stored details.
       UpdatePaymentMethodRequest requestBody = new UpdatePaymentMethodRequest(getPrefs().getUserId(), method, address);
        Call<Void> call= getRestApiServices(this).updatePaymentMethod(requestBody);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                Log.d(TAG, "savePaymentMethod onResponse: "+response);
                if (response.isSuccessful()) {
                    getPrefs().setPaymentMethodName(method);
                    getPrefs().setPaymentAddress(address);
                    initUserPaymentView();
                } else {
                    Log.e(TAG, "savePaymentMethod error onResponse: "+response.message() );
                    Snackbar.make(findViewById(android.R.id.content), "Update payment error, please contact support ", Snackbar.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                Log.e(TAG, "savePaymentMethod onFailure: " + t.getMessage());
                Snackbar.make(findViewById(android.R.id.content), "Internal server error! ", Snackbar.LENGTH_LONG).show();
            }
        });

    }


    @Override
    public boolean onSupportNavigateUp() {
        // In edit mode, up returns to the saved view instead of closing, and nothing typed is
        // saved.
        if (editPaymentActive){
            initUserPaymentView();
        } else {
            this.finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back follows the same rule as up and does not fall through to the default back handling.
        onSupportNavigateUp();
    }
}
