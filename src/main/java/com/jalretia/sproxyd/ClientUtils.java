/*
 * Runs HTTP requests with Apache HttpClient and maps response status codes to exceptions. The
 * private executeAndClose sets the request headers, executes the request, and gathers the response
 * headers into a map. It then passes the status to manageResponse, which returns only for 200 and
 * throws otherwise. The close flag decides who owns the response: executeAndClose closes it on
 * every exit. execute returns it open for the caller to read and close, and closes it itself only
 * when a runtime exception escapes.
 */
package com.jalretia.sproxyd;

import com.jalretia.sproxyd.exception.http.BadRequest;
import com.jalretia.sproxyd.exception.http.InternalServerError;
import com.jalretia.sproxyd.exception.http.LockedResource;
import com.jalretia.sproxyd.exception.http.NotFound;
import com.jalretia.sproxyd.exception.http.NotModifiedSince;
import com.jalretia.sproxyd.exception.http.PartialContent;
import com.jalretia.sproxyd.exception.http.PreconditionFailed;
import com.jalretia.sproxyd.exception.http.RequestRangeNotSatisfiable;
import com.jalretia.sproxyd.exception.http.UnprocessableEntity;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;

class ClientUtils
{
  private ClientUtils()
  {
  }


  /**
   * When a header name repeats, each later value overwrites the earlier one, so only the last
   * value is kept.
   */
  static Map<String, String> headersToMap(HeaderIterator iterator)
  {
    Map<String, String> map = new HashMap<>();

    while (iterator.hasNext())
    {
      Header header = iterator.nextHeader();

      map.put(header.getName(), header.getValue());
    }

    return map;
  }


  static void manageResponse(
          int status,
          URL url,
          String path,
          Map<String, String> requestHeaders,
          Map<String, String> responseHeaders)
  {
    final String endpoint = url.toString();

    // Only 200 passes; any other status throws, including 2xx codes such as 201 or 204, which
    // reach the default UnsupportedOperationException.
    switch (status)
    {
      case HttpStatus.SC_OK:
        break;
      case HttpStatus.SC_PARTIAL_CONTENT:
        throw new PartialContent(endpoint, path);
      case HttpStatus.SC_NOT_MODIFIED:
        throw new NotModifiedSince(endpoint, path, requestHeaders, responseHeaders);
      case HttpStatus.SC_BAD_REQUEST:
        throw new BadRequest(endpoint, path);
      case HttpStatus.SC_NOT_FOUND:
        throw new NotFound(endpoint, path);
      case HttpStatus.SC_PRECONDITION_FAILED:
        throw new PreconditionFailed(endpoint, path, requestHeaders, responseHeaders);
      case HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE:
        throw new RequestRangeNotSatisfiable(endpoint, path, requestHeaders, responseHeaders);
      case HttpStatus.SC_UNPROCESSABLE_ENTITY:
        throw new UnprocessableEntity(endpoint, path, requestHeaders, responseHeaders);
      case HttpStatus.SC_LOCKED:
        throw new LockedResource(endpoint, path);
      case HttpStatus.SC_INTERNAL_SERVER_ERROR:
        throw new InternalServerError(endpoint, path);

      default:
        throw new UnsupportedOperationException("Unsupported status code " + status);
    }
  }


  /**
   * Any exception from close is ignored, including the NullPointerException from a null element,
   * so a null response is skipped harmlessly.
   */
  static void closeQuietly(Closeable... closeables)
  {
    for (Closeable closeable : closeables)
    {
      try
      {
        closeable.close();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * The finally block closes the returned response, so the caller receives it already closed.
   */
  static CloseableHttpResponse executeAndClose(
          CloseableHttpClient client, URL endpoint, String path,
          HttpUriRequest httpRequest, Map<String, String> requestHeaders)
          throws IOException
  {
    return executeAndClose(client, endpoint, path, httpRequest, requestHeaders, true);
  }

  static CloseableHttpResponse execute(
        CloseableHttpClient client, URL endpoint, String path,
        HttpUriRequest httpRequest, Map<String, String> requestHeaders)
        throws IOException
  {
    return executeAndClose(client, endpoint, path, httpRequest, requestHeaders, false);
  }

  private static CloseableHttpResponse executeAndClose(
          CloseableHttpClient client, URL endpoint, String path,
          HttpUriRequest httpRequest, Map<String, String> requestHeaders,
          boolean close)
          throws IOException
  {
    CloseableHttpResponse response = null;

    try
    {
      // setHeader replaces any header of the same name already on the request rather than adding a
      // second one.
      if (!requestHeaders.isEmpty())
      {
        requestHeaders.forEach(httpRequest::setHeader);
      }

      response = client.execute(httpRequest, HttpClientContext.create());

      final int statusCode = response.getStatusLine().getStatusCode();

      final Map<String, String> responseHeaders = headersToMap(response.headerIterator());

      // This runs before the return, so a non-200 status throws and the catch below decides
      // whether to close the response.
      ClientUtils.manageResponse(statusCode, endpoint, path, requestHeaders, responseHeaders);

      return response;
    }
    catch (RuntimeException e)
    {
      // The close is done here only when finally will not do it, which avoids a double close and
      // keeps an unreturned response from leaking.
      if (!close)
      {
        ClientUtils.closeQuietly(response);
      }
      throw e;
    }
    finally
    {
      if (close)
      {
        ClientUtils.closeQuietly(response);
      }
    }
  }
}
