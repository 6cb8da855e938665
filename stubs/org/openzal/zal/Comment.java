/* Stand-in for the host mail server's ZAL layer: Comment. */
package org.openzal.zal;

public class Comment
{
}
