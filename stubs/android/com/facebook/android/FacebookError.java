// Stand-in for the Facebook sign-in and social service: an error the service reports.
package com.facebook.android;

/**
 * Carries no message, error type or code, unlike the Facebook SDK's FacebookError.
 */
public class FacebookError extends RuntimeException {
}
