/*
 * Stand-in for the host mail server's ZAL layer: the host's AuthTokenException (host class named by the code).
 */
package com.zimbra.cs.account;

public class AuthTokenException extends Exception {
}
