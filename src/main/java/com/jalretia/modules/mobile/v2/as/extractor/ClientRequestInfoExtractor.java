/*
 * Turns an ActiveSync HTTP request into a ClientRequestInfo. Credentials come from the
 * Authorization header, then command, device id, device type and extra parameters from the query,
 * then protocol version, policy key, user agent and client addresses. extract picks the query form
 * by looking for an '=' left after trailing base64 padding is stripped. Plain queries go through
 * parsePlainQuery; the others are URL-decoded, base64-decoded and walked by BinaryQuery, and both
 * paths fill the same parameters map. The binary form overrides the version header, and it
 * overrides the policy key header when it carries a four-byte key.
 */
package com.jalretia.modules.mobile.v2.as.extractor;

import com.google.inject.Singleton;
import com.jalretia.modules.auth.exceptions.AuthenticationParsingException;
import com.jalretia.modules.auth.mechanism.as.AuthorizationInfo;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.exceptions.InvalidRequestException;
import com.jalretia.modules.mobile.v2.as.exceptions.RequestParsingException;
import com.jalretia.modules.mobile.v2.as.requests.ClientRequestInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads what an ActiveSync HTTP request says of itself. The query is either plain
 * ("Cmd=Sync&User=...&DeviceId=...&DeviceType=...") or, from 12.1 on, the base64 form of the
 * binary query the protocol defines; the protocol version and policy key then travel in the query
 * instead of the headers.
 */
@Singleton
public class ClientRequestInfoExtractor
{
  private static final String AUTHORIZATION_HEADER = "Authorization";
  private static final String VERSION_HEADER       = "MS-ASProtocolVersion";
  private static final String POLICY_KEY_HEADER    = "X-MS-PolicyKey";
  private static final String USER_AGENT_HEADER    = "User-Agent";
  private static final String FORWARDED_FOR_HEADER = "X-Forwarded-For";

  /**
   * Lookup tables indexed by the command and parameter codes of the binary query; slots left null
   * make a command code fail and make a parameter be dropped.
   */
  private static final String[] sCommandNames = new String[24];
  private static final String[] sParameterNames = new String[9];

  static
  {
    sCommandNames[0] = "Sync";
    sCommandNames[1] = "SendMail";
    sCommandNames[2] = "SmartForward";
    sCommandNames[3] = "SmartReply";
    sCommandNames[4] = "GetAttachment";
    sCommandNames[9] = "FolderSync";
    sCommandNames[10] = "FolderCreate";
    sCommandNames[11] = "FolderDelete";
    sCommandNames[12] = "FolderUpdate";
    sCommandNames[13] = "MoveItems";
    sCommandNames[14] = "GetItemEstimate";
    sCommandNames[15] = "MeetingResponse";
    sCommandNames[16] = "Search";
    sCommandNames[17] = "Settings";
    sCommandNames[18] = "Ping";
    sCommandNames[19] = "ItemOperations";
    sCommandNames[20] = "Provision";
    sCommandNames[21] = "ResolveRecipients";
    sCommandNames[22] = "ValidateCert";
    sCommandNames[23] = "Find";

    sParameterNames[0] = "AttachmentName";
    sParameterNames[1] = "CollectionId";
    sParameterNames[3] = "ItemId";
    sParameterNames[4] = "LongId";
    sParameterNames[6] = "Occurrence";
    sParameterNames[7] = "Options";
    sParameterNames[8] = "User";
  }

