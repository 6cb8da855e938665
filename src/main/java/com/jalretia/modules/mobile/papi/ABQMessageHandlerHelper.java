/*
 * Provides shared checks and lookups for handlers that manage ABQ notification messages.
 * Validators return null when the input is acceptable and otherwise a failed ZEPAPIResponse with
 * an "error" text. Methods returning a Pair put such a response on the left and the found value on
 * the right. Body readers accept either inline text or a file path, but not both.
 * retrieveDefaultDomain resolves a message from domain config by locale and falls back to
 * retrieveDefaultGlobal, which uses global config and a resource bundle.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.mobile.abq.DeviceStatus;
import com.jalretia.modules.mobile.papi.abq_message.ABQMessage;
import com.jalretia.modules.mobile.papi.abq_message.ABQMessageFromResourceLoader;
import com.jalretia.utils.FSProvider;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.MessagingException;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

@Singleton
public class ABQMessageHandlerHelper {

  private final ConfigProvider                 mConfigProvider;
  private final Provisioning                   mProvisioning;
  private final ABQMessageFromResourceLoader   mABQMessageFromResourceLoader;
  private final FSProvider                     mFsProvider;

  @Inject
  public ABQMessageHandlerHelper( ConfigProvider configProvider,
                                  Provisioning provisioning,
                                  ABQMessageFromResourceLoader abqMessageFromResourceLoader,
                                  FSProvider fsProvider ) {
    this.mConfigProvider = configProvider;
    this.mProvisioning = provisioning;
    this.mABQMessageFromResourceLoader = abqMessageFromResourceLoader;
    this.mFsProvider = fsProvider;
  }

  /**
   * Accepts only the names of Quarantined and Blocked, compared case-insensitively, so "blocked"
   * and "QUARANTINED" pass; any other value, or null, gets an error response.
   */
  @Nullable
  public ZEPAPIResponse messageTypeCheck( String messageTypeString ) {
    if( !DeviceStatus.Quarantined.name().equalsIgnoreCase( messageTypeString ) &&
        !DeviceStatus.Blocked.name().equalsIgnoreCase( messageTypeString ) ) {
      ZEPAPIResponse resp = new ZEPAPIResponse();
      resp.setOk(false)
          .json()
          .put( "error", "Invalid ABQ message type '" + messageTypeString + "': " +
                         "Allowed types are 'blocked' and 'quarantined'" );
      return resp;
    }
    return null;
  }

  @Nonnull
  public Pair<ZEPAPIResponse, Domain> domainCheck( String domainString ) {
    Domain domain = mProvisioning.getDomainByName( domainString );
    if( Objects.isNull( domain ) ) {
      ZEPAPIResponse resp = new ZEPAPIResponse();
      resp.setOk( false )
          .json()
          .put( "error", "Domain " + domainString + " does not exists" );
      return Pair.of( resp, null );
    }
    return Pair.of( null, domain );
  }

  @Nullable
  public ZEPAPIResponse validateEmail( String parameterName, String email ) {
    ZEPAPIResponse resp = null;
    if( !ZEUtils.validateEmail( email ) ) {
      resp = new ZEPAPIResponse();
      resp.setOk(false)
          .json()
          .put( "error", "Parameter " + parameterName + " is not a valid email " +
                         "address: " + email );
      return resp;
    }
    if( Objects.isNull( mProvisioning.getAccountByName( email ) ) ) {
      resp = new ZEPAPIResponse();
      resp.setOk(false)
          .json()
          .put( "error", "Parameter " + parameterName + " does not exists (" + email + ")" );
      return resp;
    }
    return resp;
  }



  /**
   * When neither argument is given, returns (null, null): no error and no body, so the plain part
   * can be left out.
   */
  public Pair<ZEPAPIResponse, String> validateAndReadPlainTextBody( String workingDir,
                                                                    String bodyPlain,
                                                                    String bodyPlainFile ) throws VfsError {
    if( Objects.isNull( bodyPlain ) &&
        Objects.isNull( bodyPlainFile ) ) {
      return Pair.of( null, null );
    }

    return validateAndReadBody( workingDir, "plain", bodyPlain, bodyPlainFile );
  }

  /**
   * Same contract as the plain variant, with "html" used in the parameter names of error messages.
   */
  public Pair<ZEPAPIResponse, String> validateAndReadHtmlBody( String workingDir,
                                                               String bodyHtml,
                                                               String bodyHtmlFile ) throws VfsError {
    if( Objects.isNull( bodyHtml ) &&
        Objects.isNull( bodyHtmlFile ) ) {
      return Pair.of( null, null );
    }

    return validateAndReadBody( workingDir, "html", bodyHtml, bodyHtmlFile );
  }


  /**
   * Both public callers exclude the case where both inputs are null, so reaching the last branch
   * means an inline string was given. Passing both inputs yields an error on the left.
   */
  private Pair<ZEPAPIResponse, String> validateAndReadBody( String workingDir,
                                                            String bodyType,
                                                            String bodyString,
                                                            String bodyFile ) throws
                                                                               VfsError {
    String body;
    if( Objects.nonNull( bodyString ) &&
        Objects.nonNull( bodyFile ) ) {
      ZEPAPIResponse resp = new ZEPAPIResponse();
      resp.setOk(false)
          .json()
          .put( "error", "Invalid ABQ message arguments: cannot pass both 'body_"+bodyType+"' and 'body_"+bodyType+"_file'" );
      return Pair.of( resp, null );
    } else if( Objects.isNull( bodyString ) && Objects.nonNull( bodyFile ) ) {
      AbsolutePath inputFilePath;
      // A relative path is joined to workingDir, so body.txt with workingDir /opt/work reads
      // /opt/work/body.txt.
      if( bodyFile.startsWith( "/" ) ) {
        inputFilePath = new AbsolutePath( bodyFile );
      } else {
        inputFilePath = new AbsolutePath( workingDir + "/" + bodyFile );
      }
      if( !mFsProvider.getFile( inputFilePath ).exists().syncAndGet() ) {
        ZEPAPIResponse resp = new ZEPAPIResponse();
        resp.setOk(false)
            .json()
            .put( "error", "Invalid ABQ message arguments: " + bodyType + "_file' does not exists" );
        return Pair.of( resp, null );
      }

      File inputFile = mFsProvider.getFile( inputFilePath );
      // The bytes become text with the platform default charset, because no charset is passed to
      // the String constructor.
      body = new String( inputFile.readAll().syncAndGet() );
    } else {
      body = bodyString;
    }
    return Pair.of( null, body );
  }

  @Nullable
  ZEPAPIResponse checkIfDefaultIsSet( String locale, Container abqMessages ) {
    ZEPAPIResponse resp = null;
    if( ( Objects.isNull( abqMessages ) || abqMessages.keySet().isEmpty() ) &&
        !"default".equals( locale ) ) {
      resp = new ZEPAPIResponse();
      resp.setOk(false)
          .json()
          .put( "error",
                "You must set 'default' locale before others" );
    }
    return resp;
  }

  @Nullable
  ZEPAPIResponse checkIfMessagesContainsLocale( @Nullable Domain domain, String locale, Container abqMessages ) {
    if( Objects.isNull( abqMessages ) ||
        !abqMessages.has( locale ) ) {
      ZEPAPIResponse resp = new ZEPAPIResponse();
      String error;
      if( Objects.isNull( domain ) ) {
        error = "Global does not have locale '" + locale + "'";
      } else {
        error = "Domain " + domain.getName() + " does not have locale '" + locale + "'";
      }
      resp.setOk(false)
          .json()
          .put( "error", error );
      return resp;
    }
    return null;
  }

  /**
   * Returns the domain's message for the type and locale, delegating to global config when the
   * domain has nothing for that type.
   */
  public ABQMessage retrieveDefaultDomain( Domain domain, DeviceStatus messageType,
                                           String localeAsString ) throws MessagingException, IOException, InvalidValueForAttributeError {
    Container abqMessageByType;
    abqMessageByType =
        mConfigProvider.getDomainConfig().getAbqMessageByType( messageType, domain, false );
    if( !Objects.isNull( abqMessageByType ) &&
        !abqMessageByType.isEmpty()
            ) {
      Container value;
      if( "default".equalsIgnoreCase( localeAsString ) ) {
        value = abqMessageByType.getContainer( "default" );
      } else {
        // Tries the full locale first, then its language, then "default": for a locale string
        // parsed as pt_BR, the keys tried are pt_BR, pt and default.
        Locale locale = ZEUtils.stringToLocale( localeAsString );
        if( abqMessageByType.has( locale.toString() ) ) {
          value = abqMessageByType.getContainer( locale.toString() );
        } else if( abqMessageByType.has( locale.getLanguage() ) ) {
          value = abqMessageByType.getContainer( locale.getLanguage() );
        } else {
          value = abqMessageByType.getContainer( "default" );
        }
      }

      return ABQMessage.fromContainer( messageType, localeAsString, value );
    } else {
      // A missing or empty domain entry means global settings apply.
      return retrieveDefaultGlobal( messageType, localeAsString );
    }
  }

  /**
   * Uses the same locale search as the domain version, except that a resource-bundle message for
   * the locale is preferred over the configured "default" entry.
   */
  public ABQMessage retrieveDefaultGlobal( DeviceStatus messageType,
                                           String localeAsString )
      throws
      IOException,
      MessagingException,
      InvalidValueForAttributeError {
    Container abqMessageByType;
    abqMessageByType = mConfigProvider.getGlobalConfig().getAbqMessageByType( messageType );
    if( !Objects.isNull( abqMessageByType ) &&
        !abqMessageByType.isEmpty()
        ) {
      Container value;
      if( "default".equalsIgnoreCase( localeAsString ) ) {
        value = abqMessageByType.getContainer( "default" );
      } else {
        Locale locale = ZEUtils.stringToLocale( localeAsString );
        if( abqMessageByType.has( locale.toString() ) ) {
          value = abqMessageByType.getContainer( locale.toString() );
        } else if( abqMessageByType.has( locale.getLanguage() ) ) {
          value = abqMessageByType.getContainer( locale.getLanguage() );
        } else {
          // Reached only when neither the full locale nor its language is configured; a null
          // bundle result falls through to the "default" entry.
          ABQMessage abqMessage =
              mABQMessageFromResourceLoader.loadMessageFromBundle( messageType, locale );
          if( Objects.nonNull( abqMessage ) ) {
            return abqMessage;
          }
          value = abqMessageByType.getContainer( "default" );
        }
      }

      return ABQMessage.fromContainer( messageType, localeAsString, value );
    }
    // Global config with no entry for the type ends in an exception, since no further fallback
    // exists.
    throw new UnsupportedOperationException();
  }
}
