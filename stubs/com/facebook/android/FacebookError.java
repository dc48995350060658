// Stand-in for Facebook's sign-in error type, which can't be had here.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
