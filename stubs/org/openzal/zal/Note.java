/* Stand-in for the host mail server's ZAL layer: Note. */
package org.openzal.zal;

public class Note
{
}
