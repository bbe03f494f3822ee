/*
 * Checked exception the clients throw when a request fails or the server refuses it, carrying
 * either a message or the IO or JSON cause.
 */
package com.evmefen.etarab.net;

public class UnsuccessfulRequestException extends Exception {
    public UnsuccessfulRequestException() {
    }

    public UnsuccessfulRequestException(String detailMessage) {
        super(detailMessage);
    }

    public UnsuccessfulRequestException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public UnsuccessfulRequestException(Throwable throwable) {
        super(throwable);
    }
}
