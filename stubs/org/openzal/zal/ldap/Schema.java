/*
 * Stand-in for the host mail server's ZAL layer: Schema, a directory server's schema, read through
 * the UnboundID SDK.
 */
package org.openzal.zal.ldap;

public class Schema
{
  private final com.unboundid.ldap.sdk.schema.Schema mSchema;

  Schema(com.unboundid.ldap.sdk.schema.Schema schema)
  {
    mSchema = schema;
  }

  public ZalSearchResultEntry getSchemaEntry()
  {
    return new ZalSearchResultEntry(mSchema.getSchemaEntry());
  }
}
