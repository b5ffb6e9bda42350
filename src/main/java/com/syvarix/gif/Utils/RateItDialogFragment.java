/*
 * Decides, from counters kept in the "APP_RATER" SharedPreferences, whether to show a rate-the-app
 * dialog. Each call to show() counts a launch and checks the time since the last prompt, and shows
 * the dialog only after enough launches and days. The dialog buttons open the store page, postpone
 * the prompt or disable it for good, and the first and last also set the DISABLED flag that show()
 * checks.
 */
package com.syvarix.gif.Utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.syvarix.gif.R;

public class RateItDialogFragment extends DialogFragment {

    private static final String PREF_NAME = "APP_RATER";
    private static final String LAST_PROMPT = "LAST_PROMPT";
    private static final String LAUNCHES = "LAUNCHES";
    /**
     * Set to true by the rate button and by the never button; once it is true, show() stops
     * counting launches and never prompts.
     */
    private static final String DISABLED = "DISABLED";

    // the minimum time and launches until displaying the prompt
    private static final int DAYS_UNTIL_PROMPT = 3;
    /**
     * 1000 * 60 * 60 * 24 * 3 = 259,200,000 ms, which still fits in an int.
     */
    private static final int MILLIS_UNTIL_PROMPT = 1000 * 60 * 60 * 24 * DAYS_UNTIL_PROMPT;
    private static final int LAUNCHES_UNTIL_PROMPT = 10;

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Every call counts as one launch, so calling it more than once per launch makes the prompt
     * come early.
     */
    public static void show(Context context, FragmentManager fm) {
        SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // show prompt if the user hasn't disabled it
        boolean showPrompt = false;
        long now = System.currentTimeMillis();
        // A stored 0 means no timestamp has been saved yet.
        long lastPrompt = prefs.getLong(LAST_PROMPT, 0);

        // set the last prompt timestamp now if this is the first launch
        if (lastPrompt == 0) {
            // The first call starts the clock, so no prompt can appear within three days of the
            // first launch.
            lastPrompt = now;
            editor.putLong(LAST_PROMPT, lastPrompt);
        }

        if (!prefs.getBoolean(DISABLED, false)) {
            // increment LAUNCHES count
            showPrompt = prefs.getInt(LAUNCHES, 0) + 1 > LAUNCHES_UNTIL_PROMPT &&
                    now > lastPrompt + MILLIS_UNTIL_PROMPT;
            editor.putInt(LAUNCHES, prefs.getInt(LAUNCHES, 0) + 1);
        }

        // display the prompt
        if (showPrompt) {
            // Resets to count 0 and the current time, so after "remind later" the prompt returns
            // on the 11th following launch, and only once three more days have passed.
            editor.putInt(LAUNCHES, 0).putLong(LAST_PROMPT, System.currentTimeMillis()).commit();
            new RateItDialogFragment().show(fm, null);
        } else {
            // commit writes synchronously, and this also saves the first-launch timestamp set
            // above.
            editor.commit();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle b) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton(R.string.rate_positive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + getActivity().getPackageName())));
                                } catch (ActivityNotFoundException e) {
                                    // No app store: the store's web page, as the Rate us menu opens.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_link))));
                                }
                                // Reached after either link was opened, so the prompt is disabled
                                // as soon as the user picks rate.
                                getSharedPreferences(getActivity()).edit().putBoolean(DISABLED, true).commit();
                                dismiss();
                            }
                        })
                .setNeutralButton(R.string.rate_remind_later,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Only closes the dialog; show() has already reset the counters,
                                // so the normal thresholds apply again.
                                dismiss();
                            }
                        })
                .setNegativeButton(R.string.rate_never,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // disable the dialog so it doesn't popup any more...
                                getSharedPreferences(getActivity()).edit().putBoolean(DISABLED, true).commit();
                                dismiss();
                            }
                        })
                .create();
    }
}
