/*
 * Guice assisted factory that supplies the descriptor to S3CacheableStoreBuilder.
 */
package com.jalretia.lib.s3;

public interface S3CacheableStoreBuilderFactory {
  S3CacheableStoreBuilder create( S3StoreDescriptor s3StoreDescriptor );
}
