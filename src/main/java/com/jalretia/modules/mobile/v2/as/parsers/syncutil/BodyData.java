/*
 * Carries the optional parts of an item body (estimated size, data text, preview number, truncated
 * flag and type string) and moves them between objects and JSON. Jackson builds instances through
 * the annotated constructor, whose keys are the same string constants that toString and fromString
 * use, so all three paths share one key set. BodyParser fills it from the parser stream, and
 * toString and fromString turn it into a JSON string through a Container and back. Fields are
 * final, so an instance never changes after construction.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;

public class BodyData {
  public static final String ESTIMATE_DATA_SIZE = "estimateDataSize";
  public static final String DATA = "data";
  public static final String PREVIEW = "preview";
  public static final String TRUNCATED = "truncated";
  public static final String TYPE = "type";

  private final Optional<Integer> mEstimateDataSize;
  private final Optional<String> mData;
  private final Optional<Integer> mPreview;
  private final Optional<Boolean> mTruncated;
  private final Optional<String> mType;

  /**
   * Each argument is stored as given, one per JSON key named by the constants above. Callers must
   * pass non-null Optionals, because toString calls hasValue on every field.
   */
  @JsonCreator
  public BodyData (
      @JsonProperty(ESTIMATE_DATA_SIZE) Optional<Integer> estimateDataSize,
      @JsonProperty(DATA) Optional<String> data,
      @JsonProperty(PREVIEW) Optional<Integer> preview,
      @JsonProperty(TRUNCATED) Optional<Boolean> truncated,
      @JsonProperty(TYPE) Optional<String> type) {
    mEstimateDataSize = estimateDataSize;
    mData = data;
    mPreview = preview;
    mTruncated = truncated;
    mType = type;
  }

  public Optional<Integer> getEstimateDataSize() {
    return mEstimateDataSize;
  }

  public Optional<String> getData() {
    return mData;
  }

  public Optional<Integer> getPreview() {
    return mPreview;
  }

  public Optional<Boolean> getTruncated() {
    return mTruncated;
  }

  public Optional<String> getType() {
    return mType;
  }

  @Override
  public String
  toString() {
    // Only present values are written, so an absent field leaves its key out entirely, and
    // fromString's has() checks turn that back into an empty Optional. Integers go in with
    // putLong, which is why fromString reads them back with getLong.
    final Container bodyDataContainer = new ContainerImpl();
    if (mEstimateDataSize.hasValue()) {
      bodyDataContainer.putLong(ESTIMATE_DATA_SIZE, mEstimateDataSize.getValue());
    }
    if(mData.hasValue()) {
      bodyDataContainer.putString(DATA, mData.getValue());
    }
    if(mPreview.hasValue()) {
      bodyDataContainer.putLong(PREVIEW, mPreview.getValue());
    }
    if(mTruncated.hasValue()) {
      bodyDataContainer.putBoolean(TRUNCATED, mTruncated.getValue());
    }
    if(mType.hasValue()) {
      bodyDataContainer.putString(TYPE, mType.getValue());
    }
    return bodyDataContainer.toJsonString();
  }

  public static BodyData
  fromString(String containerString)
      throws JSONException {
    final Container container = ZEUtils.buildContainer(containerString);
    // Numeric keys are read as long and narrowed with intValue, so a stored value beyond int range
    // wraps around: 4294967297 comes back as 1.
    final Optional<Integer> estimateDataSize = (container.has(ESTIMATE_DATA_SIZE))?
        Optional.of(Long.valueOf(container.getLong(ESTIMATE_DATA_SIZE)).intValue()) :
        Optional.empty();
    final Optional<String> data = Optional.of(container.optString(DATA, null));
    final Optional<Integer> preview = (container.has(PREVIEW)) ?
        Optional.of(Long.valueOf(container.getLong(PREVIEW)).intValue()) :
        Optional.empty();
    final Optional<Boolean> truncated = (container.has(TRUNCATED)) ?
        Optional.of(container.getBoolean(TRUNCATED)):
        Optional.empty();
    final Optional<String> type = Optional.of(container.optString(TYPE, null));
    return new BodyData(estimateDataSize, data, preview, truncated, type);
  }
}
