/*
 * Stores an item id, its list of states, a sequence map and the ids of failed items, and answers
 * date queries by handing the states list to the given DateSelector. Both constructors that take a
 * states list store it without copying, so later changes by the caller show through, and clone
 * shares that list too.
 */
package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.UnableToFindStateInDateError;
import com.jalretia.modules.backup.v2.zimbrastore.extractor.BackupExtractor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MetadataImpl implements Metadata {
  private final BackupItemId     mId;
  private final List<MetadataState> mStates;
  /**
   * Starts empty, so getSequenceFor can be called before setSequenceMap.
   */
  private       SequenceMap mSequenceMap = new SequenceMap();
  /**
   * Stays an empty immutable list until setFailedItems, which stores the caller's collection by
   * reference.
   */
  private       Collection<BackupItemId> mFailedItems  = Collections.emptyList();

  /**
   * An id containing "/" is parsed by BackupZimbraItemId.fromString, and any other id becomes a
   * BackupAccountItemId.
   */
  @Deprecated
  public MetadataImpl(final String id, final List<MetadataState> states) {
    if (id.contains("/")) {
      mId = BackupZimbraItemId.fromString(id);
    } else {
      mId = new BackupAccountItemId(id);
    }
    this.mStates = states;
  }

  public MetadataImpl(final BackupItemId id, final List<MetadataState> states) {
    this.mId = id;
    this.mStates = states;
  }

  public MetadataImpl(final BackupItemId id) {
    this.mId = id;
    this.mStates = new ArrayList<MetadataState>();
  }

  public boolean hasStateOn(final DateSelector dateSelector) {
    return dateSelector.hasState(mStates);
  }

  public List<MetadataState> get(final DateSelector dateSelector) throws
                                                                 UnableToFindStateInDateError {
    return dateSelector.getStates(mStates);
  }

  public List<MetadataState> getStates() {
    return mStates;
  }

  @Override
  public void setSequenceMap(final Map<BackupExtractor.SequenceType, String> sequenceMap) {
    mSequenceMap = new SequenceMap(sequenceMap);
  }

  @Override
  public String getSequenceFor(final BackupExtractor.SequenceType type) {
    return mSequenceMap.getSequenceFor(type);
  }

  @Override
  public SequenceMap getSequenceMap() {
    return mSequenceMap;
  }

  @Override
  public void setFailedItems(final Collection<BackupItemId> failedItems) {
    mFailedItems = failedItems;
  }

  @Override
  public Collection<BackupItemId> getFailedItems() {
    return mFailedItems;
  }

  /**
   * Works on a clone of the last state, so the stored state keeps its dates. The result drops
   * start and end dates and carries the revisions under "revisions". With no states, it returns a
   * new empty ContainerImpl.
   */
  @Override
  public Container cloneLastState() {
    if (mStates.isEmpty()) {
      return new ContainerImpl();
    }
    final MetadataState lastState = mStates.get(mStates.size() - 1).clone();
    final Container cloned = lastState.getContainer();
    cloned.remove(MetadataState.START_DATE);
    cloned.remove(MetadataState.END_DATE);
    cloned.putListContainer("revisions", lastState.getRevisions());
    return cloned;
  }

  public BackupItemId getId() {
    return mId;
  }

  /**
   * The clone shares mStates and copies the sequence entries into a new HashMap. Failed items are
   * not carried over, so once they are set, the clone is not equal to the original.
   */
  public Metadata clone() {
    final Metadata clone = new MetadataImpl(mId, mStates);
    clone.setSequenceMap(new HashMap<>(mSequenceMap.getRawMap()));
    return clone;
  }

  @Override
  public String toString() {
    return "MetadataImpl{" + "mId='" + mId + '\'' + ", mStates=" + mStates + ", mSequence=" +
           mSequenceMap + '}';
  }

  /**
   * All four fields count, including failed items, so the hash code uses the same four.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final MetadataImpl metadata = (MetadataImpl) o;
    return Objects.equals(mId, metadata.mId) &&
           Objects.equals(mStates, metadata.mStates) &&
           Objects.equals(mSequenceMap, metadata.mSequenceMap) &&
           Objects.equals(mFailedItems, metadata.mFailedItems);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mId, mStates, mSequenceMap, mFailedItems);
  }
}
