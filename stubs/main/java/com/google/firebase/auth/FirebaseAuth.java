/* Stand-in for Firebase (a sign-in service that cannot be had here): only the members the app calls. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

/** Signs in only with the code that PhoneAuthProvider sent for the verification id. */
public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String sent = PhoneAuthProvider.sentCodes.get(credential.verificationId);
        if (sent != null && sent.equals(credential.smsCode)) return Tasks.forResult(new AuthResult() {});
        return Tasks.forException(new FirebaseException("The verification code is invalid."));
    }
}
