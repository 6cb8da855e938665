/*
 * Stand-in for the host mail server's ZAL layer: the host's HttpServiceManager.
 */
package org.openzal.zal.http;

public class HttpServiceManager {
}
