/*
 * Contract for starting a data load, with or without a message.
 */
package com.obvafen.client.tool;

public interface LoadingDataInterface {
    void loadData();
    void loadData(final String message);
}
