/*
 * Supplies SearchEncoder with the pieces for 12.0 to 14.0: an email data encoder made by the
 * injected factory for the request's context, a result writer and a license writer. SearchEncoder
 * calls back into the two private methods through method references, so they are the only code
 * here that writes bytes.
 */
package com.jalretia.modules.mobile.v2.as.encoders.eas120;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.EmailApplicationDataEncoderFactory;
import com.jalretia.modules.mobile.v2.as.encoders.commons.SearchEncoder;
import com.jalretia.modules.mobile.v2.as.events.RightManagementLicenseEvent;
import com.jalretia.modules.mobile.v2.as.events.SearchStoreResultEvent;

import java.io.IOException;

/**
 * Builds the Search encoder for 12.0 to 14.0: results carry no rights management license.
 */
@Singleton
public class SearchEncoderFactory120
{
  /**
   * These tag values are the same as in the 2.5 and 14.1 search factories.
   */
  private static final int TAG_CLASS                = 0x10;
  private static final int TAG_COLLECTION_ID        = 0x12;
  private static final int TAG_LONG_ID              = 0xF18;

  private final EmailApplicationDataEncoderFactory mEmailApplicationDataEncoderFactory;

  @Inject
  public SearchEncoderFactory120(EmailApplicationDataEncoderFactory emailApplicationDataEncoderFactory)
  {
    mEmailApplicationDataEncoderFactory = emailApplicationDataEncoderFactory;
  }

  /**
   * Returns a new SearchEncoder on each call; the singleton itself keeps only the injected
   * factory.
   */
  public Encoder create(Context context)
  {
    return new SearchEncoder(
      mEmailApplicationDataEncoderFactory.create(context),
      this::encodeResult,
      this::encodeLicense,
      context
    );
  }

  /**
   * Writes Class, then LongId, then CollectionId, and skips any the event leaves empty; a result
   * with none of them writes nothing.
   */
  private void encodeResult(AsWriter writer, SearchStoreResultEvent event) throws IOException
  {
    if (event.getClassType().hasValue())
    {
      // The class type goes out as its toString text.
      writer.writeTagWithContent(TAG_CLASS, event.getClassType().getValue().toString());
    }
    if (event.getLongId().hasValue())
    {
      writer.writeTagWithContent(TAG_LONG_ID, event.getLongId().getValue());
    }
    if (event.getCollectionId().hasValue())
    {
      writer.writeTagWithContent(TAG_COLLECTION_ID, event.getCollectionId().getValue());
    }
  }

  /**
   * Writes nothing, so a license event adds no bytes to a 12.0 to 14.0 response.
   */
  private void encodeLicense(AsWriter writer, RightManagementLicenseEvent event)
  {
  }
}
