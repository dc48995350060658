// Stand-in for Facebook's sign-in dialog error type, which can't be had here.
package com.facebook.android;

public class DialogError extends Throwable {
}
