/*
 * Stand-in for the host mail server's ZAL layer: the host's MimeTypes.
 */
package org.openzal.zal.http;

public class MimeTypes {
}
