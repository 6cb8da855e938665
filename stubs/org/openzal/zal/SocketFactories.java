/*
 * Stand-in for the host mail server's ZAL layer: the host's SocketFactories.
 */
package org.openzal.zal;

public class SocketFactories {
}
