/*
 * Marker type for accounts read from a store; it adds no methods.
 */
package com.jalretia.modules.backup.v2;

public interface BackupAccount extends BackupObject
{
}
