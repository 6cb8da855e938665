package com.jalretia.modules.powerstore;

import com.jalretia.lib.operations.ZEOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Holds check results in two insertion-ordered maps keyed by the blob's unique key, one for items
 * and one for revisions. A second result with the same key replaces the first but keeps the first
 * one's position.
 */
public class CheckBlobResultStore {

  private LinkedHashMap<String, CheckBlobResult> mItemResults;
  private LinkedHashMap<String, CheckBlobResult> mRevisionResults;

  public CheckBlobResultStore() {
    mItemResults = new LinkedHashMap<>();
    mRevisionResults = new LinkedHashMap<>();
  }

  /**
   * Unpack the list and add contained object in this object
   *
   * @param results is the list with all result
   */

  public void addResults(List<CheckBlobResult> results) {
    for (CheckBlobResult checkBlobResult : results) {
      addResult(checkBlobResult);
    }
  }

  /**
   * Add the result to proper list: mItemResults -> item, mRevisionResults -> revision, otherwise
   * if no info is found (probably the blob has been deleted) the result will not be added.
   *
   * @param result is the result that you want to add
   */
  public void addResult(CheckBlobResult result) {
    AbstractBlobInfo info = result.getBlobInfo();

    // Results without blob info are dropped silently, so getStoreSize can be smaller than the
    // number of results added.
    if (info == null) {
      return;
    }

    if (info.isRevision()) {
      mRevisionResults.put(info.getUniqueKey(), result);
    } else {
      mItemResults.put(info.getUniqueKey(), result);
    }
  }

  /**
   * Returns a live view of the map: later adds and removes show up in it, and removing through it
   * removes from the store.
   */
  public Collection<CheckBlobResult> getItemResults() {
    return mItemResults.values();
  }

  public Collection<CheckBlobResult> getRevisionResults() {
    return mRevisionResults.values();
  }

  public Boolean hasItemResults() {
    return mItemResults.size() > 0;
  }

  public Boolean hasRevisionResults() {
    return mRevisionResults.size() > 0;
  }

  /**
   * @return the total result that are present into this store
   */
  public int getStoreSize() {
    return mItemResults.size() + mRevisionResults.size();
  }

  public ArrayList<ItemData> getItemIds() {
    return this.getIds(this.getItemResults());
  }

  public ArrayList<ItemData> getRevisionIds() {
    return this.getIds(this.getRevisionResults());
  }

  private ArrayList<ItemData> getIds(Collection<CheckBlobResult> results) {
    ArrayList<ItemData> idList = new ArrayList<>();

    // getBlobInfo is never null here because addResult skips results without blob info.
    results.forEach(checkBlobResult -> idList.add(checkBlobResult.getBlobInfo().getItemId()));

    return idList;
  }

  public void printItemMessageToLog(ZEOperation mOp) {
    printResultsToLog(mOp, this.getItemIds(), this.getItemResults());
  }

  /**
   * this function print error message to log for every event in this store
   *
   * @param mOp    is operation object needed to print the alert on the ZE log
   * @param itemIds is the list of message id that we want to print when we found it
   */
  public void printItemMessageToLog(ZEOperation mOp, List<ItemData> itemIds) {
    printResultsToLog(mOp, itemIds, this.getItemResults());
  }

  public void printRevisionMessageToLog(ZEOperation mOp) {
    printResultsToLog(mOp, this.getRevisionIds(), this.getRevisionResults());
  }

  /**
   * this function print error message to log for every event in this store
   *
   * @param mOp    is operation object needed to print the alert on the ZE log
   * @param itemIds is the list of message id that we want to print when we found it
   */
  public void printRevisionMessageToLog(ZEOperation mOp, List<ItemData> itemIds) {
    printResultsToLog(mOp, itemIds, this.getRevisionResults());
  }

  /**
   * Only results whose item id is in itemIds are logged. The lookup is a linear List.contains that
   * relies on ItemData equality, so the cost grows with both sizes.
   */
  private void printResultsToLog(ZEOperation mOp, List<ItemData> itemIds,
                                 Collection<CheckBlobResult> resultsList) {
    for (CheckBlobResult result : resultsList) {
      if (itemIds.contains(result.getBlobInfo().getItemId())) {
        result.printToLog(mOp);
      }
    }
  }

  /**
   * ATTENTION this function won't check if this blob is a revision, it will execute always on
   * mItemResults, for the revision delete you should invoke
   * {@link com.jalretia.modules.powerstore.CheckBlobResultStore#removeResultOfRevision(com.jalretia.modules.powerstore.AbstractBlobInfo)}
   */
  public void removeResultOfItem(AbstractBlobInfo info) {
    mItemResults.remove(info.getUniqueKey());
  }

  /**
   * ATTENTION this function won't check if this blob is a revision, it will execute always the
   * removal on mRevisionResults, for the item delete you should invoke
   * {@link com.jalretia.modules.powerstore.CheckBlobResultStore#removeResultOfItem(com.jalretia.modules.powerstore.AbstractBlobInfo)}
   */
  public void removeResultOfRevision(AbstractBlobInfo info) {
    mRevisionResults.remove(info.getUniqueKey());

  }

  public void removeResultOfItems(List<? extends AbstractBlobInfo> infoToRemove) {
    for (AbstractBlobInfo info : infoToRemove) {
      removeResultOfItem(info);
    }
  }

  public void removeResultOfRevisions(List<? extends AbstractBlobInfo> revisionToRemove) {
    for (AbstractBlobInfo info : revisionToRemove) {
      removeResultOfRevision(info);
    }
  }

  public boolean hasBlobInfo(AbstractBlobInfo info) {
    // Checks both maps, so callers need not know whether the info is a revision.
    return mItemResults.containsKey(info.getUniqueKey())
            || mRevisionResults.containsKey(info.getUniqueKey());
  }

  public void clear() {
    mItemResults.clear();
    mRevisionResults.clear();
  }

  @Override
  public String toString() {
    return "CheckBlobResultStore{" + "mItemResults=" + mItemResults + ", mRevisionResults="
            + mRevisionResults + '}';
  }
}