  /**
   * Credentials are checked before the query is read, so a request without them fails with
   * InvalidRequestException whatever its query holds.
   */
  public ClientRequestInfo extract(EASRequestWrapperOptions options)
    throws RequestParsingException, InvalidRequestException, AuthenticationParsingException
  {
    HttpServletRequest request = options.getRequest();

    String authorization = request.getHeader(AUTHORIZATION_HEADER);
    if (authorization == null || authorization.trim().isEmpty())
    {
      throw new InvalidRequestException("The request carries no credentials");
    }
    AuthorizationInfo authorizationInfo = options.getAuthorizationInfoParser().parse(authorization.trim());

    Map<String, String> parameters = new HashMap<String, String>();
    String commandType = "";
    String deviceId = "";
    String deviceType = "";
    String versionValue = request.getHeader(VERSION_HEADER);
    String policyKey = request.getHeader(POLICY_KEY_HEADER);

    String query = request.getQueryString();
    if (query != null && !query.isEmpty())
    {
      // Trailing '=' is base64 padding, so it is stripped before the test: "Cmd=Sync&DeviceId=x"
      // keeps its '=' and is read as plain, while a base64 query ending in "==" has none left and
      // is decoded; a query with no '=' at all also takes the binary path.
      if (query.replaceAll("=+$", "").contains("="))
      {
        parsePlainQuery(query, parameters);
        // Removing the three fixed keys leaves only the other parameters in the map; a missing key
        // becomes an empty string.
        commandType = orEmpty(parameters.remove("Cmd"));
        deviceId = orEmpty(parameters.remove("DeviceId"));
        deviceType = orEmpty(parameters.remove("DeviceType"));
      }
      else
      {
        byte[] data;
        try
        {
          // The query is URL-decoded first because its base64 text may arrive percent-encoded;
          // malformed base64 raises IllegalArgumentException, which is rewrapped below.
          data = Base64.getDecoder().decode(decode(query));
        }
        catch (IllegalArgumentException e)
        {
          throw new RequestParsingException("Invalid base64 query", e);
        }
        BinaryQuery binaryQuery = new BinaryQuery(data, parameters);
        commandType = binaryQuery.mCommand;
        deviceId = binaryQuery.mDeviceId;
        deviceType = binaryQuery.mDeviceType;
        // In binary form the version always comes from the query, while the header policy key
        // survives unless the query carries a four-byte one.
        versionValue = binaryQuery.mVersion;
        if (binaryQuery.mPolicyKey != null)
        {
          policyKey = binaryQuery.mPolicyKey;
        }
      }
    }

    // With no version in the header or the query, or only whitespace, the request is taken as 2.5.
    EasVersion easVersion = EasVersion.EAS_25;
    if (versionValue != null && !versionValue.trim().isEmpty())
    {
      try
      {
        easVersion = new EasVersion(versionValue);
      }
      catch (NumberFormatException e)
      {
        throw new RequestParsingException("Invalid protocol version " + versionValue, e);
      }
    }

    String sourceIp = request.getRemoteAddr();
    String originalIp = sourceIp;
    String forwardedFor = request.getHeader(FORWARDED_FOR_HEADER);
    if (forwardedFor != null && !forwardedFor.trim().isEmpty())
    {
      // The first entry of X-Forwarded-For is taken as the client address: for "a, b" originalIp
      // is "a", while sourceIp stays the immediate peer.
      originalIp = forwardedFor.split(",")[0].trim();
    }

    return new ClientRequestInfo(
      authorizationInfo.getUsername(),
      authorizationInfo.getPassword(),
      orEmpty(request.getHeader(USER_AGENT_HEADER)),
      commandType,
      deviceId,
      sourceIp,
      originalIp,
      deviceType,
      easVersion,
      policyKey == null ? "" : policyKey,
      parameters
    );
  }

  private static String orEmpty(String value)
  {
    return value == null ? "" : value;
  }

  private static String decode(String value) throws RequestParsingException
  {
    try
    {
      return URLDecoder.decode(value, "UTF-8");
    }
    catch (UnsupportedEncodingException | IllegalArgumentException e)
    {
      throw new RequestParsingException("Invalid query encoding", e);
    }
  }

