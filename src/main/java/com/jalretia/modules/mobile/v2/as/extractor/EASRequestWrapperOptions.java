/*
 * Pairs an ActiveSync servlet request with the parser for its Authorization header.
 * ClientRequestInfoExtractor.extract reads the request from it first, then the parser.
 */
package com.jalretia.modules.mobile.v2.as.extractor;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.modules.auth.mechanism.as.AuthorizationInfoParser;

import javax.servlet.http.HttpServletRequest;

import org.openzal.zal.http.MimeTypes;

/**
 * An ActiveSync HTTP request together with what is needed to read it.
 */
public class EASRequestWrapperOptions
{
  private final HttpServletRequest      mRequest;
  private final AuthorizationInfoParser mAuthorizationInfoParser;

  public EASRequestWrapperOptions(
    HttpServletRequest request,
    AuthorizationInfoParser authorizationInfoParser,
    ConfigAccessor configAccessor,
    MimeTypes mimeTypes
  )
  {
    mRequest = request;
    mAuthorizationInfoParser = authorizationInfoParser;
  }

  /**
   * The request whose headers and query extract reads.
   */
  public HttpServletRequest getRequest()
  {
    return mRequest;
  }

  public AuthorizationInfoParser getAuthorizationInfoParser()
  {
    return mAuthorizationInfoParser;
  }
}
