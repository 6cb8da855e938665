// Stand-in: a small S3-compatible HTTP server on loopback, replacing an S3 or S3-compatible object
// store (and an Alibaba Cloud OSS bucket, whose protocol is the same) for runs and tests. It keeps
// buckets and objects in memory and answers the path-style requests the AWS SDK v1 and OSS clients
// make: buckets (list, create, delete, acl), objects (put, get with range, head, delete, copy),
// multi-object delete, listing with prefix, delimiter and marker, multipart uploads and version
// listing. Request signatures are not checked; given an access key, it refuses a request signed
// with another one (403 InvalidAccessKeyId).
package standin.storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes each request through handle, which checks the access key against the Authorization
 * header, splits the path-style URL into bucket and key, and passes it to the service, bucket or
 * object handler. Buckets are sorted maps of key to stored object, held in one concurrent map.
 * Multipart uploads wait in a separate map under a random id until completion joins their parts
 * into one object. Bodies go through readBody, which unwraps aws-chunked streaming uploads, and
 * replies go out as XML, with errors in the S3 Error form. Nothing is kept past close.
 */
public class S3Server implements AutoCloseable
{
  private static final class StoredObject
  {
    final byte[] mContent;
    final String mETag;
    final long   mLastModified;
    final String mStorageClass;

    StoredObject(byte[] content, String eTag, String storageClass)
    {
      mContent = content;
      mETag = eTag;
      mLastModified = System.currentTimeMillis();
      mStorageClass = storageClass == null ? "STANDARD" : storageClass;
    }
  }

  private static final class Upload
  {
    final String                   mBucket;
    final String                   mKey;
    final String                   mStorageClass;
    final Date                     mInitiated = new Date();
    final TreeMap<Integer, byte[]> mParts = new TreeMap<>();

    Upload(String bucket, String key, String storageClass)
    {
      mBucket = bucket;
      mKey = key;
      mStorageClass = storageClass;
    }
  }

  private static final int DEFAULT_MAX_KEYS = 1000;

  private final HttpServer                                           mServer;
  private final Map<String, NavigableMap<String, StoredObject>>      mBuckets = new ConcurrentHashMap<>();
  private final Map<String, Upload>                                  mUploads = new ConcurrentHashMap<>();
  private final String                                               mAccessKey;

  public S3Server(int port) throws IOException
  {
    this(port, null);
  }

  /**
   * A null access key takes any.
   */
  public S3Server(int port, String accessKey) throws IOException
  {
    mAccessKey = accessKey;
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    mServer.createContext("/", this::handle);
    mServer.setExecutor(Executors.newCachedThreadPool());
    mServer.start();
  }

  /**
   * The endpoint to give the client, e.g. "http://127.0.0.1:9000".
   */
  public String getEndpoint()
  {
    return "http://127.0.0.1:" + mServer.getAddress().getPort();
  }

  @Override
  public void close()
  {
    mServer.stop(0);
  }

