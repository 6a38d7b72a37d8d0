package net.norrelia.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.Map;

import net.norrelia.app.pojo.Handset;
import net.norrelia.app.receiver.SimCardChangeReceiver;
import net.norrelia.app.rest.dto.HeartbeatRequest;
import net.norrelia.app.rest.dto.PhoneNumRegisterRequest;
import net.norrelia.app.utils.AppUtils;
import net.norrelia.app.utils.CountryUtils;
import net.norrelia.app.worker.HeartbeatWorker;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneNumRegistrationActivity extends BaseActivity {

    private Button btnVerifySim1, btnVerifySim2, btnDone;
    private Button btnDeleteSim1, btnDeleteSim2;
    private ImageView sim1Image, sim2Image;
    private TextView sim1Label, sim2Label;
    private String TAG = getClass().getSimpleName();
    private Handset handset;
    private LinearLayout sim2PhoneContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_num_registration);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        sim1Image = findViewById(R.id.sim1Image);
        sim1Label = findViewById(R.id.sim1Label);
        btnVerifySim1 = findViewById(R.id.btnVerifySim1);
        btnDeleteSim1 = findViewById(R.id.btnDeletePhone1);

        sim2PhoneContent = findViewById(R.id.sim2FormHolder);
        sim2Image = findViewById(R.id.sim2Image);
        sim2Label = findViewById(R.id.sim2Label);
        btnVerifySim2 = findViewById(R.id.btnVerifySim2);
        btnDeleteSim2 = findViewById(R.id.btnDeletePhone2);

        btnDone = findViewById(R.id.btnDone);
        btnDone.setOnClickListener((view) -> {
            HeartbeatWorker.sendHeartbeatManually(this);
            finish();
        });

        registerReceiver(simChangeBroadcastReceiver, new IntentFilter("android.intent.action.SIM_STATE_CHANGED"));
    }

    private void initSimSlotsForms() {
        initSim1Form(PhoneNumRegistrationActivity.this);
        if (!handset.isDualSIM()) {
            sim2PhoneContent.setVisibility(View.GONE);
        } else {
            initSim2Form(PhoneNumRegistrationActivity.this);
        }
    }

    private void initSim1Form(Context context) {
        if (!handset.isSim1Ready()) {
            //SIM card slot not used
            sim1Label.setText(handset.isDualSIM() ? R.string.sim_slot_1_empty : R.string.sim_slot_empty);
            sim1Image.setImageResource(R.drawable.ic_no_sim_black_24dp);
            sim1Image.setColorFilter(ContextCompat.getColor(context, R.color.colorGrey), PorterDuff.Mode.SRC_IN);
            btnVerifySim1.setVisibility(View.GONE);
            btnDeleteSim1.setVisibility(View.GONE);
        } else {
            //SIM card slot in use
            String isRoaming = handset.calculateIsRoaming(1, context) ? " (roaming)" : "";
            if (getPrefs().getPhone1() != null) {
                sim1Label.setText(Html.fromHtml(getString(R.string.label_sim_card_1) + "<br/>" + handset.getSim1_MNC() + isRoaming + "<br/>" + "<b>" + CountryUtils.formatPhoneNumberInternational(getPrefs().getPhone1()) + "</b><br/>" + "VERIFIED"));
            } else {
                sim1Label.setText(getString(R.string.label_sim_card_1) + "\n" + handset.getSim1_MNC() + isRoaming + "\nNOT VERIFIED");
            }

            sim1Label.setTextColor(ContextCompat.getColor(PhoneNumRegistrationActivity.this, R.color.colorGreyDark));
            sim1Image.setImageResource(R.drawable.ic_sim_card_black_24dp);
            if (getPrefs().getPhone1() != null) {
                sim1Image.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            }
            btnVerifySim1.setVisibility(getPrefs().getPhone1() == null ? View.VISIBLE : View.GONE);
            btnVerifySim1.setText(R.string.sim_card_number_verify);
            btnDeleteSim1.setVisibility(getPrefs().getPhone1() == null ? View.GONE : View.VISIBLE);
        }
        //Set the buttons
        btnVerifySim1.setOnClickListener((view) -> {
            Intent intent = new Intent(PhoneNumRegistrationActivity.this, PhoneNumVerificationActivity.class);
            intent.putExtra("PHONE_VERIFY_SIM_SLOT_NUM", 1);
            startActivity(intent);
        });
        btnDeleteSim1.setOnClickListener((view) -> {
            Long count = getPrefs().getPhoneNumberVerifyCountByImsi(handset.getSim1_IMSI());
            boolean isLastOne = (count != null && (PhoneNumVerificationActivity.MAX_PHONE_VERIFY_ATTEMPTS_BY_IMSI - count <= 0));
            if (isLastOne) {
                new AlertDialog.Builder(context)
                        .setTitle(getString(R.string.warning))
                        .setMessage(getString(R.string.sim_card_number_remove_last_verify_warning))
                        .setIcon(R.drawable.ic_warning_black_24dp)
                        .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                            showAlertDialogDeleteSim1(context);
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            } else {
                showAlertDialogDeleteSim1(context);
            }
        });
    }

    private void showAlertDialogDeleteSim1(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Confirm delete phone number")
                .setIcon(R.drawable.ic_delete_black_24dp)
                .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                    String phoneToDelete = getPrefs().getPhone1();
                    getPrefs().setPhone1(null);
                    Map<String, String> numbersMap = getPrefs().getDeviceNumbersMap();
                    numbersMap.remove(new Handset().getInstance(context).getSim1_IMSI());
                    getPrefs().setDeviceNumbersMap(numbersMap);
                    removePhoneNumber(phoneToDelete, 1);
                    HeartbeatWorker.sendHeartbeatManually(context);
                    initSimSlotsForms();
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void initSim2Form(Context context) {
        if (!handset.isSim2Ready()) {
            //SIM card slot not used
            sim2Label.setText(R.string.sim_slot_2_empty);
            sim2Image.setImageResource(R.drawable.ic_no_sim_black_24dp);
            sim2Image.setColorFilter(ContextCompat.getColor(context, R.color.colorGrey), PorterDuff.Mode.SRC_IN);
            btnVerifySim2.setVisibility(View.GONE);
            btnDeleteSim2.setVisibility(View.GONE);
        } else {
            //SIM card slot in use
            String isRoaming = handset.calculateIsRoaming(2, context) ? " (roaming)" : "";
            if (getPrefs().getPhone2() != null) {
                sim2Label.setText(Html.fromHtml(getString(R.string.label_sim_card_2) + "<br/>" + handset.getSim2_MNC() + isRoaming + "<br/>" + "<b>" + CountryUtils.formatPhoneNumberInternational(getPrefs().getPhone2()) + "</b><br/>" + "VERIFIED"));
            } else {
                sim2Label.setText(getString(R.string.label_sim_card_2) + "\n" + handset.getSim2_MNC() + isRoaming + "\nNOT VERIFIED");
            }

            sim2Label.setTextColor(ContextCompat.getColor(PhoneNumRegistrationActivity.this, R.color.colorGreyDark));
            sim2Image.setImageResource(R.drawable.ic_sim_card_black_24dp);
            if (getPrefs().getPhone2() != null) {
                sim2Image.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            }
            btnVerifySim2.setVisibility(getPrefs().getPhone2() == null ? View.VISIBLE : View.GONE);
            btnVerifySim2.setText(R.string.sim_card_number_verify);
            btnDeleteSim2.setVisibility(getPrefs().getPhone2() == null ? View.GONE : View.VISIBLE);
        }
        //Set the buttons
        btnVerifySim2.setOnClickListener((view) -> {
            Intent intent = new Intent(PhoneNumRegistrationActivity.this, PhoneNumVerificationActivity.class);
            intent.putExtra("PHONE_VERIFY_SIM_SLOT_NUM", 2);
            startActivity(intent);
        });
        btnDeleteSim2.setOnClickListener((view) -> {
            Long count = getPrefs().getPhoneNumberVerifyCountByImsi(handset.getSim2_IMSI());
            boolean isLastOne = (count != null && (PhoneNumVerificationActivity.MAX_PHONE_VERIFY_ATTEMPTS_BY_IMSI - count <= 0));
            if (isLastOne) {
                new AlertDialog.Builder(context)
                        .setTitle(getString(R.string.warning))
                        .setMessage(getString(R.string.sim_card_number_remove_last_verify_warning))
                        .setIcon(R.drawable.ic_warning_black_24dp)
                        .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                            showAlertDialogDeleteSim2(context);
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            } else {
                showAlertDialogDeleteSim2(context);
            }
        });
    }

    private void showAlertDialogDeleteSim2(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Confirm delete phone number")
                .setIcon(R.drawable.ic_delete_black_24dp)
                .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                    String phoneToDelete = getPrefs().getPhone2();
                    getPrefs().setPhone2(null);
                    Map<String, String> numbersMap = getPrefs().getDeviceNumbersMap();
                    numbersMap.remove(new Handset().getInstance(context).getSim2_IMSI());
                    getPrefs().setDeviceNumbersMap(numbersMap);
                    removePhoneNumber(phoneToDelete, 2);
                    HeartbeatWorker.sendHeartbeatManually(context);
                    initSimSlotsForms();
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void removePhoneNumber(String phoneToDelete, int simSlotToRemove) {
        PhoneNumRegisterRequest request = new PhoneNumRegisterRequest(phoneToDelete, getPrefs().getUserId(), (simSlotToRemove == 1) ? handset.getSim1_IMEI() : handset.getSim2_IMEI());
        getRestApiServices(this).phoneRemove(request).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(PhoneNumRegistrationActivity.this, "Successfully deleted", Toast.LENGTH_SHORT).show();
                } else {
                    onFailure(call, new IOException(response.message()));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // The server keeps the number, so it is stored here again and can be deleted anew.
                Map<String, String> numbersMap = getPrefs().getDeviceNumbersMap();
                numbersMap.put((simSlotToRemove == 1) ? handset.getSim1_IMSI() : handset.getSim2_IMSI(), phoneToDelete);
                getPrefs().setDeviceNumbersMap(numbersMap);
                if (simSlotToRemove == 1) getPrefs().setPhone1(phoneToDelete); else getPrefs().setPhone2(phoneToDelete);
                initSimSlotsForms();
                Snackbar.make(findViewById(android.R.id.content), "Remove phone number request error, try again ", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    BroadcastReceiver simChangeBroadcastReceiver = new SimCardChangeReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getExtras().getString("ss");
            if ("LOADED".equals(state) || "ABSENT".equals(state)) {
                handset = new Handset().getInstance(PhoneNumRegistrationActivity.this);
                AppUtils.updateDevicePhoneNumbers(new HeartbeatRequest(handset), PhoneNumRegistrationActivity.this);
                initSimSlotsForms();
                try {
                    HeartbeatWorker.sendHeartbeatManually(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        handset = new Handset().getInstance(PhoneNumRegistrationActivity.this);
        AppUtils.updateDevicePhoneNumbers(new HeartbeatRequest(handset), PhoneNumRegistrationActivity.this);

        initSimSlotsForms();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(simChangeBroadcastReceiver);
    }
}
