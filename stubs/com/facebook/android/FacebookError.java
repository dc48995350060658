// Stand-in for Facebook's error.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
