/*
 * Stand-in for the host mail server's ZAL layer: ZimbraContext, one element of a SOAP request as
 * its handler sees it: the element's name, its parameters and child elements, who sent the
 * request, for which account, from where, over which HTTP request.
 */
package org.openzal.zal.soap;

import javax.servlet.http.HttpServletRequest;
import java.util.HashMap;
import java.util.Map;

public class ZimbraContext
{
  private final String mNodeName;
  private final Map<String, String> mParameters;
  private final Map<String, ZimbraContext> mSubNodes;
  private final String mAuthenticatedAccountId;
  private final String mTargetAccountId;
  private final String mRequesterIp;
  private final HttpServletRequest mHttpServletRequest;

  public ZimbraContext(String nodeName, Map<String, String> parameters, Map<String, ZimbraContext> subNodes,
                       String authenticatedAccountId, String targetAccountId, String requesterIp,
                       HttpServletRequest httpServletRequest)
  {
    mNodeName = nodeName;
    mParameters = parameters == null ? new HashMap<String, String>() : parameters;
    mSubNodes = subNodes == null ? new HashMap<String, ZimbraContext>() : subNodes;
    mAuthenticatedAccountId = authenticatedAccountId;
    mTargetAccountId = targetAccountId == null ? authenticatedAccountId : targetAccountId;
    mRequesterIp = requesterIp;
    mHttpServletRequest = httpServletRequest;
  }

  public String getNodeName()
  {
    return mNodeName;
  }

  public String getParameter(String name, String defaultValue)
  {
    String value = mParameters.get(name);
    return value == null ? defaultValue : value;
  }

  public Map<String, String> getParameterMap()
  {
    return new HashMap<String, String>(mParameters);
  }

  /*
   * The child element of that name, or null where the element has none.
   */
  public ZimbraContext getSubNode(String name)
  {
    return mSubNodes.get(name);
  }

  public String getAuthenticatedAccontId()
  {
    return mAuthenticatedAccountId;
  }

  public String getTargetAccountId()
  {
    return mTargetAccountId;
  }

  public String getRequesterIp()
  {
    return mRequesterIp;
  }

  public HttpServletRequest getHttpServletRequest()
  {
    return mHttpServletRequest;
  }
}
