/*
 * Shows text briefly in an Android Toast; the caller needs a thread with a Looper.
 */
package com.telraren.wave.thinclient.util;

import android.content.Context;
import android.widget.Toast;

public class WtcUtilsPlatform {
    public static void toastShort(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
