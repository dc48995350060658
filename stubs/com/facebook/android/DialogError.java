// Stand-in for Facebook's dialog error.
package com.facebook.android;

public class DialogError extends Throwable {
}
