/*
 * Stand-in for the host mail server's ZAL layer: the host's UCService.
 */
package org.openzal.zal;

public class UCService {
}
