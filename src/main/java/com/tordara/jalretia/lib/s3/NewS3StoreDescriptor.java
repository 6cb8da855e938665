/*
 * Exposes the settings of an S3 store as typed values read from the property container held by the
 * base descriptor, with the store type fixed to S3; every getter except the bucket configuration
 * id falls back to a default when its key is absent.
 */
package com.tordara.jalretia.lib.s3;

import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.modules.powerstore.StoreDescriptor;
import com.tordara.jalretia.modules.powerstore.StoreType;

public class NewS3StoreDescriptor extends StoreDescriptor<NewS3StoreDescriptor> {
	
	public NewS3StoreDescriptor(IContainer properties) {
		super(properties, StoreType.S3);
	}
	
	public String getBucketConfigurationId() {
		// The value is cast to String, so a non-string value under this key throws
		// ClassCastException.
		return (String) mContainer.get("bucketConfigurationId");
	}
	
	public boolean getUseInfrequentAccess() {
		return mContainer.getOrDefault("useInfrequentAccess", false);
	}
	
	public boolean useIntelligentTiering() {
		return mContainer.getOrDefault("useIntelligentTiering", false);
	}
	
	public long getInfrequentAccessThreshold() {
		return mContainer.getOrDefault("infrequentAccessThreshold", 0L);
	}
	
	public String getVolumePrefix() {
		return mContainer.getOrDefault("volumePrefix", "");
	}
	
	public static NewS3StoreDescriptor fromContainer(IContainer properties) {
		return new NewS3StoreDescriptor(properties);
	}
}