  /**
   * Splits on '&' and then on the first '=' of each pair, so "a=b=c" maps a to "b=c" and "flag"
   * maps flag to "", and the empty pairs from "&&" are skipped; names and values are URL-decoded,
   * and a repeated name keeps its last value.
   */
  private static void parsePlainQuery(String query, Map<String, String> parameters) throws RequestParsingException
  {
    for (String pair : query.split("&"))
    {
      if (pair.isEmpty())
      {
        continue;
      }
      int separator = pair.indexOf('=');
      String name = separator < 0 ? pair : pair.substring(0, separator);
      String value = separator < 0 ? "" : pair.substring(separator + 1);
      parameters.put(decode(name), decode(value));
    }
  }

  /**
   * The binary query: version, command code, locale, device id, policy key, device type, then
   * tag-length-value parameters.
   */
  private static class BinaryQuery
  {
    private final String mVersion;
    private final String mCommand;
    private final String mDeviceId;
    private final String mPolicyKey;
    private final String mDeviceType;
    private final byte[] mData;
    private int          mPosition;

    /**
     * Reads the fixed fields in order, then each tag-length-value parameter into the caller's map;
     * a read past the end throws "Truncated query".
     */
    BinaryQuery(byte[] data, Map<String, String> parameters) throws RequestParsingException
    {
      mData = data;
      mPosition = 0;
      int version = readByte();
      // One byte holds the version times ten: 141 gives "14.1" and 121 gives "12.1".
      mVersion = (version / 10) + "." + (version % 10);
      int commandCode = readByte();
      if (commandCode >= sCommandNames.length || sCommandNames[commandCode] == null)
      {
        throw new RequestParsingException("Unknown command code " + commandCode);
      }
      mCommand = sCommandNames[commandCode];
      // Two locale bytes are read and discarded.
      readByte();
      readByte();
      mDeviceId = readString(readByte());
      int policyKeyLength = readByte();
      // A four-byte key is little-endian and unsigned; masking into a long keeps it positive, so
      // the bytes 01 00 00 80 give 2147483649.
      if (policyKeyLength == 4)
      {
        long key = (readByte() & 0xFFL) | ((readByte() & 0xFFL) << 8) | ((readByte() & 0xFFL) << 16)
          | ((readByte() & 0xFFL) << 24);
        mPolicyKey = String.valueOf(key);
      }
      else
      {
        // Any other length is skipped and leaves the header key in place; a length that runs past
        // the data makes the next read fail.
        mPosition += policyKeyLength;
        mPolicyKey = null;
      }
      mDeviceType = readString(readByte());
      while (mPosition < mData.length)
      {
        int tag = readByte();
        int length = readByte();
        // Tags without a name (2, 5, or 9 and above) are still read so the cursor stays aligned,
        // then dropped.
        String name = tag < sParameterNames.length ? sParameterNames[tag] : null;
        if (tag == 7)
        {
          // Options is a bit field: 1 SaveInSent, 2 AcceptMultiPart.
          int value = length > 0 ? readByte() : 0;
          // Only the first Options byte counts and the rest of its length is skipped: 1 gives
          // SaveInSent T and AcceptMultiPart F, 3 gives both T, and an empty value gives both F.
          mPosition += Math.max(0, length - 1);
          parameters.put("SaveInSent", (value & 1) != 0 ? "T" : "F");
          parameters.put("AcceptMultiPart", (value & 2) != 0 ? "T" : "F");
        }
        else
        {
          String value = readString(length);
          if (name != null)
          {
            parameters.put(name, value);
          }
        }
      }
    }

    private int readByte() throws RequestParsingException
    {
      if (mPosition >= mData.length)
      {
        throw new RequestParsingException("Truncated query");
      }
      return mData[mPosition++] & 0xFF;
    }

    /**
     * Lengths come from single bytes, so at most 255 bytes are read here.
     */
    private String readString(int length) throws RequestParsingException
    {
      if (mPosition + length > mData.length)
      {
        throw new RequestParsingException("Truncated query");
      }
      String value = new String(mData, mPosition, length, StandardCharsets.UTF_8);
      mPosition += length;
      return value;
    }
  }
}
