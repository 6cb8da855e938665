package com.jalretia.modules.backup.v2;

/**
 * What a store knows about one read besides the metadata; the stores here add nothing to it.
 */
public interface ReadInfo
{
}
