/* Stand-in for Firebase (a sign-in service that cannot be had here): only the members the app calls. */
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
