package com.jalretia.modules.backup.operations;

/**
 * Handed to the scans for the filter of the items deleted from the mail store; the scans here find
 * those through the store's tombstones instead, so it builds nothing yet.
 */
public class FilterDeletedItemsFactory
{
}
