/*
 * Stand-in for the host mail server's ZAL layer: the host's ACLAccessManager.
 */
package org.openzal.zal;

public class ACLAccessManager {
}