  /**
   * Starts the server on the port given as first argument (9000 by default), taking only the access
   * key given as second argument when there is one, and keeps running.
   */
  public static void main(String[] args) throws IOException
  {
    S3Server server = new S3Server(args.length > 0 ? Integer.parseInt(args[0]) : 9000, args.length > 1 ? args[1] : null);
    System.out.println("S3 stand-in listening on " + server.getEndpoint());
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    try
    {
      String rawPath = exchange.getRequestURI().getRawPath();
      Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
      String path = rawPath.startsWith("/") ? rawPath.substring(1) : rawPath;
      int slash = path.indexOf('/');
      String bucket = decode(slash < 0 ? path : path.substring(0, slash));
      String key = slash < 0 || slash == path.length() - 1 ? "" : decode(path.substring(slash + 1));
      String method = exchange.getRequestMethod();
      Matcher signer = Pattern.compile("(?:AWS|OSS) ([^:]*):|Credential=([^/]*)/")
        .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
      if (mAccessKey != null && !(signer.find() && mAccessKey.equals(signer.group(1) != null ? signer.group(1) : signer.group(2))))
      {
        error(exchange, 403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
      }
      else if (bucket.isEmpty())
      {
        listBuckets(exchange);
      }
      else if (key.isEmpty())
      {
        handleBucket(exchange, method, bucket, query);
      }
      else
      {
        handleObject(exchange, method, bucket, key, query);
      }
    }
    catch (Exception e)
    {
      error(exchange, 500, "InternalError", String.valueOf(e.getMessage()));
    }
    finally
    {
      exchange.close();
    }
  }

  private void handleBucket(HttpExchange exchange, String method, String bucket, Map<String, String> query)
    throws Exception
  {
    if (method.equals("PUT"))
    {
      readBody(exchange);
      // The body is read and ignored, so a location constraint sent with the create has no effect
      // here. Creating a bucket that already exists answers 200 and keeps its objects.
      mBuckets.putIfAbsent(bucket, new TreeMap<>());
      send(exchange, 200, null);
      return;
    }
    NavigableMap<String, StoredObject> objects = mBuckets.get(bucket);
    if (objects == null)
    {
      error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist");
      return;
    }
    switch (method)
    {
      case "HEAD":
        exchange.sendResponseHeaders(200, -1);
        return;
      case "DELETE":
        if (!objects.isEmpty())
        {
          error(exchange, 409, "BucketNotEmpty", "The bucket you tried to delete is not empty");
          return;
        }
        mBuckets.remove(bucket);
        exchange.sendResponseHeaders(204, -1);
        return;
      case "POST":
        if (query.containsKey("delete"))
        {
          deleteObjects(exchange, objects, "url".equals(query.get("encoding-type")));
          return;
        }
        break;
      case "GET":
        if (query.containsKey("acl"))
        {
          // This ACL is fixed, with FULL_CONTROL for an owner named owner whatever the bucket, and
          // no ACL is stored. A PUT with ?acl takes the create-bucket path above and changes
          // nothing, unlike S3.
          send(exchange, 200, "<AccessControlPolicy><Owner><ID>owner</ID></Owner><AccessControlList>"
            + "<Grant><Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"CanonicalUser\">"
            + "<ID>owner</ID></Grantee><Permission>FULL_CONTROL</Permission></Grant></AccessControlList>"
            + "</AccessControlPolicy>");
          return;
        }
        if (query.containsKey("uploads"))
        {
          listUploads(exchange, bucket);
          return;
        }
        if (query.containsKey("versions"))
        {
          listVersions(exchange, bucket, objects, query);
          return;
        }
        if (query.containsKey("location"))
        {
          send(exchange, 200, "<LocationConstraint/>");
          return;
        }
        // Only the version 1 listing is produced here. list-type=2, continuation-token and
        // start-after are ignored, whereas S3 answers a ListObjectsV2 request with KeyCount and
        // NextContinuationToken.
        listObjects(exchange, bucket, objects, query);
        return;
      default:
        break;
    }
    error(exchange, 400, "InvalidRequest", "Unsupported request " + method);
  }

  private void handleObject(HttpExchange exchange, String method, String bucket, String key, Map<String, String> query)
    throws Exception
  {
    NavigableMap<String, StoredObject> objects = mBuckets.get(bucket);
    if (objects == null)
    {
      readBody(exchange);
      error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist");
      return;
    }
    String storageClass = exchange.getRequestHeaders().getFirst("x-amz-storage-class");
    switch (method)
    {
      case "PUT":
        if (query.containsKey("partNumber") && query.containsKey("uploadId"))
        {
          Upload upload = mUploads.get(query.get("uploadId"));
          if (upload == null)
          {
            readBody(exchange);
            error(exchange, 404, "NoSuchUpload", "The specified upload does not exist");
            return;
          }
          byte[] part = readBody(exchange);
          synchronized (upload)
          {
            upload.mParts.put(Integer.parseInt(query.get("partNumber")), part);
          }
          exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(part) + "\"");
          send(exchange, 200, null);
          return;
        }
        String copySource = exchange.getRequestHeaders().getFirst("x-amz-copy-source");
        if (copySource == null)
        {
          copySource = exchange.getRequestHeaders().getFirst("x-oss-copy-source");
        }
        if (copySource != null)
        {
          readBody(exchange);
          copyObject(exchange, objects, key, decode(copySource), storageClass);
          return;
        }
        byte[] content = readBody(exchange);
        String eTag = md5Hex(content);
        objects.put(key, new StoredObject(content, eTag, storageClass));
        exchange.getResponseHeaders().set("ETag", "\"" + eTag + "\"");
        send(exchange, 200, null);
        return;
      case "POST":
        if (query.containsKey("uploads"))
        {
          readBody(exchange);
          String uploadId = UUID.randomUUID().toString();
          mUploads.put(uploadId, new Upload(bucket, key, storageClass));
          send(exchange, 200, "<InitiateMultipartUploadResult><Bucket>" + xml(bucket) + "</Bucket><Key>" + xml(key)
            + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
          return;
        }
        if (query.containsKey("uploadId"))
        {
          completeUpload(exchange, objects, key, query.get("uploadId"));
          return;
        }
        break;
      case "DELETE":
        readBody(exchange);
        if (query.containsKey("uploadId"))
        {
          if (mUploads.remove(query.get("uploadId")) == null)
          {
            error(exchange, 404, "NoSuchUpload", "The specified upload does not exist");
            return;
          }
        }
        else
        {
          objects.remove(key);
        }
        exchange.sendResponseHeaders(204, -1);
        return;
      case "HEAD":
      case "GET":
        StoredObject object = objects.get(key);
        if (object == null)
        {
          error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
          return;
        }
        getObject(exchange, method.equals("HEAD"), object);
        return;
      default:
        break;
    }
    error(exchange, 400, "InvalidRequest", "Unsupported request " + method);
  }

  private void getObject(HttpExchange exchange, boolean head, StoredObject object) throws IOException
  {
    byte[] content = object.mContent;
    int from = 0;
    int to = content.length - 1;
    int status = 200;
    String range = exchange.getRequestHeaders().getFirst("Range");
    Matcher matcher = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
    if (matcher != null && matcher.matches() && content.length > 0)
    {
      if (!matcher.group(1).isEmpty())
      {
        from = Integer.parseInt(matcher.group(1));
        if (!matcher.group(2).isEmpty())
        {
          to = (int) Math.min(Long.parseLong(matcher.group(2)), content.length - 1);
        }
      }
      else if (!matcher.group(2).isEmpty())
      {
        from = Math.max(0, content.length - Integer.parseInt(matcher.group(2)));
      }
      if (from > to)
      {
        error(exchange, 416, "InvalidRange", "The requested range is not satisfiable");
        return;
      }
      status = 206;
      exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
    }
    int length = content.length == 0 ? 0 : to - from + 1;
    exchange.getResponseHeaders().set("ETag", "\"" + object.mETag + "\"");
    exchange.getResponseHeaders().set("Last-Modified", httpDate(object.mLastModified));
    // The type is always application/octet-stream and no x-amz-meta headers come back, because PUT
    // keeps only the bytes and storage class. S3 returns the content type and user metadata given
    // at upload.
    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
    exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
    if (!object.mStorageClass.equals("STANDARD"))
    {
      exchange.getResponseHeaders().set("x-amz-storage-class", object.mStorageClass);
    }
    if (head)
    {
      exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
      exchange.sendResponseHeaders(status, -1);
      return;
    }
    exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
    if (length > 0)
    {
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(content, from, length);
      }
    }
  }

