/*
 * Builds the list of app hashes that the SMS Retriever expects in an incoming message, one for
 * each signing certificate of the installed package; any exception ends the loop, and whatever was
 * collected is returned, possibly an empty list.
 */
package com.synerix.king.Interfaces;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Computes the app's SMS Retriever hashes: for each signing certificate, the first 11 Base64
 * characters of SHA-256 over "packageName certificate".
 */
public class SMS_Key {
    Context context;

    public SMS_Key(Context context) {
        this.context = context;
    }

    public ArrayList<String> getAppSignatures() {
        ArrayList<String> hashes = new ArrayList<>();
        try {
            String packageName = context.getPackageName();
            Signature[] signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update((packageName + " " + signature.toCharsString()).getBytes(StandardCharsets.UTF_8));
                // Nine bytes encode to exactly twelve Base64 characters with no padding, so
                // cutting at eleven always leaves a full-length prefix.
                byte[] hash = Arrays.copyOfRange(digest.digest(), 0, 9);
                hashes.add(Base64.encodeToString(hash, Base64.NO_PADDING | Base64.NO_WRAP).substring(0, 11));
            }
        } catch (Exception ignored) {
        }
        return hashes;
    }
}
