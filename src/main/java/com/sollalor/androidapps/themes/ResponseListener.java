/*
 * Callback contract reporting the status string of picking and of delivering an order item.
 */
package com.sollalor.androidapps.themes;

public interface ResponseListener {
    void pickOrderItem(String status);

    void deliverOrderItem(String status);
}
