/*
 * Builds the settings screen: it inflates the layout, shows the app version, and wires buttons
 * that open other screens, start an email, rate or share the app, and show terms and privacy
 * links. A remote config boolean, read in onCreateView and again in onResume through
 * toggleProfitOptions, decides whether the FAQ, terms, rate, share and how-it-works views are
 * shown. The connection check sends one asynchronous heartbeat request built from the device and
 * the stored phone numbers. It skips the request when the last success is recent, restyles the
 * button from the reply, and signs the user out on a 403. The host must implement
 * OnFragmentInteractionListener and be a MainActivity.
 */
package net.norrelia.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.net.HttpURLConnection;

import net.norrelia.app.pojo.Handset;
import net.norrelia.app.rest.ErrorUtils;
import net.norrelia.app.rest.dto.HeartbeatRequest;
import net.norrelia.app.rest.dto.HeartbeatResponse;
import net.norrelia.app.utils.AppUtils;
import net.norrelia.app.utils.PrefsUtils;
import net.norrelia.app.utils.TimeHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingsFragment extends Fragment {

    private String TAG = this.getClass().getSimpleName();

    private TextView mEndpoint;
    private TextView mVersion;
    private Button mBtnFaq;
    private Button mBtnHelp;
    private Button mBtnHiw;

    private Button mBtnRateApp;
    private Button mBtnShareApp;
    private TextView termsAndPrivacy;

    private Button mBtnCheckConnection;

    /**
     * Set from the host in onAttach and cleared in onDetach; only onButtonPressed reads it.
     */
    private OnFragmentInteractionListener mListener;

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments bundle is empty, and the fragment reads no arguments.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_settings, container, false);

        mBtnHelp = fragmentView.findViewById(R.id.btnHelp);
        mEndpoint = fragmentView.findViewById(R.id.tvEndpoint);
        mVersion = fragmentView.findViewById(R.id.tvAppVersion);
        mBtnHiw = fragmentView.findViewById(R.id.btnHiw);

        mBtnFaq = fragmentView.findViewById(R.id.btnFaq);
        mBtnCheckConnection = fragmentView.findViewById(R.id.btnCheckConnection);


        mBtnRateApp = fragmentView.findViewById(R.id.btnRateApp);
        mBtnShareApp = fragmentView.findViewById(R.id.btnShareApp);

        termsAndPrivacy = fragmentView.findViewById(R.id.termsPrivacy);

        // Must run after the findViewById calls above, because toggleProfitOptions dereferences
        // five of these fields; with the flag false it hides them all.
        FirebaseRemoteConfig firebase = FirebaseRemoteConfig.getInstance();
        toggleProfitOptions(firebase.getBoolean("profit_enabled"));

        mEndpoint.setVisibility(View.GONE);

        PackageManager manager = fragmentView.getContext().getPackageManager();
        PackageInfo info = null;
        // If the package lookup fails, the exception is only printed and the version view keeps
        // its layout text.
        try {
            info = manager.getPackageInfo(
                    fragmentView.getContext().getPackageName(), 0);
            // With versionName 2.3 and versionCode 23, this reads as the version label followed by
            // 2.3 (23).
            mVersion.setText(getString(R.string.version) + " "+ info.versionName + " (" + info.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mBtnCheckConnection.setOnClickListener(v -> checkConnection(fragmentView));

        mBtnHiw.setOnClickListener(v->{
            startActivity(new Intent(getActivity(), IntroActivity.class));
        });



        // ACTION_VIEW on a mailto URI with subject and body query parameters lets an email app
        // prefill the message. Any exception, such as no app to handle it, falls back to a toast
        // that shows the address.
        mBtnHelp.setOnClickListener(v -> {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("mailto:"+"help@contact.example"+"?subject="+"Need help"+"&body="+"Enter your questions here"));
                startActivity(intent);
            }
            catch(Exception e)
            {
                Toast.makeText(fragmentView.getContext(), "Contact us : "+"help@contact.example", Toast.LENGTH_LONG).show();
            }

        });

        mBtnFaq.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), FaqActivity.class));
        });

        // Hides the rate button right after toggleProfitOptions may have shown it. onResume calls
        // toggleProfitOptions again, so with the flag true the button becomes visible once the
        // fragment resumes.
        mBtnRateApp.setVisibility(View.GONE);
        mBtnRateApp.setOnClickListener(v -> {
            Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the store activity out of the history stack once the user leaves
            // it. NEW_DOCUMENT with MULTIPLE_TASK opens it as a separate task on each tap.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // When no app handles the market scheme, the same package id is opened as an http
            // store page instead.
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
            }

        });

        // Any app that accepts ACTION_SEND with text/plain can receive the share text.
        mBtnShareApp.setOnClickListener(v -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text_web));
            sendIntent.setType("text/plain");
            startActivity(sendIntent);


        });


        // Builds two anchor tags from string resources, joined by an ampersand; the href values
        // are inserted as they stand.
        String tocPrivacyHyperLink="<a href="+getString(R.string.link_terms)+">"+getString(R.string.action_terms)+"</a>"
        + " & " +
                "<a href="+getString(R.string.link_privacy)+">"+getString(R.string.action_policy)+"</a>";

        Spanned linktext=null;
        // fromHtml with a mode flag exists only from API 24. Older releases use the
        // single-argument form, which parses in the same legacy way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            linktext = Html.fromHtml(tocPrivacyHyperLink,Html.FROM_HTML_MODE_LEGACY);
        } else {
             linktext = Html.fromHtml(tocPrivacyHyperLink);
        }

        termsAndPrivacy.setText(linktext);
        // Without LinkMovementMethod the spans look like links, but tapping them does nothing.
        termsAndPrivacy.setMovementMethod(LinkMovementMethod.getInstance());



        // The check button appears only for a user who is not logged out and has a nonzero stored
        // id.
        if (!getPrefs().isLoggedOut() && getPrefs().getUserId() != 0L) {
            mBtnCheckConnection.setVisibility(View.VISIBLE);
        } else {
            mBtnCheckConnection.setVisibility(View.GONE);
        }

        return fragmentView;
    }

    /**
     * Applies one visibility to all five optional views: VISIBLE when enabled, otherwise GONE, so
     * hidden views take no layout space.
     */
    private void toggleProfitOptions(boolean enabled) {
        mBtnFaq.setVisibility(enabled ? View.VISIBLE : View.GONE);
        termsAndPrivacy.setVisibility(enabled ? View.VISIBLE : View.GONE);
        mBtnRateApp.setVisibility(enabled ? View.VISIBLE : View.GONE);
        mBtnShareApp.setVisibility(enabled ? View.VISIBLE : View.GONE);
        mBtnHiw.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Casts the host activity, so this throws ClassCastException if the host is not a
     * MainActivity.
     */
    public PrefsUtils getPrefs() {
        return ((MainActivity) getActivity()).getPrefs();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    /**
     * Sends at most one heartbeat per tap and reports the outcome through toasts and through the
     * button's icon and colours.
     */
    private void checkConnection(View fragmentView) {


        PrefsUtils prefs = new PrefsUtils(getContext());
        // If an earlier success stored a heartbeat time that TimeHelper still considers within its
        // period, the tap shows a notice and sends nothing.
        if (TimeHelper.withinPeriod(prefs.getLastHeartbeatDatetime(), System.currentTimeMillis())) {
            Toast.makeText(fragmentView.getContext(), getString(R.string.foreground_service_notif_desc), Toast.LENGTH_LONG).show();
            return;
        }

        String connectedNetwork = null;
        // Wi-Fi is tested first, so a device on both networks reports Wi-Fi. With neither
        // connected, the type stays null.
        if (AppUtils.isWifiNetworkConnected(getContext())) {
            connectedNetwork = "networkConnectionWifi";
        } else if (AppUtils.is3gNetworkConnected(getContext())) {
            connectedNetwork = "networkConnectionMobileData";
        }

        Handset handset = new Handset().getInstance(getContext());

        HeartbeatRequest httpHeartbeatRequest = new HeartbeatRequest(handset);
        httpHeartbeatRequest.setConnectedNetworkType(connectedNetwork);
        httpHeartbeatRequest.setSim1_MSISDN(prefs.getPhone1());
        httpHeartbeatRequest.setSim2_MSISDN(prefs.getPhone2());


        if (prefs.isLoggedOut() && prefs.getUserId() == 0L) {
            Toast.makeText(fragmentView.getContext(), "Missing phone numbers ! ", Toast.LENGTH_LONG).show();
        }


        // The request is enqueued, so the callbacks run later, possibly after the fragment has
        // left its activity.
        Call<HeartbeatResponse> call = BaseActivity.getRestApiServices(getContext()).sendHeartbeat(httpHeartbeatRequest);
        call.enqueue(new Callback<HeartbeatResponse>() {
            @Override
            public void onResponse(Call<HeartbeatResponse> call, Response<HeartbeatResponse> response) {
                // getString and getResources throw when the fragment is no longer attached, so a
                // reply that arrives after detaching is dropped.
                if (getActivity() == null || !SettingsFragment.this.isAdded() || getContext() == null) {
                    return;
                }


                if (response.isSuccessful()) {
                    // Recording the success time here is what makes later taps within the period
                    // stop before sending.
                    prefs.setLastHeartbeatDatetime(System.currentTimeMillis());
                    mBtnCheckConnection.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_bordered_primary));
                    mBtnCheckConnection.setTextColor(getResources().getColor(R.color.colorPrimary));

                    Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_cloud_done_black_24dp);
                    // SRC_IN keeps the icon's shape and replaces its colour with the primary
                    // colour.
                    icon.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN));
                    mBtnCheckConnection.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);

                    Toast.makeText(fragmentView.getContext(), getString(R.string.info_it_works), Toast.LENGTH_LONG).show();


                } else  {

                    // A 403 signs the user out and closes the task's activities, so no further
                    // toasts or styling follow.
                    if(!validAppUserStatus(response.code())){
                        return;
                    }

                    // A 409 shows a conflict toast, with the server message parsed from the error
                    // body when one exists. The generic failure toast still follows.
                    if (response.code() == HttpURLConnection.HTTP_CONFLICT) {
                        Toast.makeText(fragmentView.getContext(), "  Phone number conflict " + (response.errorBody() != null ? ErrorUtils.parseError(response, getContext()).message() : ""), Toast.LENGTH_LONG).show();
                    }

                    Toast.makeText(fragmentView.getContext(), getString(R.string.error_failed), Toast.LENGTH_LONG).show();

                    Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_cloud_off_black_24dp);
                    icon.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorReddish), PorterDuff.Mode.SRC_IN));
                    mBtnCheckConnection.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                }

            }


            @Override
            public void onFailure(Call<HeartbeatResponse> call, Throwable t) {
                Toast.makeText(fragmentView.getContext(), "  Failed ", Toast.LENGTH_LONG).show();
                // The toast above is shown before this check. The icon update below needs an
                // attached fragment for getResources.
                if (getActivity() == null || !SettingsFragment.this.isAdded() || getContext() == null) {
                    return;
                }
                Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_cloud_off_black_24dp);
                icon.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorReddish), PorterDuff.Mode.SRC_IN));
                mBtnCheckConnection.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            }
        });

    }


    /**
     * Returns false only for 403, after signing out and calling finishAffinity. Every other code
     * returns true and lets the caller continue.
     */
    private boolean validAppUserStatus(int httpStatusResponse) {
    if (HttpURLConnection.HTTP_FORBIDDEN == httpStatusResponse) {
        AppUtils.signOut(getActivity());
        getActivity().finishAffinity();
        return false;
    }
    return true;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Fails fast with a RuntimeException when the host context does not implement the listener
     * interface.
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
     * Re-reads the remote flag on each resume, so the optional views follow its current value and
     * not only the value seen when the view was created.
     */
    @Override
    public void onResume() {
        super.onResume();
        FirebaseRemoteConfig firebase = FirebaseRemoteConfig.getInstance();
        toggleProfitOptions(firebase.getBoolean("profit_enabled"));
    }
}
