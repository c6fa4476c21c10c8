/*
 * A checked exception whose message carries a numeric code, e.g. ("Upload failed", 3) gives
 * "Upload failed (3)".
 */
package com.elnedor.okulaile.Exceptions;

public class VideoCompressionRollbackException extends Exception {
    public VideoCompressionRollbackException(String message, int code) {
        super(message + " (" + code + ")");
    }
}
