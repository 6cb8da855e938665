/*
 * Builds a ZimletCacheManager for a given zimlets directory and set of zimlet names.
 */
package com.jalretia.modules.chat.v3.services;

import com.google.inject.assistedinject.Assisted;

import java.util.Set;

public interface ZimletCacheManagerFactory
{
  ZimletCacheManager create(
    @Assisted String path,
    @Assisted Set<String> fileToMonitor
  );
}
