/*
 * Builds S3Client instances, optionally paired with a TransferManager on the same AmazonS3 client,
 * from credentials plus a region or an endpoint. The AmazonS3 clients and TransferManagers come
 * from one AmazonS3ClientProvider created per instance. When both region and endpoint are given,
 * the region wins and the endpoint, store type and signature version are ignored; when neither is
 * given, UnsupportedOperationException is thrown. Each S3Client records only the location it was
 * built from, so equals and suitable treat a region-built client and an endpoint-built one as
 * different.
 */
package com.jalretia.lib.s3;

import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

public class S3ClientProvider {
  private final AmazonS3ClientProvider amazonS3ClientProvider;

  public S3ClientProvider() {
    this.amazonS3ClientProvider = new AmazonS3ClientProvider();
  }

  public S3Client getClient(String bucketName, String accessKey, String secret,
                            Optional<Region> region, Optional<String> endpoint, StoreType storeType, String signatureVersion) {
    if (region.isPresent()) {
      return getClientByRegion(bucketName, accessKey, secret, region.get());
    } else if (endpoint.isPresent()) {
      return getClientByEndpoint(bucketName, accessKey, secret, endpoint.get(), storeType, signatureVersion);
    }
    throw new UnsupportedOperationException("Region or endpoint must be specified");
  }

  /**
   * storeType and signatureVersion go only to the endpoint-based AmazonS3 factory; the region path
   * takes neither.
   */
  public S3Client getClientByEndpoint(String bucketName, String accessKey, String secret,
                                      String endpoint, StoreType storeType, String signatureVersion) {
    AmazonS3 amazonS3Client = amazonS3ClientProvider.getClientByEndpoint(accessKey, secret, endpoint, storeType, signatureVersion);
    return getS3Client(amazonS3Client, bucketName, accessKey, secret, Optional.empty(), Optional.of(endpoint));
  }

  public S3Client getClientByRegion(String bucketName, String accessKey, String secret,
                                    Region region) {
    AmazonS3 amazonS3Client = amazonS3ClientProvider.getClientByRegion(accessKey, secret, region);
    return getS3Client(amazonS3Client, bucketName, accessKey, secret, Optional.of(region), Optional.empty());
  }

  /**
   * Chooses region or endpoint in the same way as getClient; the returned TransferManager wraps
   * the same AmazonS3 instance as the S3Client, so both use one connection setup.
   */
  public Pair<S3Client, TransferManager> getClientAndTransferManager(String bucketName, String accessKey, String secret,
                                                                     Optional<Region> region, Optional<String> endpoint, StoreType storeType, String signatureVersion) {
    if (region.isPresent()) {
      return getClientAndTransferManagerByRegion(bucketName, accessKey, secret, region.get());
    } else if (endpoint.isPresent()) {
      return getClientAndTransferManagerByEndpoint(bucketName, accessKey, secret, endpoint.get(), storeType, signatureVersion);
    }
    throw new UnsupportedOperationException("Region or endpoint must be specified");
  }

  public Pair<S3Client, TransferManager> getClientAndTransferManagerByEndpoint(String bucketName, String accessKey, String secret,
                                                                               String endpoint, StoreType storeType, String signatureVersion) {
    AmazonS3 amazonS3Client = amazonS3ClientProvider.getClientByEndpoint(accessKey, secret, endpoint, storeType, signatureVersion);
    return Pair.of(getS3Client(amazonS3Client, bucketName, accessKey, secret, Optional.empty(), Optional.of(endpoint)),
            getTransferManager(amazonS3Client));
  }

  public Pair<S3Client, TransferManager> getClientAndTransferManagerByRegion(String bucketName, String accessKey, String secret,
                                                                             Region region) {
    AmazonS3 amazonS3Client = amazonS3ClientProvider.getClientByRegion(accessKey, secret, region);
    return Pair.of(getS3Client(amazonS3Client, bucketName, accessKey, secret, Optional.of(region), Optional.empty()),
            getTransferManager(amazonS3Client));
  }

  private S3Client getS3Client(AmazonS3 amazonS3Client, String bucketName, String accessKey,
                               String secret, Optional<Region> region, Optional<String> endpoint) {
    return new S3Client(amazonS3Client, bucketName, accessKey, secret, region, endpoint);
  }

  private TransferManager getTransferManager(AmazonS3 amazonS3Client) {
    return amazonS3ClientProvider.getTransferManager(amazonS3Client);
  }

}