  private void copyObject(HttpExchange exchange, NavigableMap<String, StoredObject> objects, String key,
    String copySource, String storageClass) throws IOException
  {
    String source = copySource.startsWith("/") ? copySource.substring(1) : copySource;
    int slash = source.indexOf('/');
    NavigableMap<String, StoredObject> sourceBucket = slash < 0 ? null : mBuckets.get(source.substring(0, slash));
    StoredObject sourceObject = sourceBucket == null ? null : sourceBucket.get(source.substring(slash + 1));
    if (sourceObject == null)
    {
      error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
      return;
    }
    StoredObject copy = new StoredObject(sourceObject.mContent, sourceObject.mETag,
      storageClass != null ? storageClass : sourceObject.mStorageClass);
    objects.put(key, copy);
    send(exchange, 200, "<CopyObjectResult><LastModified>" + isoDate(copy.mLastModified)
      + "</LastModified><ETag>\"" + copy.mETag + "\"</ETag></CopyObjectResult>");
  }

  private void completeUpload(HttpExchange exchange, NavigableMap<String, StoredObject> objects, String key,
    String uploadId) throws Exception
  {
    String body = new String(readBody(exchange), StandardCharsets.UTF_8);
    Upload upload = mUploads.remove(uploadId);
    if (upload == null)
    {
      error(exchange, 404, "NoSuchUpload", "The specified upload does not exist");
      return;
    }
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    MessageDigest md5s = MessageDigest.getInstance("MD5");
    Matcher parts = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(body);
    int count = 0;
    // Part ETags named in the completion body and part sizes are not checked here, and parts are
    // joined in the order listed. S3 refuses a wrong part ETag (InvalidPart), a part other than
    // the last under its minimum size (EntityTooSmall) and part numbers out of ascending order
    // (InvalidPartOrder).
    while (parts.find())
    {
      byte[] part = upload.mParts.get(Integer.parseInt(parts.group(1)));
      if (part == null)
      {
        error(exchange, 400, "InvalidPart", "One or more of the specified parts could not be found.");
        return;
      }
      content.write(part);
      md5s.update(MessageDigest.getInstance("MD5").digest(part));
      count++;
    }
    String eTag = toHex(md5s.digest()) + "-" + count;
    objects.put(key, new StoredObject(content.toByteArray(), eTag, upload.mStorageClass));
    send(exchange, 200, "<CompleteMultipartUploadResult><Bucket>" + xml(upload.mBucket) + "</Bucket><Key>"
      + xml(key) + "</Key><ETag>\"" + eTag + "\"</ETag></CompleteMultipartUploadResult>");
  }

