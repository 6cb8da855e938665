package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Optional;

import java.util.Collection;

/**
 * Factory for objects without content (accounts, folders, items read without their blobs).
 */
public class StubContentAccessorFactory implements ContentAccessorFactory
{
  public static final StubContentAccessorFactory sStubContentAccessorFactory = new StubContentAccessorFactory();

  @Override
  public Optional<Collection<ContentAccessor>> get(MetadataState state)
  {
    return Optional.empty();
  }
}
