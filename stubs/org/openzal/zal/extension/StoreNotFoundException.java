/*
 * Stand-in for the host mail server's ZAL layer: the host's StoreNotFoundException.
 */
package org.openzal.zal.extension;

public class StoreNotFoundException {
}
