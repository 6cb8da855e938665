/*
 * Builds AWS SDK S3 clients and transfer managers with one shared connection and retry setup.
 * Endpoint clients target S3-compatible stores by URL with path-style addressing, a chosen signer
 * and a per-store-type chunked-encoding setting. Region clients target a region over HTTPS. Every
 * client gets its ClientConfiguration from getClientConfiguration, so the constants below govern
 * all of them.
 */
package com.jalretia.lib.s3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.retry.PredefinedRetryPolicies;
import com.amazonaws.retry.RetryPolicy;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.tordara.jalretia.modules.powerstore.StoreType;

public class AmazonS3ClientProvider {

  public static final int MAX_CONNECTIONS = 100;
  public static final int MAX_ERROR_RETRY = 10;
  public static final boolean HONOR_MAX_ERROR_RETRY_IN_CLIENT_CONFIG = true;
  public static final boolean TCP_KEEP_ALIVE = true;
  public static final RetryPolicy.RetryCondition RETRY_CONDITION = PredefinedRetryPolicies.DEFAULT_RETRY_CONDITION;
  public static final RetryPolicy.BackoffStrategy BACKOFF_STRATEGY = PredefinedRetryPolicies.DYNAMODB_DEFAULT_BACKOFF_STRATEGY;

  /**
   * The protocol follows the endpoint's scheme, so the endpoint must include it to get HTTPS.
   */
  public AmazonS3 getClientByEndpoint(
      String accessKey, String secret, String endpoint, final StoreType storeType, final String signatureVersion
  ) {
    ClientConfiguration clientConfig;
    clientConfig = getClientConfiguration(
        endpoint.toLowerCase().startsWith( "https://" ) ? Protocol.HTTPS : Protocol.HTTP
    );

    // A missing signature version counts as the default V2, and both force the SDK's S3SignerType
    // signer; any other value leaves the SDK's default signer.
    if( ( signatureVersion == null) || (signatureVersion.equalsIgnoreCase( S3BucketConfiguration.DEFAULT_SIGN_VER )) ){
      clientConfig.withSignerOverride( "S3SignerType" );
    }

    // The region passed with the endpoint is always US_WEST_1, whatever the endpoint; path-style
    // access puts the bucket in the URL path instead of the host name.
    return AmazonS3ClientBuilder.standard()
                                .withEndpointConfiguration(
                                    new AwsClientBuilder.EndpointConfiguration(
                                        endpoint, Regions.US_WEST_1.getName()
                                    )
                                )
                                .withClientConfiguration( clientConfig )
                                .withCredentials( new AWSStaticCredentialsProvider( new BasicAWSCredentials( accessKey, secret ) ) )
                                .withPathStyleAccessEnabled( true )
                                .withChunkedEncodingDisabled( isChunkEncodingAvailable( storeType ) )
                                .build();
  }

  /**
   * Always HTTPS with the SDK's default signer; the endpoint is resolved from the region name.
   */
  public AmazonS3 getClientByRegion( String accessKey, String secret, Region region ) {
    final ClientConfiguration clientConfig = getClientConfiguration( Protocol.HTTPS );

    return AmazonS3ClientBuilder.standard()
                                .withRegion( region.getName() )
                                .withClientConfiguration( clientConfig )
                                .withCredentials(
                                    new AWSStaticCredentialsProvider(
                                        new BasicAWSCredentials( accessKey, secret )
                                    )
                                )
                                .build();
  }

  /**
   * Up to 100 pooled connections and TCP keep-alive; failed requests are retried up to 10 times
   * under the default condition with the DynamoDB backoff, and the true flag makes the client
   * configuration's max error retry take precedence over that limit.
   */
  private ClientConfiguration getClientConfiguration( Protocol protocol ) {
    return new ClientConfiguration()
        .withMaxConnections( MAX_CONNECTIONS )
        .withTcpKeepAlive( TCP_KEEP_ALIVE )
        .withProtocol( protocol )
        .withRetryPolicy( new RetryPolicy( RETRY_CONDITION, BACKOFF_STRATEGY, MAX_ERROR_RETRY, HONOR_MAX_ERROR_RETRY_IN_CLIENT_CONFIG ) );
  }

  public TransferManager getTransferManager( AmazonS3 client ) {
    return TransferManagerBuilder.standard().withS3Client( client ).build();
  }

  /**
   * Store types not listed, such as ALIBABA, throw UnsupportedOperationException, so
   * getClientByEndpoint fails for them before building a client.
   */
  private static boolean isChunkEncodingAvailable( StoreType storeType ) {
    switch (storeType) {
    case S3:
    case MINIO:
    case SCALITY_S3:
    case CEPH:
      return true;
    case CUSTOM_S3:
    case CLOUDIAN:
    case YANDEX:
    case EMC:
      return false;
    default:
      throw new UnsupportedOperationException();
    }
  }
}
