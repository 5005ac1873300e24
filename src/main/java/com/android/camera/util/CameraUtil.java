/*
 * Shows a blocking error dialog and builds unique JPEG names from a capture time. The naming keeps
 * the last name and a same-second counter in static fields, and the synchronized method guards
 * them and the shared date format.
 */
package com.android.camera.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraUtil {
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized createJpegName.
     */
    private static final SimpleDateFormat sJpegNameFormat =
            new SimpleDateFormat("'FilterSelfie'_yyyyMMdd_HHmmss", Locale.US);
    private static String sLastJpegName;
    /**
     * Counts the names already issued for sLastJpegName beyond the first.
     */
    private static int sSameSecondCount;

    /**
     * A dialog that cannot be cancelled; its button finishes the activity.
     */
    public static void showErrorAndFinish(final Activity activity, int msgId) {
        // Because the dialog cannot be cancelled, back and outside taps do not dismiss it, so the
        // only way out is the button, which finishes the activity.
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage(msgId)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }

    /**
     * Names taken within the same second get a counter suffix, e.g. "..._120000", then
     * "..._120000_1", so each call gives a new name.
     */
    public static synchronized String createJpegName(long dateTaken) {
        String name = sJpegNameFormat.format(new Date(dateTaken));
        // Only the previous name is compared. A third call in the same second gives "_2", and a
        // call from any other second resets the counter to 0.
        if (name.equals(sLastJpegName)) {
            sSameSecondCount++;
            return name + "_" + sSameSecondCount;
        }
        sLastJpegName = name;
        sSameSecondCount = 0;
        return name;
    }
}
