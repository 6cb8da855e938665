/* Stand-in for the host mail server's ZAL layer: RedoLogListener. */
package org.openzal.zal.redolog;

public interface RedoLogListener
{
}
