/*
 * Shows a message as a long toast over the given activity; call it from a thread with a Looper,
 * such as the main thread.
 */
package com.elnedor.okulaile.Helpers;

import android.app.Activity;
import android.widget.Toast;

public class ToastHelpers {
    public static void ShowToast(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
