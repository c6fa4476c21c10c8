/*
 * Integer status codes for UpdateProgressView; only Active keeps the progress bar visible.
 */
package com.elnedor.okulaile.Models;

public class UploadProgressBarStatuses {
    public static final int Active = 1;
    public static final int Error = 2;
    public static final int Finish = 3;
}
