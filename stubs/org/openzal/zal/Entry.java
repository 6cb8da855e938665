/*
 * Stand-in for the host mail server's ZAL layer: the host's Entry.
 */
package org.openzal.zal;

public class Entry {
}