  private void deleteObjects(HttpExchange exchange, NavigableMap<String, StoredObject> objects, boolean urlEncoding)
    throws IOException
  {
    String body = new String(readBody(exchange), StandardCharsets.UTF_8);
    boolean quiet = body.contains("<Quiet>true</Quiet>");
    StringBuilder result = new StringBuilder("<DeleteResult>");
    if (urlEncoding)
    {
      result.append("<EncodingType>url</EncodingType>");
    }
    Matcher keys = Pattern.compile("<Key>(.*?)</Key>", Pattern.DOTALL).matcher(body);
    while (keys.find())
    {
      String key = unxml(keys.group(1));
      objects.remove(key);
      if (!quiet)
      {
        result.append("<Deleted><Key>").append(encodeKey(key, urlEncoding)).append("</Key></Deleted>");
      }
    }
    send(exchange, 200, result.append("</DeleteResult>").toString());
  }

  private void listObjects(HttpExchange exchange, String bucket, NavigableMap<String, StoredObject> objects,
    Map<String, String> query) throws IOException
  {
    String prefix = query.getOrDefault("prefix", "");
    String delimiter = query.get("delimiter");
    String marker = query.getOrDefault("marker", "");
    int maxKeys = query.containsKey("max-keys") ? Integer.parseInt(query.get("max-keys")) : DEFAULT_MAX_KEYS;
    boolean urlEncoding = "url".equals(query.get("encoding-type"));

    List<String> keys = new ArrayList<>();
    TreeSet<String> commonPrefixes = new TreeSet<>();
    boolean truncated = false;
    String lastReturned = null;
    for (String key : objects.tailMap(marker, false).keySet())
    {
      if (!key.startsWith(prefix))
      {
        if (key.compareTo(prefix) > 0)
        {
          break;
        }
        continue;
      }
      String commonPrefix = null;
      if (delimiter != null && !delimiter.isEmpty())
      {
        int at = key.indexOf(delimiter, prefix.length());
        if (at >= 0)
        {
          commonPrefix = key.substring(0, at + delimiter.length());
        }
      }
      if (commonPrefix != null && commonPrefixes.contains(commonPrefix))
      {
        continue;
      }
      if (keys.size() + commonPrefixes.size() >= maxKeys)
      {
        truncated = true;
        break;
      }
      if (commonPrefix != null)
      {
        commonPrefixes.add(commonPrefix);
        lastReturned = commonPrefix;
      }
      else
      {
        keys.add(key);
        lastReturned = key;
      }
    }

    StringBuilder xml = new StringBuilder("<ListBucketResult><Name>").append(xml(bucket)).append("</Name>");
    xml.append("<Prefix>").append(encodeKey(prefix, urlEncoding)).append("</Prefix>");
    xml.append("<Marker>").append(encodeKey(marker, urlEncoding)).append("</Marker>");
    xml.append("<MaxKeys>").append(maxKeys).append("</MaxKeys>");
    if (delimiter != null)
    {
      xml.append("<Delimiter>").append(encodeKey(delimiter, urlEncoding)).append("</Delimiter>");
    }
    if (urlEncoding)
    {
      xml.append("<EncodingType>url</EncodingType>");
    }
    xml.append("<IsTruncated>").append(truncated).append("</IsTruncated>");
    // NextMarker is sent on every truncated page, with or without a delimiter. S3 sends it only
    // when a delimiter was given.
    if (truncated && lastReturned != null)
    {
      // Keys under a returned common prefix are skipped on the next page too.
      String next = commonPrefixes.contains(lastReturned) ? lastReturned + Character.MAX_VALUE : lastReturned;
      xml.append("<NextMarker>").append(encodeKey(next, urlEncoding)).append("</NextMarker>");
    }
    for (String key : keys)
    {
      StoredObject object = objects.get(key);
      if (object == null)
      {
        continue;
      }
      xml.append("<Contents><Key>").append(encodeKey(key, urlEncoding)).append("</Key>")
        .append("<LastModified>").append(isoDate(object.mLastModified)).append("</LastModified>")
        .append("<ETag>\"").append(object.mETag).append("\"</ETag>")
        .append("<Size>").append(object.mContent.length).append("</Size>")
        .append("<StorageClass>").append(object.mStorageClass).append("</StorageClass>")
        .append("<Owner><ID>owner</ID><DisplayName>owner</DisplayName></Owner><Type>Normal</Type></Contents>");
    }
    for (String commonPrefix : commonPrefixes)
    {
      xml.append("<CommonPrefixes><Prefix>").append(encodeKey(commonPrefix, urlEncoding)).append("</Prefix></CommonPrefixes>");
    }
    send(exchange, 200, xml.append("</ListBucketResult>").toString());
  }

