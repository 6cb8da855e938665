package com.jalretia.modules.powerstore;

import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.util.Objects;

/**
 * Describes a store through a container of settings, which is what is saved in the configuration.
 * All state except the type lives in the container, so equality and the JSON form follow it.
 */
public abstract class StoreDescriptor<T extends StoreDescriptor> {

  protected final Container mContainer;
  private final StoreType mStoreType;
  public static final String STORE_TYPE = "storeType";

  protected StoreDescriptor(Container container, StoreType storeType) {
    mContainer = container;
    mStoreType = storeType;
    // The type name goes into the container, so the container alone tells FSFactory which store
    // to build.
    mContainer.putString(STORE_TYPE, storeType.name());
  }

  public boolean hasVolumeId() {
    return mContainer.has("volumeId");
  }

  public T setVolumeId(String volumeId) {
    mContainer.putString("volumeId", volumeId);
    return (T) this;
  }

  public String getVolumeId() {
    return mContainer.has("volumeId") ? mContainer.getString("volumeId") : null;
  }

  public String getVolumeName() {
    return mContainer.has("volumeName") ? mContainer.getString("volumeName") : null;
  }

  public boolean isCentralized() {
    return mContainer.optBoolean("centralized", false);
  }

  public Container getContainer() {
    return mContainer;
  }

  /**
   * A copy of the container without the keys that belong to one volume rather than to the store.
   */
  public Container getContainerStripped() throws JSONException {
    Container container = ZEUtils.buildContainer(mContainer.toJsonString());
    container.remove("volumeId");
    container.remove("volumeType");
    container.remove("s3Configuration");
    container.remove("isCurrent");
    return container;
  }

  public StoreType getType() {
    return mStoreType;
  }

  @Override
  public String toString() {
    return mContainer.toJsonString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    return Objects.equals(mContainer, ((StoreDescriptor) o).mContainer);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mContainer);
  }
}
