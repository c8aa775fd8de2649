/*
 * Stand-in for Firebase's InstanceIdResult: the registration token handed to the app.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
