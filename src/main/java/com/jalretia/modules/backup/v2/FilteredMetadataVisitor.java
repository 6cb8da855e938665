package com.jalretia.modules.backup.v2;

import org.openzal.zal.lib.Filter;

/**
 * Hands to the wrapped visitor only the metadata the filter keeps (filterOut false).
 */
public class FilteredMetadataVisitor implements MetadataVisitor
{
  private final Filter<Metadata> mFilter;
  private final MetadataVisitor  mVisitor;

  public FilteredMetadataVisitor(Filter<Metadata> filter, MetadataVisitor visitor)
  {
    mFilter = filter;
    mVisitor = visitor;
  }

  @Override
  public void visit(Metadata metadata, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
  {
    if (!mFilter.filterOut(metadata))
    {
      mVisitor.visit(metadata, contentAccessorFactory, readInfo);
    }
  }
}
