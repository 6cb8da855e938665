/*
 * Defines header-name constants for sproxyd requests and responses, grouped by operation (Put,
 * GetAndHead, Delete) and by direction (Request, Response). Names used by more than one group are
 * defined once as private constants on the outer class. Each nested class re-exports them, so
 * every spelling lives in one place.
 */
package com.jalretia.sproxyd;

public class Headers
{

  /**
   * Changing one of these shared values changes every nested alias that refers to it.
   */
  private static final String CONTENT_LENGTH              = "Content-Length";
  private static final String X_SCAL_REPLICA_POLICY       = "X-Scal-Replica-Policy";
  private static final String X_SCAL_VERSION              = "X-Scal-Version";
  private static final String X_SCAL_REPLICA_POLICY_STATUS= "X-Scal-Replica-Policy-Status";
  private static final String X_SCAL_RING_KEY             = "X-Scal-Ring-Key";
  private static final String X_SCAL_RING_STATUS          = "X-Scal-Ring-Status";
  private static final String X_SCAL_FORCE_VERSION        = "X-Scal-Force-Version";
  private static final String X_SCAL_USERMD               = "X-Scal-Usermd";


  public static class Put
  {
    public static class Request
    {
      public static final String CONTENT_LENGTH         = Headers.CONTENT_LENGTH;
      /**
       * A 412 reply to these preconditions becomes PreconditionFailed in
       * ClientUtils.manageResponse.
       */
      public static final String IF_MATCH               = "If-Match";
      public static final String IF_NONE_MATCH          = "If-None-Match";
      public static final String TRANSFER_ENCODING      = "Transfer-Encoding";
      public static final String X_SCAL_CMD             = "X-Scal-Cmd";
      public static final String X_SCAL_USERMD          = Headers.X_SCAL_USERMD;
      public static final String X_SCAL_FORCE_VERSION   = Headers.X_SCAL_FORCE_VERSION;
      public static final String X_SCAL_REPLICA_POLICY  = Headers.X_SCAL_REPLICA_POLICY;
    }

    public static class Response
    {
      public static final String X_SCAL_VERSION               = Headers.X_SCAL_VERSION;
      public static final String X_SCAL_REPLICA_POLICY_STATUS = Headers.X_SCAL_REPLICA_POLICY_STATUS;
      public static final String X_SCAL_RING_KEY              = Headers.X_SCAL_RING_KEY;
      public static final String X_SCAL_RING_STATUS           = Headers.X_SCAL_RING_STATUS;
    }
  }

  public static class GetAndHead
  {
    public static class Request
    {
      /**
       * A 206 reply becomes PartialContent and a 416 reply becomes RequestRangeNotSatisfiable in
       * ClientUtils.manageResponse, since only 200 is accepted there.
       */
      public static final String RANGE                = "Range";
      /**
       * A 304 reply becomes NotModifiedSince, which carries both the request and response header
       * maps.
       */
      public static final String IF_MODIFIED_SINCE    = "If-Modified-Since";
      public static final String IF_UNMODIFIED_SINCE  = "If-Unmodified-Since";
      public static final String X_SCAL_REPLICA_POLICY= Headers.X_SCAL_REPLICA_POLICY;

    }

    public static class Response
    {
      /**
       * Response names mirror the metadata returned by GET and HEAD; headersToMap keys them by
       * these exact names.
       */
      public static final String CONTENT_LENGTH               = Headers.CONTENT_LENGTH;
      public static final String CONTENT_RANGE                = "Content-Range";
      public static final String X_SCAL_SIZE                  = "X-Scal-Size";
      public static final String X_SCAL_ATIME                 = "X-Scal-Atime";
      public static final String X_SCLA_MTIME                 = "X-Scal-Mtime";
      public static final String X_SCAL_CTIME                 = "X-Scal-Ctime";
      public static final String X_SCAL_VERSION               = Headers.X_SCAL_VERSION;
      public static final String X_SCAL_CRC32                 = "X-Scal-Crc32";
      public static final String X_SCAL_USERMD                = Headers.X_SCAL_USERMD;
      public static final String X_SCAL_REPLICA_POLICY_STATUS = Headers.X_SCAL_REPLICA_POLICY_STATUS;
      public static final String X_SCAL_RING_KEY              = Headers.X_SCAL_RING_KEY;
      public static final String X_SCAL_RING_STATUS           = Headers.X_SCAL_RING_STATUS;
    }
  }


  /**
   * Unlike Put, Delete requests take no usermd, If-Match or command headers.
   */
  public static class Delete
  {
    public static class Request
    {
      public static final String X_SCAL_FORCE_VERSION   = Headers.X_SCAL_FORCE_VERSION;
      public static final String X_SCAL_REPLICA_POLICY  = Headers.X_SCAL_REPLICA_POLICY;

    }

    public static class Response
    {
      public static final String X_SCAL_VERSION     = Headers.X_SCAL_VERSION;
      public static final String X_SCAL_RING_KEY    = Headers.X_SCAL_RING_KEY;
      public static final String X_SCAL_RING_STATUS = Headers.X_SCAL_RING_STATUS;
    }
  }
}
