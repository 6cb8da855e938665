package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;
import com.jalretia.utils.DeepCopy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One dated state of an item. The container holds the item's data with its "start_date" (and
 * "end_date" once a newer state exists); the blob revisions are kept beside it and are written
 * under "revisions" (see toContainer).
 */
public class MetadataStateImpl implements MetadataState
{
  public static final String REVISIONS = "revisions";

  private final Container       mContainer;
  private final List<Container> mRevisions;

  /**
   * A "revisions" list inside the given container is moved out of it into the revisions.
   */
  public MetadataStateImpl(Container container)
  {
    mContainer = container;
    mRevisions = new ArrayList<>();
    if (container.has(REVISIONS))
    {
      for (Container revision : container.getListContainer(REVISIONS))
      {
        mRevisions.add(revision);
      }
      container.remove(REVISIONS);
    }
  }

  private MetadataStateImpl(Container container, Collection<Container> revisions)
  {
    mContainer = container;
    mRevisions = new ArrayList<>(revisions);
  }

  @Override
  public long getStart()
  {
    return mContainer.optLong(START_DATE, 0L);
  }

  @Override
  public long getEnd()
  {
    return mContainer.optLong(END_DATE, Long.MAX_VALUE);
  }

  @Override
  public Container getContainer()
  {
    return mContainer;
  }

  /**
   * The container with the revisions under "revisions", as it is stored.
   */
  public Container toContainer()
  {
    Container container = DeepCopy.cloneContainer(mContainer);
    if (!mRevisions.isEmpty())
    {
      container.putListContainer(REVISIONS, mRevisions);
    }
    return container;
  }

  @Override
  public boolean isDeleted()
  {
    return mContainer.optBoolean(IS_DELETED, false);
  }

  @Override
  public void removeEndDate()
  {
    mContainer.remove(END_DATE);
  }

  @Override
  public MetadataState replaceDigest(BackupItemId fileId, String digest)
  {
    mContainer.putString("digest", digest);
    return this;
  }

  @Override
  public MetadataState removeDigest(BackupItemId fileId, String digest)
  {
    MetadataStateImpl state = this;
    // Without a digest given, the state's own one is the missing content to drop.
    if (digest == null || digest.equals(state.mContainer.optString("digest", null)))
    {
      state.mContainer.remove("digest");
    }
    List<Container> revisions = new ArrayList<>();
    for (Container revision : state.mRevisions)
    {
      if (digest == null || !digest.equals(revision.optString("digest", null)))
      {
        revisions.add(revision);
      }
    }
    state.setRevisions(revisions);
    return state;
  }

  @Override
  public void addRevision(Container revision)
  {
    mRevisions.add(revision);
  }

  @Override
  public void setRevisions(Collection<Container> revisions)
  {
    mRevisions.clear();
    mRevisions.addAll(revisions);
  }

  @Override
  public Collection<Container> getRevisions()
  {
    return mRevisions;
  }

  /**
   * Equal data, ignoring dates and the fields that change without a change of content.
   */
  @Override
  public boolean contentEquals(MetadataState other)
  {
    if (BackupDriveItemId.TYPE.equals(mContainer.optString("type", "")))
    {
      // a drive state keeps its node as a container, not as encoded item metadata
      return mContainer.get("metadata").equals(other.getContainer().get("metadata"))
        && mRevisions.equals(new ArrayList<>(other.getRevisions()));
    }
    return ZEUtils.getStrippedMetadataForComparison(this).equals(ZEUtils.getStrippedMetadataForComparison(other));
  }

  @Override
  public MetadataState update(Container newContainer)
  {
    Map<String, Object> merged = new HashMap<>();
    for (Map.Entry<String, Object> entry : DeepCopy.cloneContainer(mContainer))
    {
      merged.put(entry.getKey(), entry.getValue());
    }
    for (Map.Entry<String, Object> entry : DeepCopy.cloneContainer(newContainer))
    {
      merged.put(entry.getKey(), entry.getValue());
    }
    return new MetadataStateImpl(ZEUtils.buildContainer(merged), clone().mRevisions);
  }

  @Override
  public MetadataStateImpl clone()
  {
    List<Container> revisions = new ArrayList<>(mRevisions.size());
    for (Container revision : mRevisions)
    {
      revisions.add(DeepCopy.cloneContainer(revision));
    }
    return new MetadataStateImpl(DeepCopy.cloneContainer(mContainer), revisions);
  }

  @Override
  public int compareTo(MetadataState other)
  {
    return Long.compare(getStart(), other.getStart());
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    MetadataStateImpl that = (MetadataStateImpl) o;
    return Objects.equals(mContainer, that.mContainer) && Objects.equals(mRevisions, that.mRevisions);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mContainer, mRevisions);
  }

  @Override
  public String toString()
  {
    return toContainer().toJsonString();
  }
}
