/*
 * Reads the WebView's stored cookies for the server_url resource, so native HTTP requests can send
 * the same session as the web pages.
 */
package com.elnedor.okulaile.Helpers;

import android.content.Context;
import android.webkit.CookieManager;

import com.elnedor.okulaile.R;

public class CookieHelpers {
    public static String GetOkulAileCookieString(Context context) {
        return CookieManager.getInstance().getCookie(context.getString(R.string.server_url));
    }
}
