// Stand-in for the maker's framework class (not served by any registry): only the members this
// app calls. The hashed build number is the SHA-256 of the device's build number, in hex.
package com.norletor.kappiq.shareusagedata;

import android.content.Context;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class BoardConfiguration {
    private BoardConfiguration() {
    }

    public static String getHashedBuildNumber(Context context) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(Build.DISPLAY).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
