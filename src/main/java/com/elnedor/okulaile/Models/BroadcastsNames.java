/*
 * Defines the action string Upload once, for use in broadcast intents.
 */
package com.elnedor.okulaile.Models;

public class BroadcastsNames {
    public static final String Upload = "com.elnedor.okulaile.UPLOAD";
}
