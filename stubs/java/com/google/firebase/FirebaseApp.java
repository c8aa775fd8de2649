/*
 * Stand-in for Firebase's FirebaseApp (Firebase's registration and push need Google's servers,
 * which can't be reached here). Nothing needs setting up for the stand-ins of FirebaseInstanceId
 * and FirebaseMessagingService.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp();
    }
}
