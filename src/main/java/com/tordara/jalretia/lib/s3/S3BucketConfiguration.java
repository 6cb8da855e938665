/*
 * Holds the connection settings of one S3-compatible bucket and converts them to and from a
 * property container, using the key names declared as constants. The constructor turns null
 * strings into empty ones, accepts only S3-compatible store types, and gives a blank uuid a random
 * value. updateUuid then reports that generated uuid once, so a caller can persist it.
 * fromContainer fills absent keys with defaults before calling the constructor, and toContainer
 * writes every field back, so a configuration with a generated uuid keeps that uuid after a round
 * trip.
 */
package com.tordara.jalretia.lib.s3;

import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.jalretia.lib.vfs.s3.S3FS;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.io.Serializable;
import java.util.UUID;

public class S3BucketConfiguration implements Serializable {
	
	/**
	 * These are the keys under which fromContainer reads each setting and toContainer writes it.
	 */
	public static final String URL = "url";
	public static final String ACCESS_KEY = "accessKey";
	public static final String SECRET = "secret";
	public static final String BUCKET_NAME = "bucketName";
	public static final String PROTOCOL = "protocol";
	public static final String REGION = "region";
	
	/**
	 * Top-level directory on the remote bucket.
	 */
	public static final String DESTINATION_PATH = "destinationPath";
	public static final String BUCKET_UUID = "uuid";
	public static final String STORE_TYPE = "storeType";
	
	/**
	 * Set only when the constructor generated the uuid, and cleared by the first updateUuid call.
	 */
	private boolean mUpdateUuid;
	private String mUuid;
	private String mAccessKey;
	private String mSecret;
	private String mBucketName;
	private String mDestinationPath;
	private S3FS.Protocol mProtocol;
	private String mRegion;
	private String mUrl;
	private StoreType mStoreType;
	
	public S3BucketConfiguration(String uuid,
	                             String accessKey,
	                             String secret,
	                             String bucketName,
	                             String destinationPath,
	                             S3FS.Protocol protocol,
	                             String region,
	                             String url,
	                             StoreType storeType
	) {
		// Every string field is non-null after construction, so the getters and isCustomS3 can
		// call methods on them without checks; only the protocol may stay null.
		mUuid = uuid == null ? "" : uuid;
		mAccessKey = accessKey == null ? "" : accessKey;
		mSecret = secret == null ? "" : secret;
		mBucketName = bucketName == null ? "" : bucketName;
		mDestinationPath = destinationPath == null ? "" : destinationPath;
		mProtocol = protocol;
		mRegion = region == null ? "" : region;
		mUrl = url == null ? "" : url;
		// A null store type is kept as null. Any type outside the S3-compatible list throws here,
		// before the uuid is assigned.
		if (storeType != null) {
			switch (storeType) {
				case S3:
				case CEPH:
				case CLOUDIAN:
				case EMC:
				case SCALITY_S3:
				case YANDEX:
				case CUSTOM_S3:
					mStoreType = storeType;
					break;
				default:
					throw new UnsupportedOperationException(
							"Cannot create S3-compatible bucket configuration for non s3-compatible stores"
					);
			}
		} else {
			mStoreType = null;
		}
		
		mUpdateUuid = false;
		// For example, fromContainer on a container without a uuid key passes an empty string, so
		// a random uuid is generated here and flagged for reporting.
		if (mUuid == null || mUuid.isEmpty()) {
			mUuid = UUID.randomUUID().toString();
			mUpdateUuid = true;
		}
	}
	
	
	public String getUuid() {
		return mUuid;
	}
	
	/**
	 * True whenever an endpoint URL is set; with the empty default from fromContainer it is false.
	 */
	public boolean isCustomS3() {
		return !mUrl.isEmpty();
	}
	
	public String getAccessKey() {
		return mAccessKey;
	}
	
	public String getSecret() {
		return mSecret;
	}
	
