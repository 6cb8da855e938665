/*
 * Contract for writing a contact's data through an AsWriter. It takes a BodyPreference, which an
 * implementation may use when writing the notes body.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.data.ContactEventData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreference;

import java.io.IOException;

public interface ContactApplicationDataEncoder
{
  void encode(AsWriter writer, ContactEventData contactEventData, BodyPreference bodyPreference)
    throws IOException;
}
