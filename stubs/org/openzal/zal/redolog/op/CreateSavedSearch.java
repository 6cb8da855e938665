/* Stand-in for the host mail server's ZAL layer: CreateSavedSearch. */
package org.openzal.zal.redolog.op;

public class CreateSavedSearch
{
}