	public String getBucketName() {
		return mBucketName;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public String getDestinationPath() {
		return mDestinationPath;
	}
	
	public S3FS.Protocol getProtocol() {
		return mProtocol;
	}
	
	public String getRegion() {
		return mRegion;
	}
	
	public StoreType getStoreType() {
		return mStoreType;
	}
	
	/**
	 * Compares every setting except the uuid and the generated flag, so two configurations that
	 * differ only in uuid are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		S3BucketConfiguration that = (S3BucketConfiguration) o;
		
		if (mAccessKey != null ? !mAccessKey.equals(that.mAccessKey) : that.mAccessKey != null) return false;
		if (mSecret != null ? !mSecret.equals(that.mSecret) : that.mSecret != null) return false;
		if (mBucketName != null ? !mBucketName.equals(that.mBucketName) : that.mBucketName != null) return false;
		if (mDestinationPath != null ? !mDestinationPath.equals(that.mDestinationPath) : that.mDestinationPath != null)
			return false;
		if (mProtocol != that.mProtocol) return false;
		if (mRegion != null ? !mRegion.equals(that.mRegion) : that.mRegion != null) return false;
		if (mStoreType != null ? !mStoreType.equals(that.mStoreType) : that.mStoreType != null) return false;
		return mUrl != null ? mUrl.equals(that.mUrl) : that.mUrl == null;
	}
	
	/**
	 * Combines the same fields that equals compares, so equal configurations get equal hash codes.
	 */
	@Override
	public int hashCode() {
		int result = mAccessKey != null ? mAccessKey.hashCode() : 0;
		result = 31 * result + (mSecret != null ? mSecret.hashCode() : 0);
		result = 31 * result + (mBucketName != null ? mBucketName.hashCode() : 0);
		result = 31 * result + (mDestinationPath != null ? mDestinationPath.hashCode() : 0);
		result = 31 * result + (mProtocol != null ? mProtocol.hashCode() : 0);
		result = 31 * result + (mRegion != null ? mRegion.hashCode() : 0);
		result = 31 * result + (mUrl != null ? mUrl.hashCode() : 0);
		result = 31 * result + (mStoreType != null ? mStoreType.hashCode() : 0);
		return result;
	}
	
	/**
	 * Only the access key, secret and bucket name are read without a default and may arrive null;
	 * the constructor then turns them into empty strings.
	 */
	public static S3BucketConfiguration fromContainer(IContainer properties) {
		String url = properties.getOrDefault(URL, "");
		String accessKey = (String) properties.get(ACCESS_KEY);
		String secret = (String) properties.get(SECRET);
		String bucketName = (String) properties.get(BUCKET_NAME);
		S3FS.Protocol protocol;
		// The protocol name is upper-cased before lookup, so "https" maps to HTTPS. A name with no
		// matching constant makes valueOf throw IllegalArgumentException.
		if (properties.has(PROTOCOL)) {
			protocol = S3FS.Protocol.valueOf(((String) properties.get(PROTOCOL)).toUpperCase());
		} else {
			protocol = S3FS.Protocol.HTTPS;
		}
		String region = properties.getOrDefault(REGION, "");
		String destinationPath = properties.getOrDefault(DESTINATION_PATH, "");
		String uuid = properties.getOrDefault(BUCKET_UUID, "");
		// A missing store type defaults to CUSTOM_S3, and a type that is not S3-compatible makes
		// the constructor throw.
		StoreType storeType = StoreType.fromString(
				properties.getOrDefault(STORE_TYPE, StoreType.CUSTOM_S3.toString())
		);
		
		return new S3BucketConfiguration(
				uuid,
				accessKey,
				secret,
				bucketName,
				destinationPath,
				protocol,
				region,
				url,
				storeType
		);
	}
	
	public IContainer toContainer() {
		IContainer properties = new Container();
		properties.put(URL, IContainer.Value.from(mUrl));
		properties.put(ACCESS_KEY, IContainer.Value.from(mAccessKey));
		properties.put(SECRET, IContainer.Value.from(mSecret));
		properties.put(BUCKET_NAME, IContainer.Value.from(mBucketName));
		// Protocol and store type are left out when null, so reading the result back with
		// fromContainer applies the same defaults as for a container that never had these keys.
		if (mProtocol != null) {
			properties.put(PROTOCOL, IContainer.Value.from(mProtocol.name()));
		}
		properties.put(REGION, IContainer.Value.from(mRegion));
		properties.put(DESTINATION_PATH, IContainer.Value.from(mDestinationPath));
		properties.put(BUCKET_UUID, IContainer.Value.from(mUuid));
		if (mStoreType != null) {
			properties.put(STORE_TYPE, IContainer.Value.from(mStoreType.toString()));
		}
		
		return properties;
	}
	
	@Override
	public String toString() {
		// Renders the container form as JSON, so it carries the same keys as toContainer.
		return toContainer().toJsonString();
	}
	
	/**
	 * Returns whether the uuid was generated and not yet reported, then clears that flag.
	 */
	public boolean updateUuid() {
		if (mUpdateUuid) {
			mUpdateUuid = false;
			return true;
		}
		return false;
	}
}
