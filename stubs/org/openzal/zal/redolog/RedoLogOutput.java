/* Stand-in for the host mail server's ZAL layer: RedoLogOutput. */
package org.openzal.zal.redolog;

public class RedoLogOutput
{
}
