/* Stand-in for the host mail server's ZAL layer: Task. */
package org.openzal.zal;

public class Task
{
}
