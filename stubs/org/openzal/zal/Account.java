/*
 * Stand-in for the host mail server's ZAL layer: the host's Account.
 */
package org.openzal.zal;

public class Account {
}
