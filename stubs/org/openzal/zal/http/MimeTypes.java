/*
 * Stand-in for the host mail server's ZAL layer: MimeTypes, the server's table of MIME types,
 * handed to the extension's HTTP handlers.
 */
package org.openzal.zal.http;

public class MimeTypes
{
}
