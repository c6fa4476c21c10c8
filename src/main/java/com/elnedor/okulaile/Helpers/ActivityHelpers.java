/*
 * Starts another activity for a result and passes a bundle as its extras; the result comes back to
 * the caller's onActivityResult under the given request code.
 */
package com.elnedor.okulaile.Helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityHelpers {
    public static void OpenActivityForResult(Activity activity, Class<?> activityClass, int requestCode, Bundle extras) {
        activity.startActivityForResult(new Intent(activity, activityClass).putExtras(extras), requestCode);
    }
}
