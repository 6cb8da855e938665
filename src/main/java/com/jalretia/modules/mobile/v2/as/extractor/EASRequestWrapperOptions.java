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
  private final ConfigAccessor          mConfigAccessor;
  private final MimeTypes               mMimeTypes;

  public EASRequestWrapperOptions(
    HttpServletRequest request,
    AuthorizationInfoParser authorizationInfoParser,
    ConfigAccessor configAccessor,
    MimeTypes mimeTypes
  )
  {
    mRequest = request;
    mAuthorizationInfoParser = authorizationInfoParser;
    mConfigAccessor = configAccessor;
    mMimeTypes = mimeTypes;
  }

  public HttpServletRequest getRequest()
  {
    return mRequest;
  }

  public AuthorizationInfoParser getAuthorizationInfoParser()
  {
    return mAuthorizationInfoParser;
  }

  public ConfigAccessor getConfigAccessor()
  {
    return mConfigAccessor;
  }

  public MimeTypes getMimeTypes()
  {
    return mMimeTypes;
  }
}
