/*
 * Describes one S3-compatible bucket: credentials, bucket, path, protocol, region, endpoint URL,
 * store type and signature version. It converts to and from a Container using the key constants,
 * and toString prints that form as JSON. Empty strings stand in for null fields, and a missing
 * uuid is replaced by a random one and flagged so the caller can learn once, through updateUuid,
 * that it should be stored. Equality ignores the uuid and trailing slashes on the URL.
 */
package com.jalretia.lib.s3;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.vfs.s3.S3FS;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class S3BucketConfiguration implements Serializable {

  public static final String URL              = "url";
  public static final String ACCESS_KEY       = "accessKey";
  public static final String SECRET           = "secret";
  public static final String BUCKET_NAME      = "bucketName";
  public static final String PROTOCOL         = "protocol";
  public static final String REGION           = "region";
  public static final String DESTINATION_PATH = "destinationPath";
  public static final String BUCKET_UUID      = "uuid";
  public static final String STORE_TYPE       = "storeType";

  public static final String SIGNATURE_VERSION = "signatureVersion";
  /**
   * AmazonS3ClientProvider also compares against this value to choose its signer.
   */
  public static final String DEFAULT_SIGN_VER  = "V2";

  private String mUuid;
  private String mAccessKey;
  private String mSecret;
  private String mBucketName;
  private String mDestinationPath;
  private S3FS.Protocol mProtocol;
  private String mRegion;
  private String mUrl;
  private StoreType mStoreType;
  private String signatureVersion;

  /**
   * Set when the constructor generated the uuid; cleared by the first updateUuid call.
   */
  private boolean mUpdateUuid;

  /**
   * Null string arguments become "", but protocol is kept as given and may stay null; this
   * constructor leaves signatureVersion null.
   */
  public S3BucketConfiguration(
        String uuid, String accessKey, String secret, String bucketName,
        String destinationPath, S3FS.Protocol protocol, String region,
        String url, StoreType storeType ) {
    mUuid = (uuid == null) ? "" : uuid;
    mAccessKey = (accessKey == null) ? "" : accessKey;
    mSecret = (secret == null) ? "" : secret;
    mBucketName = (bucketName == null) ? "" : bucketName;
    mDestinationPath = (destinationPath == null) ? "" : destinationPath;
    mProtocol = protocol;
    mRegion = (region == null) ? "" : region;
    mUrl = (url == null) ? "" : url;

    // Only S3-compatible types are accepted; any other type throws, and null is kept as "not set".
    if (storeType != null)
      switch (storeType) {
      case S3:
      case CEPH:
      case CLOUDIAN:
      case EMC:
      case SCALITY_S3:
      case YANDEX:
      case CUSTOM_S3:
      case ALIBABA:
      case MINIO:
        mStoreType = storeType;
        break;
      default:
        throw new UnsupportedOperationException(
            "Cannot create S3-compatible bucket configuration for non s3-compatible stores" );
      }
    else {
      mStoreType = null;
    }
    mUpdateUuid = false;
    // Empty input gets a random UUID, e.g. "" becomes a fresh id and updateUuid will return true
    // once.
    if( mUuid == null || mUuid.isEmpty() ){
      mUuid = UUID.randomUUID().toString();
      mUpdateUuid = true;
    }
  }

  public S3BucketConfiguration( String uuid,
                                String accessKey,
                                String secret,
                                String bucketName,
                                String destinationPath,
                                S3FS.Protocol protocol,
                                String region,
                                String url,
                                StoreType storeType,
                                String signatureVersion ){
    this(uuid, accessKey, secret, bucketName, destinationPath, protocol, region, url, storeType );
    // Set after delegation, because the other constructor never assigns this field.
    this.signatureVersion = signatureVersion;
  }

  public String getUuid() {
    return mUuid;
  }

  /**
   * Any non-empty URL, including one for AWS itself, makes this true.
   */
  public boolean isCustomS3() {
    return ! mUrl.isEmpty();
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

  public String getSignatureVersion(){
    return signatureVersion;
  }

  @Override
  public boolean equals( Object o ) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    final S3BucketConfiguration that = (S3BucketConfiguration) o;

    if (!Objects.equals( mAccessKey, that.mAccessKey ))
      return false;
    if (!Objects.equals( mSecret, that.mSecret ))
      return false;
    if (!Objects.equals( mBucketName, that.mBucketName ))
      return false;
    if (!Objects.equals( mDestinationPath, that.mDestinationPath ))
      return false;
    if (mProtocol != that.mProtocol)
      return false;
    if (!Objects.equals( mRegion, that.mRegion ))
      return false;
    if (!Objects.equals( mStoreType, that.mStoreType ))
      return false;
    if (!Objects.equals( signatureVersion, that.signatureVersion )) {
      return false;
    }
    return Objects.equals( StringUtils.stripEnd( mUrl, "/" ),
                           StringUtils.stripEnd( that.mUrl, "/" ) );
  }

  /**
   * Uses the same fields as equals, uuid excluded and URL stripped the same way, so equal objects
   * hash alike.
   */
  @Override
  public int hashCode(){
    int result = mAccessKey != null ? mAccessKey.hashCode() : 0;
    result = 31 * result + (mSecret != null ? mSecret.hashCode() : 0);
    result = 31 * result + (mBucketName != null ? mBucketName.hashCode() : 0);
    result = 31 * result + (mDestinationPath != null ? mDestinationPath.hashCode() : 0);
    result = 31 * result + (mProtocol != null ? mProtocol.hashCode() : 0);
    result = 31 * result + (mRegion != null ? mRegion.hashCode() : 0);
    result = 31 * result + Objects.hashCode( StringUtils.stripEnd( mUrl, "/" ) );
    result = 31 * result + (mStoreType != null ? mStoreType.hashCode() : 0);
    result = 31 * result  + (signatureVersion != null ? signatureVersion.hashCode() : 0);
    return result;
  }

  /**
   * accessKey, secret and bucketName are read with getString, while every other key has a default.
   */
  public static S3BucketConfiguration fromContainer( Container properties ) {
    String url = properties.optString( URL, "" );
    String accessKey = properties.getString( ACCESS_KEY );
    String secret = properties.getString( SECRET );
    String bucketName = properties.getString( BUCKET_NAME );

    final S3FS.Protocol protocol;
    // The stored name is upper-cased before Enum.valueOf, so "https" works, while an unknown name
    // throws IllegalArgumentException.
    if( properties.has( PROTOCOL ) ){
      protocol = S3FS.Protocol.valueOf( properties.getString( PROTOCOL ).toUpperCase() );
    } else {
      protocol = S3FS.Protocol.HTTPS;
    }

    String region = properties.optString( REGION, "" );
    String destinationPath = properties.optString( DESTINATION_PATH, "" );
    String uuid = properties.optString( BUCKET_UUID, "" );

    final String storeTypeString = properties.optString( STORE_TYPE, "" );
    final StoreType storeType;
    // A blank or whitespace-only store type means none, which skips the constructor's type check.
    if( storeTypeString.trim().isEmpty() ){
      storeType = null;
    } else {
      storeType = StoreType.fromString( storeTypeString );
    }
    // An absent signature version reads back as V2.
    String signatureVersion = properties.optString( SIGNATURE_VERSION, DEFAULT_SIGN_VER );

    return new S3BucketConfiguration( uuid, accessKey, secret, bucketName, destinationPath, protocol, region, url, storeType, signatureVersion );
  }

  /**
   * Writes every field under its key, so fromContainer can rebuild it; the uuid is written too, so
   * a generated id survives the round trip.
   */
  public Container toContainer() {
    final Container container = new ContainerImpl();

    container.putString( URL, mUrl );
    container.putString( ACCESS_KEY, mAccessKey );
    container.putString( SECRET, mSecret );
    container.putString( BUCKET_NAME, mBucketName );
    // A null protocol writes no key, and fromContainer reads that back as HTTPS.
    if( mProtocol != null ){
      container.putString( PROTOCOL, mProtocol.name() );
    }
    container.putString( REGION, mRegion );
    container.putString( DESTINATION_PATH, mDestinationPath );
    container.putString( BUCKET_UUID, mUuid );
    // A null store type writes no key, which fromContainer reads back as null.
    if( mStoreType != null ){
      container.putString( STORE_TYPE, mStoreType.toString() );
    }
    // A null signature version is stored as V2, so it reads back as V2 rather than null.
    container.putString( SIGNATURE_VERSION, (signatureVersion == null) ? DEFAULT_SIGN_VER : signatureVersion );
    return container;
  }

  @Override
  public String toString(){
    // Prints the same keys and values toContainer writes.
    return toContainer().toJsonString();
  }

  /**
   * True only on the first call after the constructor generated a uuid; every later call returns
   * false.
   */
  public boolean updateUuid(){
    if(mUpdateUuid){
      mUpdateUuid = false;
      return true;
    } else {
      return false;
    }
  }
}
