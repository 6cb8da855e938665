/*
 * Downloads a URL over HTTP into a virtual-file-system file and checks the MD5 of the bytes
 * written. downloadFile fetches with retries through execute, removes any existing file, and
 * hashes the body while copying it. It then compares the digest with the value getExpectedMD5
 * finds in a response header, a companion .md5 file or the ETag. If none is found, no check is
 * made.
 */
package com.jalretia.utils;

import com.jalretia.backport.HttpProxyUtil;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.File;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class DownloadHelper
{

  private static final int    HTTP_OK             = 200;
  private static final String JALRETIA_MD5_HEADER  = "x-jalretia-md5";
  private static final String AMAZON_MD5_HEADER   = "ETag";

  public File downloadFile(String url,
    File file) throws Exception
  {
    ZELog.core.info("Downloading " + url);

    HttpResponse response = download(url);

    DigestInputStream in = null;
    OutputStream out = null;
    try
    {
      if (file.exists().syncAndGet())
      {
        file.remove().syncAndGet();
      }

      in = new DigestInputStream(response.getEntity().getContent(), MessageDigest.getInstance("MD5"));
      out = file.openOutputStreamWrapper();

      IOUtils.copy(in, out);
    }
    finally
    {
      if (in != null)
      {
        in.close();
      }

      if (out != null)
      {
        out.close();
      }
    }

    ZELog.core.info("Downloaded " + file.getPath());

    // The digest built up while IOUtils.copy read the stream, so it is complete here even though
    // the stream is closed. The comparison ignores case because the .md5 path upper-cases its
    // value.
    String actualMD5 = org.openzal.zal.tools.JarUtils.printableByteArray(in.getMessageDigest().digest());
    String expectedMD5 = getExpectedMD5(response, url);
    if (expectedMD5 != null && !expectedMD5.equalsIgnoreCase(actualMD5)) {
      throw new RuntimeException(
        "Download ("+url+") failed: MD5 mismatch\n expected "+expectedMD5+"\n actual   "+actualMD5);
    }

    return file;
  }

  private HttpResponse download(String url) throws Exception {

    HttpGet getMethod = new HttpGet(url);

    CloseableHttpClient httpClient = HttpClients.createDefault();
    HttpResponse response = execute(httpClient, getMethod);

    HttpEntity urlEntity = response.getEntity();
    if (urlEntity == null)
    {
      throw new RuntimeException("Unable to download " + url);
    }

    return response;
  }

  /**
   * Tries these in order: the custom header, then the first 32 characters of url + ".md5"
   * upper-cased, then the ETag with quotes removed. Any failure fetching the .md5 file, including
   * a non-200 reply after retries, falls through to the ETag. With neither available, null turns
   * off the check.
   */
  private @Nullable String getExpectedMD5(HttpResponse response, String url) {
    if (response.getFirstHeader(JALRETIA_MD5_HEADER)!=null) {
      // jalretia url -> get md5 from http header
      return response.getFirstHeader(JALRETIA_MD5_HEADER).getValue();
    } else {
      // amazon url -> get md5 from .md5 file, or if not present use ETag
      try {
        InputStream md5Content = download(url + ".md5").getEntity().getContent();
        try {
          String expectedMD5 = ZEUtils.toString(md5Content);
          return expectedMD5.substring(0, Math.min(expectedMD5.length(), 32)).toUpperCase();
        } finally {
          md5Content.close();
        }
      } catch (Throwable t) {
        if (response.getFirstHeader(AMAZON_MD5_HEADER)!=null) {
          return response.getFirstHeader(AMAZON_MD5_HEADER).getValue().replaceAll("\"", "");
        } else {
          return null;
        }
      }

    }
  }

  private HttpResponse execute(final HttpClient httpClient, final HttpGet getMethod) throws Exception
  {
    HttpClient hc = httpClient;
    // Two retries allow three attempts in all: retry-- > 0 passes at 2 and 1 and fails at 0, which
    // rethrows the last exception.
    int retry = 2;
    while (true)
    {
      try
      {
        HttpResponse response = hc.execute(getMethod);
        final int responseCode = response.getStatusLine().getStatusCode();
        // A non-200 status becomes an exception after the body is drained, so it is caught below
        // and retried like a network error.
        if (responseCode != HTTP_OK)
        {
          EntityUtils.consume(response.getEntity());
          throw new RuntimeException("Unable to download " + getMethod.getURI() + " (response code " + responseCode + ")");
        }
        return response;
      }
      catch(Exception t)
      {
        // The failed client is closed and replaced by one from HttpProxyUtil.configureProxy for
        // the next attempt.
        HttpClientUtils.closeQuietly(hc);
        if (retry-- > 0)
        {
          hc = HttpProxyUtil.configureProxy(getMethod);
        }
        else
        {
          throw t;
        }
      }
    }
  }
}
