/*
 * Stand-in for the host mail server's ZAL layer: the host's Utils. Item metadata is kept in a
 * plain bencoded form here (maps "d...e", lists "l...e", numbers "i...e", strings "<length>:<text>");
 * decode gives back what encode was given, numbers as Long.
 */
package org.openzal.zal;

import org.openzal.zal.soap.SoapTransport;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class Utils
{
  public static String exceptionToString(Throwable exception)
  {
    StringBuilder stringBuilder = new StringBuilder(128);
    Throwable th = exception;
    while (th != null)
    {
      addStackTraceElements(stringBuilder, th);
      th = th.getCause();
      if (th != null)
      {
        stringBuilder.append("Caused by: ");
      }
    }
    return stringBuilder.toString();
  }

  public static void addStackTraceElements(StringBuilder stringBuilder, Throwable exception)
  {
    stringBuilder.append(exception.toString()).append('\n');
    for (StackTraceElement element : exception.getStackTrace())
    {
      stringBuilder.append("\tat ").append(element).append('\n');
    }
  }

  public static String encodeFSSafeBase64(byte[] data)
  {
    return Base64.getUrlEncoder().encodeToString(data);
  }

  /*
   * True when the stream starts with the gzip magic number. Where the stream supports mark, it is
   * left where it was.
   */
  public static boolean isGzipped(InputStream inputStream) throws IOException
  {
    boolean mark = inputStream.markSupported();
    if (mark)
    {
      inputStream.mark(2);
    }
    int first = inputStream.read();
    int second = first < 0 ? -1 : inputStream.read();
    if (mark)
    {
      inputStream.reset();
    }
    return first >= 0 && second >= 0 && ((second << 8) | first) == GZIPInputStream.GZIP_MAGIC;
  }

  public static boolean isValidInternetAddress(String address)
  {
    try
    {
      new InternetAddress(address, true).validate();
      return address.contains("@");
    }
    catch (AddressException e)
    {
      return false;
    }
  }

  /*
   * Copies in to out; each stream is closed afterwards where asked.
   */
  public static long copy(InputStream in, boolean closeIn, OutputStream out, boolean closeOut) throws IOException
  {
    try
    {
      return in.transferTo(out);
    }
    finally
    {
      if (closeIn)
      {
        in.close();
      }
      if (closeOut)
      {
        out.close();
      }
    }
  }

  /*
   * Adds value under key, turning a single value into a list when the key already holds one.
   */
  @SuppressWarnings("unchecked")
  public static void addToMultiMap(Map<String, Object> map, String key, String value)
  {
    Object current = map.get(key);
    if (current == null)
    {
      map.put(key, value);
    }
    else if (current instanceof String)
    {
      map.put(key, new String[]{(String) current, value});
    }
    else if (current instanceof String[])
    {
      String[] values = (String[]) current;
      String[] more = new String[values.length + 1];
      System.arraycopy(values, 0, more, 0, values.length);
      more[values.length] = value;
      map.put(key, more);
    }
    else if (current instanceof Collection)
    {
      ((Collection<Object>) current).add(value);
    }
  }

  /*
   * The URL of the path as the domain's users reach it: the domain's public service hostname,
   * protocol and port where they are set, the server's mail service otherwise.
   */
  public static String getPublicURLForDomain(Server server, Domain domain, String path)
  {
    String hostname = domain == null ? null : domain.getPublicHostname();
    if (hostname == null || hostname.isEmpty())
    {
      return server.getServiceURL(path);
    }
    String protocol = domain.getPublicProtocol();
    if (protocol == null || protocol.isEmpty())
    {
      protocol = server.isMailModeHttps() ? "https" : "http";
    }
    String port = domain.getAttr(ProvisioningImp.A_zimbraPublicServicePort, false);
    return protocol + "://" + hostname + (port == null || port.isEmpty() ? "" : ":" + port) + (path == null ? "" : path);
  }

  /*
   * The stand-in keeps no parsed messages apart from the mailboxes' item caches: those are
   * emptied, so the next read goes back to the store.
   */
  public static void purgeMessageCache(String digest)
  {
    MailboxManagerImp.clearAllItemCaches();
  }

  /*
   * Asks every server to drop the given accounts from its cache. The stand-in's servers share one
   * directory, so the request goes to its Provisioning.flushCache (which has no cache to empty,
   * see ProvisioningImp). Without a transport to send it on, it fails as a request would.
   */
  public static void flushAllServersCache(SoapTransport transport, List<String> accountIds) throws IOException
  {
    if (transport == null)
    {
      throw new IOException("no transport");
    }
    new ProvisioningImp().flushCache(CacheEntryType.account, accountIds);
  }

  public static String encode(Map<String, Object> map)
  {
    StringBuilder sb = new StringBuilder();
    encodeValue(sb, map);
    return sb.toString();
  }

  public static Map<String, Object> decode(String encoded)
  {
    if (encoded == null || encoded.isEmpty())
    {
      return new LinkedHashMap<String, Object>();
    }
    int[] pos = {0};
    Object value = decodeValue(encoded, pos);
    if (!(value instanceof Map) || pos[0] != encoded.length())
    {
      throw new IllegalArgumentException("not encoded metadata: " + encoded);
    }
    @SuppressWarnings("unchecked")
    Map<String, Object> map = (Map<String, Object>) value;
    return map;
  }

  private static void encodeValue(StringBuilder sb, Object value)
  {
    if (value instanceof Map)
    {
      sb.append('d');
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
      {
        if (entry.getValue() == null)
        {
          continue;
        }
        encodeValue(sb, String.valueOf(entry.getKey()));
        encodeValue(sb, entry.getValue());
      }
      sb.append('e');
    }
    else if (value instanceof Collection || value instanceof Object[])
    {
      sb.append('l');
      for (Object element : value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value))
      {
        encodeValue(sb, element);
      }
      sb.append('e');
    }
    else if (value instanceof Number)
    {
      sb.append('i').append(((Number) value).longValue()).append('e');
    }
    else if (value instanceof Boolean)
    {
      sb.append('i').append((Boolean) value ? 1 : 0).append('e');
    }
    else if (value instanceof Metadata)
    {
      encodeValue(sb, ((Metadata) value).asMap());
    }
    else
    {
      String text = String.valueOf(value);
      sb.append(text.length()).append(':').append(text);
    }
  }

  private static Object decodeValue(String s, int[] pos)
  {
    if (pos[0] >= s.length())
    {
      throw new IllegalArgumentException("encoded metadata ends early: " + s);
    }
    char c = s.charAt(pos[0]);
    if (c == 'd')
    {
      pos[0]++;
      Map<String, Object> map = new LinkedHashMap<String, Object>();
      while (pos[0] < s.length() && s.charAt(pos[0]) != 'e')
      {
        Object key = decodeValue(s, pos);
        map.put(String.valueOf(key), decodeValue(s, pos));
      }
      pos[0]++;
      return map;
    }
    if (c == 'l')
    {
      pos[0]++;
      List<Object> list = new ArrayList<Object>();
      while (pos[0] < s.length() && s.charAt(pos[0]) != 'e')
      {
        list.add(decodeValue(s, pos));
      }
      pos[0]++;
      return list;
    }
    if (c == 'i')
    {
      int end = s.indexOf('e', pos[0]);
      if (end < 0)
      {
        throw new IllegalArgumentException("unterminated number in encoded metadata: " + s);
      }
      long number = Long.parseLong(s.substring(pos[0] + 1, end));
      pos[0] = end + 1;
      return number;
    }
    int colon = s.indexOf(':', pos[0]);
    if (colon < 0)
    {
      throw new IllegalArgumentException("bad string in encoded metadata: " + s);
    }
    int length = Integer.parseInt(s.substring(pos[0], colon));
    if (colon + 1 + length > s.length())
    {
      throw new IllegalArgumentException("string runs past the end of encoded metadata: " + s);
    }
    pos[0] = colon + 1 + length;
    return s.substring(colon + 1, colon + 1 + length);
  }
}
