package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Optional;

import java.util.Collection;

/**
 * Gives the content accessors of one state of the visited item: empty when it has no content.
 */
public interface ContentAccessorFactory
{
  Optional<Collection<ContentAccessor>> get(MetadataState state);
}
