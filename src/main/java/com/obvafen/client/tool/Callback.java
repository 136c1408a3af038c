/*
 * Generic single-method interface that receives one result of type T.
 */
package com.obvafen.client.tool;

/**
 * Callback Interface
 */
public interface Callback<T> {

    void onResult(T result);

}
