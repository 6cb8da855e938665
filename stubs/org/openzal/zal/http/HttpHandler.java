/*
 * Stand-in for the host mail server's ZAL layer: the host's HttpHandler.
 */
package org.openzal.zal.http;

public interface HttpHandler {
}
