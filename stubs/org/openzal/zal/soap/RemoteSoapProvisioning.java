/*
 * Stand-in for the host mail server's ZAL layer: the host's RemoteSoapProvisioning.
 */
package org.openzal.zal.soap;

public class RemoteSoapProvisioning {
}
