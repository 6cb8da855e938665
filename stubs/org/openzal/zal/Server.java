/*
 * Stand-in for the host mail server's ZAL layer: the host's Server.
 */
package org.openzal.zal;

public class Server {
}
