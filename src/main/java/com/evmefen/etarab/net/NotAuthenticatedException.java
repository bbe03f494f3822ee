package com.evmefen.etarab.net;

/**
 * Thrown when the user is not authenticated on the server.
 *
 */
public class NotAuthenticatedException extends Exception {
}