  private void listVersions(HttpExchange exchange, String bucket, NavigableMap<String, StoredObject> objects,
    Map<String, String> query) throws IOException
  {
    String prefix = query.getOrDefault("prefix", "");
    boolean urlEncoding = "url".equals(query.get("encoding-type"));
    StringBuilder xml = new StringBuilder("<ListVersionsResult><Name>").append(xml(bucket)).append("</Name>")
      .append("<Prefix>").append(encodeKey(prefix, urlEncoding)).append("</Prefix>")
      .append("<IsTruncated>false</IsTruncated>");
    if (urlEncoding)
    {
      xml.append("<EncodingType>url</EncodingType>");
    }
    // Each key is listed as its only version, with version id null. No older versions are kept,
    // and a PUT ?versioning falls into bucket creation, so the bucket always lists as unversioned.
    for (Map.Entry<String, StoredObject> entry : objects.entrySet())
    {
      if (entry.getKey().startsWith(prefix))
      {
        xml.append("<Version><Key>").append(encodeKey(entry.getKey(), urlEncoding)).append("</Key>")
          .append("<VersionId>null</VersionId><IsLatest>true</IsLatest>")
          .append("<LastModified>").append(isoDate(entry.getValue().mLastModified)).append("</LastModified>")
          .append("<ETag>\"").append(entry.getValue().mETag).append("\"</ETag>")
          .append("<Size>").append(entry.getValue().mContent.length).append("</Size></Version>");
      }
    }
    send(exchange, 200, xml.append("</ListVersionsResult>").toString());
  }

  private void listUploads(HttpExchange exchange, String bucket) throws IOException
  {
    StringBuilder xml = new StringBuilder("<ListMultipartUploadsResult><Bucket>").append(xml(bucket))
      .append("</Bucket><IsTruncated>false</IsTruncated>");
    // All uploads of the bucket come in one untruncated page here, with prefix, key-marker and
    // max-uploads ignored. S3 pages this listing.
    for (Map.Entry<String, Upload> entry : mUploads.entrySet())
    {
      if (entry.getValue().mBucket.equals(bucket))
      {
        xml.append("<Upload><Key>").append(xml(entry.getValue().mKey)).append("</Key><UploadId>")
          .append(entry.getKey()).append("</UploadId><Initiated>").append(isoDate(entry.getValue().mInitiated.getTime()))
          .append("</Initiated></Upload>");
      }
    }
    send(exchange, 200, xml.append("</ListMultipartUploadsResult>").toString());
  }

