/*
 * Stand-in for the host mail server's ZAL layer: the host's AccountStatus.
 */
package org.openzal.zal;

public class AccountStatus {
}
