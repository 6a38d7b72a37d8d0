/*
 * Shows the signed-in user's earned balance, split into SMS income per phone number and a bonus,
 * alongside the payout minimum, the per-SMS rate and the state of any pending payout. Values
 * cached in PrefsUtils appear first, and Retrofit calls to the backend then replace them
 * asynchronously. Each balance response chains a user fetch, which refreshes the thresholds, the
 * email-verified flag and the payout button. onResume refetches the balance and registers a
 * receiver so SMS broadcasts trigger a refresh, and onPause unregisters it. An HTTP 403 on most
 * calls signs the user out.
 */
package net.norrelia.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.util.Strings;
import com.google.android.material.snackbar.Snackbar;

import java.net.HttpURLConnection;
import java.util.List;

import net.norrelia.app.enums.PayoutStatus;
import net.norrelia.app.pojo.AppUserMob;
import net.norrelia.app.pojo.Payout;
import net.norrelia.app.rest.ErrorUtils;
import net.norrelia.app.rest.dto.APIError;
import net.norrelia.app.rest.dto.AppUserMobResponse;
import net.norrelia.app.rest.dto.BalanceRequest;
import net.norrelia.app.rest.dto.BalanceResponse;
import net.norrelia.app.rest.dto.FetchEntitiesResponse;
import net.norrelia.app.rest.dto.PayoutResponse;
import net.norrelia.app.utils.AppUtils;
import net.norrelia.app.utils.CountryUtils;
import net.norrelia.app.utils.PrefsUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BalanceFragment extends Fragment {

    /**
     * Log tag used by every Log call in this fragment.
     */
    private static final String TAG = BalanceFragment.class.getSimpleName();

    /**
     * Action matched by the IntentFilter registered in onResume; while the fragment is resumed, a
     * broadcast with this action makes mSmsBroadcastReceiver refetch the balance.
     */
    public static final String SMS_RECEIVED_BROADCAST = "norrelia_sms_received_broadcast";

    /**
     * Extra key paired with the SMS broadcast; mSmsBroadcastReceiver only reacts to the action and
     * reads no extras.
     */
    public static final String PARAM_SMS_MESSAGE = "net.norrelia.param_sms_message";

    /**
     * Host activity cast to the listener in onAttach and cleared again in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    private TextView mCurrentBalance;
    private TextView mSms1Amount;
    private TextView mSms2Amount;
    private LinearLayout incomePhone1Holder;
    private LinearLayout incomePhone2Holder;
    private TextView mBonusAmount;
    private LinearLayout incomeBonusHolder;
    private TextView tvMinimumAmountToPay;
    private TextView tvPerReceivedSmsAmount;
    private TextView mLabelSms1;
    private TextView mLabelSms2;
    private TextView mLabelBonus;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar mProgressBar;

    private Button mBtnRequestPayout;
    private Button mBtnMissingPermissions;
    private Button mBtnPhoneNumberMissing;
    private Button mBtnEmailNotVerified;
    private Button mBtnDemoMode;

    /**
     * Set from the inflated view in onCreateView, with onResume falling back to the activity or
     * getContext when still null; it feeds REST service creation, toasts and receiver
     * registration.
     */
    private Context mContext;
    /**
     * Assigned in onCreate through getPrefs and replaced in onCreateView; once set, getPrefs
     * returns this same object, so direct reads of prefs and calls to getPrefs() agree.
     */
    private PrefsUtils prefs;

    /**
     * Arguments bundle is empty and nothing in this fragment reads it.
     */
    public static BalanceFragment newInstance() {
        BalanceFragment fragment = new BalanceFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public BalanceFragment() {
        // Required empty public constructor
    }

    /**
     * Routes to LoginActivity when the user is logged out or has user id 0, and otherwise shows
     * IntroActivity unless the user opted out; startActivity does not finish the fragment, so
     * creation continues either way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs is still null here, so getPrefs hands back MainActivity's PrefsUtils when that is
        // the host.
        prefs = getPrefs();

        if (getPrefs().isLoggedOut() || 0 == getPrefs().getUserId()) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        } else {
            if (!getPrefs().getDoNotAutoShowIntro()) {
                startActivity(new Intent(getActivity(), IntroActivity.class));
            }
            if (null != AppUtils.checkPhoneManufacturer() && !getPrefs().getDoNotShowManufacturerCheck()) {
            }
        }
    }

    /**
     * Binds the views and fills them from cached preferences so something shows before the network
     * answers; the income rows stay hidden until a balance response arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_balance, container, false);

        mContext = view.getContext();
        mSwipeRefreshLayout = view.findViewById(R.id.balanceswiperefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorReddish,
                R.color.colorPrimaryDark,
                R.color.colorPrimaryLight,
                R.color.colorAccent);

        // Later reads in this fragment go through this instance, built on the view's context.
        prefs = new PrefsUtils(mContext);
        mCurrentBalance = view.findViewById(R.id.tvCurrentBalance);
        // Cached balance with two decimals, e.g. 12.5 becomes "$ 12.50"; String.format uses the
        // default locale, so the decimal separator follows the device locale.
        mCurrentBalance.setText("$ " + String.format("%.2f", getPrefs().getLastBalanceValue()));

        mBtnMissingPermissions = view.findViewById(R.id.btnMissingPermissions);
        // Visible whenever GrantPermissionsActivity reports at least one missing mandatory
        // permission.
        mBtnMissingPermissions.setVisibility(GrantPermissionsActivity.getAppMissingMandatoryPermissions(getContext()).isEmpty() ? View.GONE : View.VISIBLE);
        mBtnMissingPermissions.setOnClickListener(v -> startActivity(new Intent(getContext(), GrantPermissionsActivity.class)));

        mBtnPhoneNumberMissing = view.findViewById(R.id.btnPhoneNumberMissing);
        // Visible only when no permission is missing and both stored phones are blank, so this
        // button and the permissions button are never both shown.
        mBtnPhoneNumberMissing.setVisibility(GrantPermissionsActivity.getAppMissingMandatoryPermissions(getContext()).isEmpty()
                && Strings.isEmptyOrWhitespace(getPrefs().getPhone1()) && Strings.isEmptyOrWhitespace(getPrefs().getPhone2()) ? View.VISIBLE : View.GONE);
        mBtnPhoneNumberMissing.setOnClickListener(v -> AppUtils.showCallForActionActivity(getContext()));

        mBtnEmailNotVerified = view.findViewById(R.id.btnEmailNotVerified);
        mBtnEmailNotVerified.setVisibility(getPrefs().isEmailVerified() ? View.GONE : View.VISIBLE);
        // On confirmation, asks the backend to resend the verification link to the stored email.
        mBtnEmailNotVerified.setOnClickListener(v -> new AlertDialog.Builder(getContext())
                .setTitle("Email verify")
                .setMessage("Send verification email again?")
                .setIcon(R.drawable.ic_account_box_black_24dp)
                .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> sendEmailAddressVerificationLink(getPrefs().getEmail()))
                .setNegativeButton(android.R.string.no, null).show());

        mBtnDemoMode = view.findViewById(R.id.btnDemoMode);
        // Shown unconditionally; it opens the same call-for-action screen as the phone-number
        // button.
        mBtnDemoMode.setVisibility(View.VISIBLE);
        mBtnDemoMode.setOnClickListener(v -> AppUtils.showCallForActionActivity(getContext()));

        mBtnRequestPayout = view.findViewById(R.id.btnRequestPayout);
        // Starts disabled; getBalance and updateMinPayoutAndPerReceivedSmsAmounts enable it once
        // the total reaches the minimum and the email is verified. Its click opens the
        // call-for-action screen rather than requestPayout.
        setButtonWithBackgroundAccentEnabled(mBtnRequestPayout, false);
        mBtnRequestPayout.setOnClickListener(v -> AppUtils.showCallForActionActivity(mContext));


        tvMinimumAmountToPay = view.findViewById(R.id.tvMinimumAmount);
        // Cached minimum; this line is later overwritten by checkForPendingRequestedPayouts and by
        // updateMinPayoutAndPerReceivedSmsAmounts, and whichever response lands last decides the
        // text.
        tvMinimumAmountToPay.setText(getString(R.string.minimum_amount_to_pay) + " $ " + prefs.getPayoutMinimum());
        tvMinimumAmountToPay.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));

        tvPerReceivedSmsAmount = view.findViewById(R.id.tvAmountPerSms);
        tvPerReceivedSmsAmount.setText(getString(R.string.per_sms_amount) + " $ " + prefs.getReceivedSmsAmount());

        incomePhone1Holder = view.findViewById(R.id.incomePhone1Holder);
        mSms1Amount = view.findViewById(R.id.tvSms1Amount);
        mLabelSms1 = view.findViewById(R.id.labelIncomeSms1);
        // Income rows stay hidden until a balance entry with status CREATED arrives.
        incomePhone1Holder.setVisibility(View.GONE);
        incomePhone2Holder = view.findViewById(R.id.incomePhone2Holder);
        mSms2Amount = view.findViewById(R.id.tvSms2Amount);
        mLabelSms2 = view.findViewById(R.id.labelIncomeSms2);
        incomePhone2Holder.setVisibility(View.GONE);
        incomeBonusHolder = view.findViewById(R.id.incomeBonusHolder);
        mBonusAmount = view.findViewById(R.id.tvBonusAmount);
        mLabelBonus = view.findViewById(R.id.labelIncomeBonus);
        incomeBonusHolder.setVisibility(View.GONE);

        mProgressBar = view.findViewById(R.id.progressBar);
        // Both fetches need a real user id; null page and size go straight through to getPayouts.
        if (getPrefs().isLoggedIn() && 0 != getPrefs().getUserId()) {
            getBalance(prefs.getPhone1(), prefs.getPhone2(), prefs.getEmail());
            checkForPendingRequestedPayouts(null, null);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getBalance reads isRefreshing to hide the separate progress bar, so a swipe shows only
        // the swipe spinner.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
                        getBalance(prefs.getPhone1(), prefs.getPhone2(), prefs.getEmail());
                    }
                }
        );
        // Done here because the SMS labels it writes are bound in onCreateView.
        if (getPrefs().isLoggedIn() && 0 != getPrefs().getUserId()) {
            refreshPhoneNumbers();
        }
    }

    /**
     * Labels each non-blank phone row with the income text plus the number in bold international
     * form, rendered by Html.fromHtml. If formatting returns null, only the prefix text is shown.
     * A blank phone leaves its label untouched.
     */
    private void refreshPhoneNumbers() {
        if (!Strings.isEmptyOrWhitespace(prefs.getPhone1())) {
            String formattedNumber = CountryUtils.formatPhoneNumberInternational(prefs.getPhone1());
            mLabelSms1.setText(Html.fromHtml(getString(R.string.income_from_sms) + " " + (null != formattedNumber ? "<b>" + formattedNumber + "</b>" : "")));
        }

        if (!Strings.isEmptyOrWhitespace(prefs.getPhone2())) {
            String formattedNumber = CountryUtils.formatPhoneNumberInternational(prefs.getPhone2());
            mLabelSms2.setText(Html.fromHtml(getString(R.string.income_from_sms) + " " + (null != formattedNumber ? "<b>" + formattedNumber + "</b>" : "")));
        }
    }

    /**
     * Get user, check payment method fill started, complete and request payout if needed.
     */
    private void checkPaymentMethodAndRealizePayoutRequest() {
        // Fetches the user and refreshes the cached minimum and per-SMS rate. With payment details
        // entered, it stores the method and address and asks for confirmation before
        // requestPayout. Otherwise a snackbar offers PaymentMethodActivity.
        Call<AppUserMobResponse> call = BaseActivity.getRestApiServices(mContext).getUser(prefs.getUserId());
        call.enqueue(new Callback<AppUserMobResponse>() {
            @Override
            public void onResponse(@NonNull Call<AppUserMobResponse> call, @NonNull Response<AppUserMobResponse> response) {
                Log.d(TAG, "checkPaymentMethodAndRealizeRequest onResponse: " + response);
                // Responses can arrive after the fragment is detached, when getString, getView and
                // the bound views can no longer be used, so every such callback stops here.
                if (getActivity() == null || !isAdded()) {
                    // activity or fragment has been destroyed
                    return;
                }
                if (response.isSuccessful()) {
                    // valid response from server
                    AppUserMob appUserMob = response.body().getAppUserMob();
                    if (null != appUserMob) {
                        if (null != appUserMob.getMinPayoutAmount()) {
                            getPrefs().setPayoutMinimum(appUserMob.getMinPayoutAmount().floatValue());
                        }
                        if (null != appUserMob.getReceivedSmsAmount()) {
                            getPrefs().setReceivedSmsAmount(appUserMob.getReceivedSmsAmount().floatValue());
                        }
                        if (appUserMob.isPaymentDetailsEntered()) {
                            getPrefs().setPaymentMethodName(appUserMob.getPaymentMethod());
                            getPrefs().setPaymentAddress(appUserMob.getPaymentAddress());

                            // Nothing is sent to the backend until the user confirms; Yes then
                            // calls requestPayout with the stored user id.
                            new AlertDialog.Builder(mContext)
                                    .setTitle("Are you sure you want to withdraw earned amount?")
                                    .setIcon(R.drawable.ic_account_balance_wallet_black_24dp)
                                    .setPositiveButton("Yes", (dialog, which) -> {
                                        requestPayout(prefs.getUserId());
                                        dialog.dismiss();
                                    })
                                    .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                                    .show();
                        } else {
                            // Anchored on the fragment's root view, which the isAdded guard above
                            // keeps available.
                            Snackbar.make(getView(),
                                    R.string.payment_method_incomplete_message, Snackbar.LENGTH_LONG)
                                    .setAction("ENTER", v -> startActivity(new Intent(mContext, PaymentMethodActivity.class)))
                                    .show();
                        }
                    }
                } else {
                    // server error
                    if (!validAppUserStatus(response.code())) {
                        // A 403 has already signed the user out in validAppUserStatus, so no error
                        // is shown.
                        return;
                    }
                    Log.e(TAG, "checkPaymentMethodAndRealizeRequest error onResponse: " + response.message());
                    Snackbar.make(getActivity().findViewById(android.R.id.content),
                            "Request payout error, please contact support ", Snackbar.LENGTH_LONG)
                            .show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<AppUserMobResponse> call, @NonNull Throwable t) {
                Log.e(TAG, "checkPaymentMethodAndRealizeRequest onFailure: " + t.getMessage());
                if (getActivity() == null || !isAdded()) {
                    // activity or fragment has been destroyed
                    return;
                }
                Toast.makeText(getActivity(),
                        t.getMessage() + " Can't connect to server, check internet connection and try again! ", Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Request payout on backend.
     */
    private void requestPayout(Long idAppUserMob) {
        // On success the balance is refetched, and that chain also refreshes the thresholds and
        // the payout button state.
        Call<PayoutResponse> call = BaseActivity.getRestApiServices(mContext).requestPayout(idAppUserMob);
        call.enqueue(new Callback<PayoutResponse>() {
            @Override
            public void onResponse(@NonNull Call<PayoutResponse> call, @NonNull Response<PayoutResponse> response) {
                Log.d(TAG, "requestPayout onResponse: " + response);
                if (getActivity() == null || !isAdded()) {
                    // activity or fragment has been destroyed
                    return;
                }
                if (response.isSuccessful()) {
                    // valid response from server
                    // update balance
                    getBalance(prefs.getPhone1(), prefs.getPhone2(), prefs.getEmail());
                } else {
                    // server error
                    if (!validAppUserStatus(response.code())) {
                        // Same 403 handling as the other callbacks: sign-out is done, so no
                        // snackbar is shown.
                        return;
                    }
                    Log.e(TAG, "requestPayout error onResponse: " + response.message());
                    Snackbar.make(getActivity().findViewById(android.R.id.content),
                            getString(R.string.error_balance_request_payout), Snackbar.LENGTH_LONG)
                            .show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<PayoutResponse> call, @NonNull Throwable t) {
                Log.e(TAG, "requestPayout onFailure: " + t.getMessage());
                if (getActivity() == null || !isAdded()) {
                    // activity or fragment has been destroyed
                    return;
                }
                Toast.makeText(getActivity(),
                        "Can't connect to server, check internet connection and try again! ", Toast.LENGTH_LONG)
                        .show();
            }
        });
    }


    /**
     * Sends call for balance status to app backend,
     * and set value to GUI if received successful response.
     */
    private void getBalance(String phone1, String phone2, String email) {
        // The progress bar is only shown when the swipe spinner is not already running.
        mProgressBar.setVisibility(mSwipeRefreshLayout.isRefreshing() ? View.GONE : View.VISIBLE);
        // Both phone numbers and the email go in one request and are sent as stored, blank values
        // included.
        final BalanceRequest balanceRequest = new BalanceRequest(phone1, phone2, email);
        Call<List<BalanceResponse>> call = BaseActivity.getRestApiServices(mContext).getBalance(balanceRequest);

        call.enqueue(new Callback<List<BalanceResponse>>() {
            @Override
            public void onResponse(@NonNull Call<List<BalanceResponse>> call, @NonNull Response<List<BalanceResponse>> response) {
                Log.d(TAG, "getBalance onResponse: " + response);
                if (getActivity() == null || !isAdded()) {
                    // activity or fragment has been destroyed
                    return;
                }
                // Only entries with status CREATED update the screen; with several, the last one
                // wins, and with none the previous balance text remains.
                if (response.isSuccessful()) {
                    // valid response from server
                    for (BalanceResponse balance : response.body()) {
                        if ("CREATED".equals(balance.getStatus())) {
                            // A missing total counts as 0.0, which both caches and displays "$
                            // 0.00".
                            Double totalAmount = (null != balance.getTotal()) ? balance.getTotal().doubleValue() : 0.0;
                            // Cached before the user fetch chained below, which compares the
                            // minimum against this value.
                            getPrefs().setLastBalanceValue(totalAmount.floatValue());
                            mCurrentBalance.setText("$ " + String.format("%.2f", totalAmount));

                            // A row is shown only for a stored phone, so a user with one number
                            // sees one SMS row.
                            if (!Strings.isEmptyOrWhitespace(prefs.getPhone1())) {
                                incomePhone1Holder.setVisibility(View.VISIBLE);
                                mSms1Amount.setText("$ " + String.format("%.2f", balance.getSms1()));
                            } else {
                                incomePhone1Holder.setVisibility(View.GONE);
                            }

                            if (!Strings.isEmptyOrWhitespace(prefs.getPhone2())) {
                                incomePhone2Holder.setVisibility(View.VISIBLE);
                                mSms2Amount.setText("$ " + String.format("%.2f", balance.getSms2()));
                            } else {
                                incomePhone2Holder.setVisibility(View.GONE);
                            }

                            incomeBonusHolder.setVisibility(View.VISIBLE);
                            mBonusAmount.setText("$ " + String.format("%.2f", balance.getBonus()));
                            // Enabled when minimum ≤ total and the email is verified; e.g. minimum
                            // 5.0 with total 7.5 enables it, while total 4.99 disables it.
                            setButtonWithBackgroundAccentEnabled(mBtnRequestPayout, prefs.getPayoutMinimum() <= totalAmount && getPrefs().isEmailVerified());
                        }
                    }
                    // The foreground notification receives whatever balance text is now displayed,
                    // even when no CREATED entry matched.
                    AppUtils.updateForegroundNotification(mContext, mCurrentBalance.getText());
                } else {
                    // server error
                    if (!validAppUserStatus(response.code())) {
                        // After a 403 sign-out the method stops here, before the error display and
                        // the chained user fetch.
                        return;
                    }
                    // Any other error zeros every amount, and a toast shows the parsed API message
                    // when an error body exists.
                    mCurrentBalance.setText("$ 0.00");
                    mSms1Amount.setText("$ 0.00");
                    mBonusAmount.setText("$ 0.00");
                    mSms2Amount.setText("$ 0.00");
                    if (response.errorBody() != null) {
                        APIError error = ErrorUtils.parseError(response, getContext());
                        Toast.makeText(getActivity(),
                                getString(R.string.error_balance_response) + "  " + error.message(), Toast.LENGTH_LONG)
                                .show();
                    }
                }
                // Runs after both success and non-403 errors, so every such balance response is
                // followed by a user fetch that re-checks the payout button against the cached
                // balance.
                updateMinPayoutAndPerReceivedSmsAmounts();
                mProgressBar.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(@NonNull Call<List<BalanceResponse>> call, @NonNull Throwable t) {
                if (getActivity() == null || !isAdded()) {
                    // activity or fragment has been destroyed
                    return;
                }
                // Network failure zeros the displayed amounts but leaves the cached last balance
                // as it was, and does not chain the user fetch.
                Toast.makeText(mContext, "Can't connect to server, check internet connection and try again! ", Toast.LENGTH_LONG).show();
                mCurrentBalance.setText("$ 0.00");
                mSms1Amount.setText("$ 0.00");
                mBonusAmount.setText("$ 0.00");
                mSms2Amount.setText("$ 0.00");
                mSwipeRefreshLayout.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
            }

        });
    }

    /**
     * Returns false only for HTTP 403, after signing the user out; every other code, including
     * other errors, returns true so callers go on to report the error.
     */
    private boolean validAppUserStatus(int responseCode) {
        if (HttpURLConnection.HTTP_FORBIDDEN == responseCode) {
            AppUtils.signOut(getActivity());
            return false;
        }
        return true;
    }

    /**
     * Fetches the user's payouts with both filters null and rewrites the minimum-amount line for
     * each payout in list order, so the last one decides. For example, REQUESTED 10 then a PAID
     * payout leaves the minimum text, while PROCESSING shows the processing amount. An empty list
     * leaves the line unchanged.
     */
    private void checkForPendingRequestedPayouts(Integer page, Integer size) {
        Call<FetchEntitiesResponse<Payout>> call = BaseActivity.getRestApiServices(getActivity()).getPayouts(getPrefs().getUserId(), null, null, page, size);
        call.enqueue(new Callback<FetchEntitiesResponse<Payout>>() {
            @Override
            public void onResponse(Call<FetchEntitiesResponse<Payout>> call, Response<FetchEntitiesResponse<Payout>> response) {
                if (getActivity() == null || !isAdded()) {
                    // activity or fragment has been destroyed
                    return;
                }
                if (response.isSuccessful()) {
                    FetchEntitiesResponse<Payout> payoutsResponse = response.body();
                    if (null != payoutsResponse && null != payoutsResponse.getList()) {
                        for (Payout payout : payoutsResponse.getList()) {
                            // Pending and processing payouts show the requested amount in place of
                            // the minimum.
                            if (PayoutStatus.REQUESTED.equals(payout.getStatus())) {
                                tvMinimumAmountToPay.setText(getString(R.string.requested_payout_pending) + " $ " + payout.getRequestedAmount());
                                tvMinimumAmountToPay.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                            } else if (PayoutStatus.PROCESSING.equals(payout.getStatus())) {
                                tvMinimumAmountToPay.setText(getString(R.string.requested_payout_processing) + " $ " + payout.getRequestedAmount());
                                tvMinimumAmountToPay.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                            } else {
                                tvMinimumAmountToPay.setText(getString(R.string.minimum_amount_to_pay) + " $ " + prefs.getPayoutMinimum());
                                tvMinimumAmountToPay.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                            }
                        }
                    }
                } else {
                    if (!validAppUserStatus(response.code())) {
                        return;
                    }
                    Log.e(TAG, "Error: " + response.message());
                    Toast.makeText(mContext, "Error " + response.message(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<FetchEntitiesResponse<Payout>> call, Throwable t) {
                // Only the message is logged and shown; this callback shows its toast without the
                // isAdded guard.
                t.fillInStackTrace();
                Log.e(TAG, "checkForPendingRequestedPayouts onFailure: " + t.getMessage());
                Toast.makeText(mContext, "Error " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Get user from server, and update minPayoutAmount in local sharedPreference
     */
    private void updateMinPayoutAndPerReceivedSmsAmounts() {
        // Besides the minimum and per-SMS rate, this also refreshes the email-verified flag, the
        // payout button and the email-verify button.
        Call<AppUserMobResponse> call = BaseActivity.getRestApiServices(mContext).getUser(prefs.getUserId());
        call.enqueue(new Callback<AppUserMobResponse>() {
            @Override
            public void onResponse(@NonNull Call<AppUserMobResponse> call, @NonNull Response<AppUserMobResponse> response) {
                Log.d(TAG, "updateMinPayoutAndPerReceivedSmsAmounts onResponse: " + response);
                if (getActivity() == null || !isAdded()) {
                    // activity or fragment has been destroyed
                    return;
                }
                if (response.isSuccessful()) {
                    // valid response from server
                    AppUserMob appUserMob = response.body().getAppUserMob();
                    if (null != appUserMob) {
                        if (null != appUserMob.getMinPayoutAmount()) {
                            getPrefs().setPayoutMinimum(appUserMob.getMinPayoutAmount().floatValue());
                        }
                        if (null != appUserMob.getReceivedSmsAmount()) {
                            getPrefs().setReceivedSmsAmount(appUserMob.getReceivedSmsAmount().floatValue());
                        }
                        // Shows the fresh values, falling back to the cached ones when the server
                        // sent null.
                        tvMinimumAmountToPay.setText(getString(R.string.minimum_amount_to_pay) + " $ " + prefs.getPayoutMinimum());
                        tvPerReceivedSmsAmount.setText(getString(R.string.per_sms_amount) + " $ " + prefs.getReceivedSmsAmount());

                        // Compares against the cached balance, which the balance response stored
                        // just before this call, and needs the verified email as that response does.
                        setButtonWithBackgroundAccentEnabled(mBtnRequestPayout, prefs.getPayoutMinimum() <= getPrefs().getLastBalanceValue() && appUserMob.isEmailVerified());

                        // Stored after the button check above, which uses the server value
                        // directly; the next line reads the stored value back to toggle the email
                        // button.
                        getPrefs().setEmailVerified(appUserMob.isEmailVerified());

                        mBtnEmailNotVerified.setVisibility(getPrefs().isEmailVerified() ? View.GONE : View.VISIBLE);
                    }
                } else {
                    // server error
                    if (!validAppUserStatus(response.code())) {
                        return;
                    }
                    Log.e(TAG, "updateMinPayoutAndPerReceivedSmsAmounts error onResponse: " + response.message());
                    Toast.makeText(getActivity(), "Update user amounts error, please contact support ", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<AppUserMobResponse> call, @NonNull Throwable t) {
                Log.e(TAG, "updateMinPayoutAndPerReceivedSmsAmounts onFailure: " + t.getMessage());
                Toast.makeText(mContext, "Error occurred, try again! ", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Non-2xx responses show the server message; unlike the other calls, a 403 here does not sign
     * the user out.
     */
    private void sendEmailAddressVerificationLink(String emailAddress) {
        Call<Void> call = BaseActivity.getRestApiServices(mContext).verifyEmailAddressEmail(emailAddress);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                Log.d(TAG, "onResponse: " + response);
                if (getActivity() == null || !isAdded()) {
                    // activity or fragment has been destroyed
                    return;
                }
                if (response.isSuccessful()) {
                    // valid response from server
                    Toast.makeText(mContext, "Email with verify link sent to " + emailAddress, Toast.LENGTH_LONG).show();
                } else {
                    // server error
                    Log.e(TAG, "sendEmailAddressVerificationLink Error: " + response.message());
                    Toast.makeText(mContext, "Error occurred: " + response.message(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                Log.e(TAG, "sendEmailAddressVerificationLink onFailure: " + t.getMessage());
                // The toast is wrapped so that an exception while showing it is only logged, since
                // this callback has no isAdded guard.
                try {
                    Toast.makeText(mContext, "Error occurred: " + t.getMessage(), Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    Log.e(TAG, "sendEmailAddressVerificationLink onFailure show snackbar : " + ex.getMessage());
                }
            }
        });
    }

    /**
     * Broadcast receiver for new sms received broadcasts. Refreshes the balance on each broadcast.
     */
    BroadcastReceiver mSmsBroadcastReceiver = new BroadcastReceiver() {

        // Uses the currently stored phones and email, so a broadcast after a phone change fetches
        // the new numbers.
        @Override
        public void onReceive(Context context, Intent intent) {
            // update balance
            getBalance(prefs.getPhone1(), prefs.getPhone2(), prefs.getEmail());
        }
    };

    /**
     * Before prefs is first set, it prefers MainActivity's PrefsUtils and otherwise builds a new
     * one on each call without storing it.
     */
    public PrefsUtils getPrefs() {
        if (null != prefs) {
            return prefs;
        } else {
            return (getActivity() != null && getActivity() instanceof MainActivity) ?
                    ((MainActivity) getActivity()).getPrefs() : new PrefsUtils(mContext);
        }
    }

    /**
     * Throws unless the host implements OnFragmentInteractionListener, so the fragment can only be
     * attached to such activities.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Re-evaluates the three prompt buttons because permissions, phones or email state may have
     * changed while the user was elsewhere. It then refetches the balance and phone labels. On
     * first display this follows onCreateView, so two balance requests start.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (null == mContext) {
            mContext = getActivity();
        }
        if (null == mContext) {
            mContext = getContext();
        }

        // Computed once and used for both the permissions and phone buttons, keeping them mutually
        // exclusive.
        boolean allPermissionsGranted = GrantPermissionsActivity.getAppMissingMandatoryPermissions(mContext).isEmpty();

        mBtnMissingPermissions.setVisibility(allPermissionsGranted ? View.GONE : View.VISIBLE);
        mBtnPhoneNumberMissing.setVisibility(allPermissionsGranted && Strings.isEmptyOrWhitespace(getPrefs().getPhone1()) && Strings.isEmptyOrWhitespace(getPrefs().getPhone2()) ? View.VISIBLE : View.GONE);
        mBtnEmailNotVerified.setVisibility(getPrefs().isEmailVerified() ? View.GONE : View.VISIBLE);

        // mContext must be set because getBalance creates the REST service from it.
        if (getPrefs().isLoggedIn() && 0 != getPrefs().getUserId()  && null != mContext) {
            getBalance(prefs.getPhone1(), prefs.getPhone2(), prefs.getEmail());
            refreshPhoneNumbers();
        }
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver; it is
        // registered on each resume and unregistered in onPause.
        ContextCompat.registerReceiver(mContext, mSmsBroadcastReceiver, new IntentFilter(SMS_RECEIVED_BROADCAST), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must use the same context as the registration in onResume, which keeps each register
        // matched with one unregister.
        mContext.unregisterReceiver(mSmsBroadcastReceiver);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * The background drawable is swapped together with the enabled flag, so a disabled button also
     * looks disabled.
     */
    private void setButtonWithBackgroundAccentEnabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
        button.setBackgroundResource(enabled ? R.drawable.button_background_accent : R.drawable.button_background_disabled);
    }
}
