/*
 * Wraps an IContainer of store settings, stamps it with a store type and exposes volume fields
 * read from it. Equality and hashing go through the container. Subclasses pass themselves as T so
 * that setters chain with the concrete type.
 */
package com.tordara.jalretia.modules.powerstore;

import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.utils.ContainerUtils;

import java.util.Objects;

public abstract class StoreDescriptor<T extends StoreDescriptor> {

  protected final IContainer mContainer;
  private final StoreType mStoreType;
  public static final String STORE_TYPE = "storeType";

  protected StoreDescriptor(IContainer container, StoreType storeType) {
    mContainer = container;
    mStoreType = storeType;
    // Overwrites any storeType already in the container with the type given to this descriptor.
    mContainer.put(STORE_TYPE, IContainer.Value.from(getType().name()));
  }

  public boolean hasVolumeId() {
    return mContainer.has("volumeId");
  }

  public T setVolumeId(String volumeId) {
    mContainer.put("volumeId", IContainer.Value.from(volumeId));
    return (T) this;
  }

  /**
   * Returns null rather than failing when no volume id is set.
   */
  public String getVolumeId() {
    if (mContainer.has("volumeId")) {
      return mContainer.get("volumeId");
    } else {
      return null;
    }
  }

  public String getVolumeName() {
    if (mContainer.has("volumeName")) {
      return mContainer.get("volumeName");
    } else {
      return null;
    }
  }

  public boolean isCentralized() {
    return mContainer.getOrDefault("centralized", false);
  }

  public IContainer getContainer() {
    return mContainer;
  }

  /**
   * Copies the container through a JSON round trip so the removals below leave this descriptor's
   * container untouched.
   */
  public IContainer getContainerStripped() throws JSONException {
    IContainer container = ContainerUtils.buildContainer(mContainer.toJsonString());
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
    return getContainer().toJsonString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // An exact class match is required, so two different subclasses with equal containers are not
    // equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    T that = (T) o;
    return Objects.equals(mContainer, that.mContainer);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mContainer);
  }
}
