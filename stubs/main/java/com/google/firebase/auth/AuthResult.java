/* Stand-in for Firebase (a sign-in service that cannot be had here): only the members the app calls. */
package com.google.firebase.auth;

public interface AuthResult {
}
