/*
 * Application subclass that adds no behaviour of its own.
 */
package com.elnedor.okulaile;

import android.app.Application;

public class MainApplication extends Application {
}
