/*
 * Exposes the settings of an S3-compatible store of a caller-chosen type as typed values read from
 * the descriptor's property container. Every getter except the bucket configuration id falls back
 * to a default for an absent key.
 */
package com.tordara.jalretia.lib.s3;

import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.modules.powerstore.StoreDescriptor;
import com.tordara.jalretia.modules.powerstore.StoreType;

public class S3CompatibleStoreDescriptor extends StoreDescriptor<S3CompatibleStoreDescriptor> {
	
	public S3CompatibleStoreDescriptor(IContainer properties, StoreType storeType) {
		super(properties, storeType);
		// Writes the given type's name into the container, replacing any stored storeType value; a
		// null type cannot get past this line, since name() is called on it.
		mContainer.put("storeType", IContainer.Value.from(storeType.name()));
	}
	
	public String getBucketConfigurationId() {
		return (String) mContainer.get("bucketConfigurationId");
	}
	
	public boolean getUseInfrequentAccess() {
		return mContainer.getOrDefault("useInfrequentAccess", false);
	}
	
	public long getInfrequentAccessThreshold() {
		return mContainer.getOrDefault("infrequentAccessThreshold", 0L);
	}
	
	public String getVolumePrefix() {
		return mContainer.getOrDefault("volumePrefix", "");
	}
	
	public static S3CompatibleStoreDescriptor fromContainer(IContainer properties, StoreType storeType) {
		return new S3CompatibleStoreDescriptor(properties, storeType);
	}
}
