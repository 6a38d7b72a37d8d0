/*
 * Builds a three-button reminder dialog: one button opens phone-number registration, one stores a
 * preference so the reminder stops appearing, and one only closes it.
 */
package net.norrelia.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import net.norrelia.app.utils.PrefsUtils;

/**
 * Reminds a user of a dual-SIM phone to verify the number of the second SIM.
 */
public class AddPhoneReminderDialogFrag extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Created once per dialog and captured by the neutral button's listener, which writes the
        // flag only when that button is tapped.
        PrefsUtils prefs = new PrefsUtils(requireContext());
        // AlertDialog buttons dismiss the dialog after their listener runs, so the null negative
        // listener simply closes it.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.add_phone_reminder_title)
                .setMessage(R.string.add_phone_reminder_desc)
                .setIcon(R.drawable.ic_sim_card_black_24dp)
                .setPositiveButton(R.string.add_phone, (dialog, which) ->
                        startActivity(new Intent(getActivity(), PhoneNumRegistrationActivity.class)))
                .setNeutralButton(R.string.do_not_show_again, (dialog, which) ->
                        prefs.setDoNotShowAgainAddPhoneReminder(true))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
