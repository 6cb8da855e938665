/*
 * Stand-in for the host mail server's ZAL layer: the host's DataImport.
 */
package org.openzal.zal;

public class DataImport {
}
