/*
 * Shows the signed-in user's account screen: email, numeric user id, and up to two stored phone
 * numbers with their SIM readiness. It also has buttons for sign-out, account deletion, history
 * screens and call-to-action pages. All account data is read through getPrefs, which borrows the
 * PrefsUtils of the host MainActivity, so the fragment works only while attached to that activity.
 * onCreate and onResume each check the login state and start another activity when the check
 * fails. Views and click handlers are bound in onCreateView, which must run before
 * refreshPhoneNumbersInSlots touches those views from onResume.
 */
package net.norrelia.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.util.Strings;

import net.norrelia.app.pojo.Handset;
import net.norrelia.app.utils.AppUtils;
import net.norrelia.app.utils.CountryUtils;
import net.norrelia.app.utils.LogConstants;
import net.norrelia.app.utils.PrefsUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AccountFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class AccountFragment extends Fragment {

    private Button mBtnSignOut;

    private Button mBtnRewards;
    private Button mBtnPaymentMethod;
    private Button mBtnPayments;
    private Button mBtnDelete;
    private Button mMyNumbers;
    private boolean isDefaultSmsApp = false;

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private static final String TAG = AccountFragment.class.getSimpleName();

    private TextView mEmail;
    private TextView mUserId;
    private TextView mPhone1;
    private TextView mPhone2;
    private TextView mLabelPhone1;
    private TextView mLabelPhone2;
    private View mDivider1, mDivider2;

    /**
     * Host activity captured in onAttach and cleared in onDetach; onButtonPressed checks it for
     * null because it is unset outside that window.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Source of SIM readiness for both slots; created in onCreateView and read by
     * refreshPhoneNumbersInSlots on every resume.
     */
    Handset handset;

    public AccountFragment() {
        // Required empty public constructor
    }

    public static AccountFragment newInstance(String param1, String param2) {
        AccountFragment fragment = new AccountFragment();
        return fragment;
    }

    public static AccountFragment newInstance() {
        AccountFragment fragment = new AccountFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes only when the user is not flagged as logged out and has a nonzero user id;
        // otherwise LoginActivity is started, while this fragment is still created.
        if (!getPrefs().isLoggedOut() && getPrefs().getUserId() != 0) {
            return;
        }
        startActivity(new Intent(getActivity(), LoginActivity.class));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_account, container, false);

        mBtnSignOut = v.findViewById(R.id.btn_sign_out);

        mEmail = v.findViewById(R.id.tvEmail);
        mUserId = v.findViewById(R.id.tvUserId);
        mPhone1 = v.findViewById(R.id.tvPhoneNumber);
        mPhone2 = v.findViewById(R.id.tvPhoneNumber2);
        mLabelPhone2 = v.findViewById(R.id.tvPhone2Label);
        mLabelPhone1 = v.findViewById(R.id.tvPhone1Label);

        mBtnPaymentMethod =  v.findViewById(R.id.btnPaymentMethod);

        mBtnRewards =  v.findViewById(R.id.btnHistory);
        mBtnPayments = v.findViewById(R.id.btnPayoutHistory);

        mMyNumbers = v.findViewById(R.id.btnMyNumbers);

        mDivider1 = v.findViewById(R.id.divider1);
        mDivider2 = v.findViewById(R.id.divider2);

        mBtnDelete = v.findViewById(R.id.btn_delete);

        handset = new Handset().getInstance(getContext());

        // Sign-out asks for confirmation first; only the positive button calls signOut, and the
        // negative button has no listener, so it just dismisses the dialog.
        mBtnSignOut.setOnClickListener(v1 -> {
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.title_dialog_sign_out))
                    .setIcon(R.drawable.ic_exit_to_app_black_24dp)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        signOut(getContext());
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();

        });

        // The confirmed delete path goes to deleteAccount, which opens the call-to-action screen
        // through AppUtils, the same target as the payment method and my numbers buttons.
        mBtnDelete.setOnClickListener(v1 -> {
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.title_dialog_account_delete))
                    .setMessage(getString(R.string.warning_account_delete))
                    .setIcon(R.drawable.ic_delete_black_24dp)
                    .setPositiveButton(R.string.action_delete_anyway, (dialog, which) -> {
                        deleteAccount();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();

        });

        mBtnPaymentMethod.setOnClickListener(v1 -> {
            AppUtils.showCallForActionActivity(getActivity());
        });

        mBtnRewards.setOnClickListener(v1 -> {
            startActivity(new Intent(getActivity(), TransactionHistoryActivity.class));
        });

        mBtnPayments.setOnClickListener(v1 -> {
            startActivity(new Intent(getActivity(), PayoutHistoryActivity.class));
        });

        mMyNumbers.setOnClickListener(v1 -> {
            AppUtils.showCallForActionActivity(getActivity());
        });

        return v;
    }

    private void signOut(Context context){
        AppUtils.signOut(context);
        // getActivity returns null once the fragment is detached, so finishAffinity runs only
        // while a host exists; it closes the host and the activities below it in the task that
        // share its affinity.
        if (getActivity() != null){
            getActivity().finishAffinity();//Close all the activities
        }
    }

    private void deleteAccount() {
        AppUtils.showCallForActionActivity(getContext());
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener; attaching to any other context
        // fails at once with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    private void refreshPhoneNumbersInSlots() {
        mEmail.setText(getPrefs().getEmail());
        // Concatenating with an empty string turns the numeric id into its decimal text, e.g. 42
        // becomes "42".
        mUserId.setText("" + getPrefs().getUserId());

        // A slot is shown only when its stored number has a non-whitespace character; otherwise
        // the number, its label and its divider are hidden together, so no empty row or stray
        // divider remains.
        if (!Strings.isEmptyOrWhitespace(getPrefs().getPhone1())) {
            String properNrPhone1 = CountryUtils.formatPhoneNumberInternational(getPrefs().getPhone1());
            // The text is the international form of the number, or empty when formatting returns
            // null, followed by a space and the not-ready message when SIM 1 is not ready. For
            // example, a ready SIM shows just the formatted number in dark grey, and a not-ready
            // one adds the message in reddish color.
            mPhone1.setText((properNrPhone1 == null? "" : properNrPhone1) + (handset.isSim1Ready() ? "" : " " + getString(R.string.error_sim_not_ready)));
            mPhone1.setTextColor(getResources().getColor(handset.isSim1Ready() ? R.color.colorGreyDark : R.color.colorReddish));
            mLabelPhone1.setVisibility(View.VISIBLE);
            mPhone1.setVisibility(View.VISIBLE);
            mDivider1.setVisibility(View.VISIBLE);
        } else {
            mPhone1.setVisibility(View.GONE);
            mLabelPhone1.setVisibility(View.GONE);
            mDivider1.setVisibility(View.GONE);
        }
        Log.d(LogConstants.PREFS_PHONE_1, TAG + "_refreshPhoneNumbersInSlots" + "_PREFS PHONE 1 = " + getPrefs().getPhone1());

        // Same rules as slot 1, applied to the second stored number and SIM 2 readiness.
        if (!Strings.isEmptyOrWhitespace(getPrefs().getPhone2())) {
            String properNrPhone2 = CountryUtils.formatPhoneNumberInternational(getPrefs().getPhone2());
            mPhone2.setText((properNrPhone2 == null? "" : properNrPhone2) +
                    (handset.isSim2Ready()? "" : " " + getString(R.string.error_sim_not_ready)));
            mPhone2.setTextColor(getResources().getColor(handset.isSim2Ready() ? R.color.colorGreyDark : R.color.colorReddish));
            mLabelPhone2.setVisibility(View.VISIBLE);
            mPhone2.setVisibility(View.VISIBLE);
            mDivider2.setVisibility(View.VISIBLE);
        } else {
            mPhone2.setVisibility(View.GONE);
            mLabelPhone2.setVisibility(View.GONE);
            mDivider2.setVisibility(View.GONE);
        }

        Log.d(LogConstants.PREFS_PHONE_2, TAG + "_refreshPhoneNumbersInSlots" + "_PREFS PHONE 2 = " + getPrefs().getPhone2());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public PrefsUtils getPrefs(){
        // Casts the host to MainActivity, so a different host throws ClassCastException, and a
        // detached fragment fails with NullPointerException because getActivity is null.
        return ((MainActivity) getActivity()).getPrefs();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the labels each time the fragment returns to the foreground, picking up changed
        // numbers or SIM state, but only for a logged-in user with a nonzero id; otherwise
        // MainActivity is started.
        if (getPrefs().isLoggedIn() && getPrefs().getUserId() != 0) {
            refreshPhoneNumbersInSlots();
        }
        else{
            startActivity(new Intent(getActivity(), MainActivity.class));
        }
    }
}