  private void listBuckets(HttpExchange exchange) throws IOException
  {
    readBody(exchange);
    StringBuilder xml = new StringBuilder("<ListAllMyBucketsResult><Owner><ID>owner</ID></Owner><Buckets>");
    for (String bucket : new TreeSet<>(mBuckets.keySet()))
    {
      // CreationDate is the time of the listing, not of creation, because no date is kept for a
      // bucket.
      xml.append("<Bucket><Name>").append(xml(bucket)).append("</Name><CreationDate>")
        .append(isoDate(System.currentTimeMillis())).append("</CreationDate></Bucket>");
    }
    send(exchange, 200, xml.append("</Buckets></ListAllMyBucketsResult>").toString());
  }

  /**
   * The request body; an "aws-chunked" body, as V4 signing streams it, is decoded.
   */
  private static byte[] readBody(HttpExchange exchange) throws IOException
  {
    byte[] body;
    try (InputStream in = exchange.getRequestBody())
    {
      body = in.readAllBytes();
    }
    String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
    String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
    if ((sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked")))
    {
      return decodeAwsChunked(body);
    }
    return body;
  }

  private static byte[] decodeAwsChunked(byte[] body)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int position = 0;
    while (position < body.length)
    {
      int lineEnd = indexOfCrLf(body, position);
      if (lineEnd < 0)
      {
        break;
      }
      String header = new String(body, position, lineEnd - position, StandardCharsets.US_ASCII);
      int size = Integer.parseInt(header.split(";")[0].trim(), 16);
      position = lineEnd + 2;
      if (size == 0)
      {
        break;
      }
      out.write(body, position, size);
      position += size + 2;
    }
    return out.toByteArray();
  }

  private static int indexOfCrLf(byte[] bytes, int from)
  {
    for (int i = from; i < bytes.length - 1; i++)
    {
      if (bytes[i] == '\r' && bytes[i + 1] == '\n')
      {
        return i;
      }
    }
    return -1;
  }

  private static void send(HttpExchange exchange, int status, String xml) throws IOException
  {
    if (xml == null)
    {
      exchange.sendResponseHeaders(status, -1);
      return;
    }
    byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/xml");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }

  private static void error(HttpExchange exchange, int status, String code, String message) throws IOException
  {
    exchange.getResponseHeaders().set("x-amz-request-id", UUID.randomUUID().toString());
    if (exchange.getRequestMethod().equals("HEAD"))
    {
      exchange.sendResponseHeaders(status, -1);
      return;
    }
    send(exchange, status, "<Error><Code>" + code + "</Code><Message>" + xml(message) + "</Message></Error>");
  }

  private static Map<String, String> parseQuery(String rawQuery)
  {
    Map<String, String> query = new LinkedHashMap<>();
    if (rawQuery == null || rawQuery.isEmpty())
    {
      return query;
    }
    for (String pair : rawQuery.split("&"))
    {
      int equals = pair.indexOf('=');
      if (equals < 0)
      {
        query.put(decode(pair), "");
      }
      else
      {
        query.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
      }
    }
    return query;
  }

  private static String decode(String value)
  {
    return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  private static String encodeKey(String key, boolean urlEncoding)
  {
    if (!urlEncoding)
    {
      return xml(key);
    }
    return URLEncoder.encode(key, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/");
  }

  private static String xml(String value)
  {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static String unxml(String value)
  {
    return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
      .replace("&amp;", "&");
  }

  private static String md5Hex(byte[] content) throws IOException
  {
    try
    {
      return toHex(MessageDigest.getInstance("MD5").digest(content));
    }
    catch (Exception e)
    {
      throw new IOException(e);
    }
  }

  private static String toHex(byte[] bytes)
  {
    StringBuilder hex = new StringBuilder();
    for (byte b : bytes)
    {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  private static String isoDate(long millis)
  {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }

  private static String httpDate(long millis)
  {
    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format.format(new Date(millis));
  }
}
