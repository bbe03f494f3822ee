// Stand-in for the Facebook sign-in and social service: an error of a sign-in or post dialog.
package com.facebook.android;

/**
 * No message or code, unlike the SDK's.
 */
public class DialogError extends Throwable {
}
