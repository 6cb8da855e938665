package com.jalretia.modules.backup.v2;

/**
 * Whether the storage module may be used, handed to the purge; the purge does not ask it, so it
 * holds nothing.
 */
public class PowerstoreEnablement
{
}
