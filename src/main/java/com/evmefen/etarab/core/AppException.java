/*
 * Pairs an Android string resource id, used as the error code, with an optional user-facing
 * message kept apart from the exception's own message. Callers match getErrorCode() against the
 * constants below. PLAYLIST_DELETE_ERROR and UNKNOWN_ERROR hold the same resource, so comparing
 * codes cannot tell them apart.
 */
package com.evmefen.etarab.core;

import com.evmefen.etarab.R;

public class AppException extends Exception {
	public static final int NO_INTERNET_CONNECTION = R.string.msg_no_internet;
	public static final int HOST_UNAVAILABLE = R.string.error_host_unavailable;
	public static final int DOWNLOAD_ERROR = R.string.error_downloading;
	public static final int ALREADY_CACHED = R.string.error_44;
	public static final int PLAYLIST_DELETE_ERROR =  R.string.unknownError;
	public static final int UNKNOWN_ERROR = R.string.unknownError;
	public static final int CACHING_ERROR = R.string.error_caching;
	public static final int NETWORK_ERROR = R.string.error_network;
	public static final int SSL_ERROR = R.string.error_ssl;
	public static final int NO_ENOUGH_SPACE = R.string.msg_no_enough_space;
	
	 private String msg; // user friendly error message
	 private int errorCode;
	
	 /**
	  * Leaves msg null, so getErrorMessage() returns null for exceptions built this way.
	  */
	 public AppException(int errorCode) {
		 this.errorCode = errorCode;
	 }

    public AppException(int errorCode, String message) {
        super(message);
        msg = message;
        this.errorCode = errorCode;
    }
    
    /**
     * The exception's own message is empty, and msg comes from the cause. A null throwable throws
     * NullPointerException when its message is read.
     */
    public AppException(int errorCode, Throwable throwable) {
        super("", throwable);
        msg = throwable.getMessage();
        this.errorCode = errorCode;
    }

    public AppException(int errorCode, String message, Throwable throwable) {
        super(message, throwable);
        msg = message;
        this.errorCode = errorCode;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    public final String getErrorMessage() {
        return msg;
    }
}
