/*
 * Builds the notification config for a background upload so that tapping the notification opens
 * the given activity with the given extras.
 */
package com.elnedor.gallery.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.gotev.uploadservice.UploadNotificationConfig;

public class BackgroundUploadHelpers {
    /** An upload notification whose click opens activityClass with the bundle as its extras. */
    public static UploadNotificationConfig BuildNotificationConfig(Context context, Class<?> activityClass, int requestCode, Bundle extras) {
        Intent intent = new Intent(context, activityClass).putExtras(extras);
        // With FLAG_UPDATE_CURRENT, a later call with the same request code and activity replaces
        // the extras of the earlier pending intent.
        return new UploadNotificationConfig().setClickIntent(PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
}
