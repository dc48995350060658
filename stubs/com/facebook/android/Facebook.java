// Stand-in for Facebook's sign-in: it signs in without a dialog and GETs Graph API paths from the
// address in the system property facebook.graph.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    /**
     * Does nothing here, while the real logout clears the stored access token.
     */
    public void logout(Context context) throws IOException {
    }

    /**
     * The context, application id and permissions are ignored, and the listener gets an empty
     * Bundle, with no access token in it.
     */
    public void authorize(Context context, String applicationId, String[] permissions, DialogListener listener) {
        listener.onComplete(new Bundle());
    }

    /**
     * No access token is added to the path here, unlike the real request.
     */
    public String request(String graphPath) throws IOException {
        try (InputStream in = new URL(System.getProperty("facebook.graph", "https://graph.facebook.com") + graphPath).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
