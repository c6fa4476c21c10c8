/*
 * A callback pair for asynchronous work: a result on success, or a message on failure.
 */
package com.elnedor.okulaile.Handlers;

public interface DataHandler<T> {
    void onSuccess(T result);

    void onFailure(String message);
}
