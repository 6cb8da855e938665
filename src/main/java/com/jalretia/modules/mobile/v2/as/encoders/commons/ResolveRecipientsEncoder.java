/*
 * Writes a resolve-recipients response as nested tags: the start event writes the header and opens
 * 0xA05, ResolveRecipientsEvent writes the overall status and then each response, and the end
 * event closes 0xA05. Responses, recipient lists, availability, certificates and pictures each
 * open their own container and close it before returning, so only the outer 0xA05 spans several
 * events. Tag 0xA07 carries a status code at every level. Optional parts are written only when
 * they hold a value.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.modules.mobile.v2.as.events.EndEvent;
import com.jalretia.modules.mobile.v2.as.events.ResolveRecipientsAvailabilityEvent;
import com.jalretia.modules.mobile.v2.as.events.ResolveRecipientsCertificatesEvent;
import com.jalretia.modules.mobile.v2.as.events.ResolveRecipientsEvent;
import com.jalretia.modules.mobile.v2.as.events.ResolveRecipientsPictureEvent;
import com.jalretia.modules.mobile.v2.as.events.ResolveRecipientsRecipientEvent;
import com.jalretia.modules.mobile.v2.as.events.ResolveRecipientsResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.StartEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

public class ResolveRecipientsEncoder extends EncoderAdapter {


  @Override public void encode(final AsWriter writer, final StartEvent startEvent) throws IOException {
    writer.writeHeader();
    writer.writeTagWithContent(0xA05);
  }

  /**
   * An absent response list writes only the status; no extra wrapper is added here, since each
   * response opens its own 0xA06.
   */
  @Override public void encode(final AsWriter writer, final ResolveRecipientsEvent event) throws IOException {
    writer.writeTagWithContent(0xA07, event.getStatus().getCode());
    if (event.getResponse().hasValue()) {
      for (final ResolveRecipientsResponseEvent response : event.getResponse().getValue()) {
        encode(writer, response);
      }
    }
  }

  @Override public void encode(final AsWriter writer, final ResolveRecipientsResponseEvent event) throws IOException {
    writer.writeTagWithContent(0xA06);
    writer.writeTagWithContent(0xA10, event.getTo());
    writer.writeTagWithContent(0xA07, event.getStatus().getCode());
    final Optional<Integer> count = event.getRecipientCount();
    // Recipients are written only for a positive count: with a count of 0, or none at all, neither
    // 0xA12 nor any recipient appears, even if recipients are present.
    if (count.hasValue() && count.getValue() > 0) {
      writer.writeTagWithContent(0xA12, count.getValue());
      if (event.getRecipient().hasValue()) {
        // The value is a List, so this call resolves to the private list overload, which puts the
        // 0xA09 wrapper around each recipient.
        encode(writer, event.getRecipient().getValue());
      }
    }
    writer.writeEndTag();
  }

  /**
   * Opens no container of its own, because the list overload wraps it in 0xA09. Availability,
   * certificates and each picture follow the three fixed fields, and an empty picture list adds
   * nothing.
   */
  @Override public void encode(final AsWriter writer, final ResolveRecipientsRecipientEvent event) throws IOException {
    writer.writeTagWithContent(0xA08, event.getType().getCode());
    writer.writeTagWithContent(0xA0A, event.getDisplayName());
    writer.writeTagWithContent(0xA0B, event.getEmailAddress());
    if (event.getAvailability().hasValue()) {
      encode(writer, event.getAvailability().getValue());
    }
    if (event.getCertificates().hasValue()) {
      encode(writer, event.getCertificates().getValue());
    }
    for (ResolveRecipientsPictureEvent pic: event.getPicture()) {
      encode(writer, pic);
    }
  }

  /**
   * Keeps the wrapping paired: each recipient's fields sit between its own 0xA09 open and end tag,
   * and an empty list writes nothing.
   */
  private void encode(final AsWriter writer, final List<ResolveRecipientsRecipientEvent> events) throws IOException {
    for (final ResolveRecipientsRecipientEvent event : events) {
      writer.writeTagWithContent(0xA09);
      encode(writer, event);
      writer.writeEndTag();
    }
  }

  @Override public void encode(final AsWriter writer, final ResolveRecipientsAvailabilityEvent event) throws IOException {
    writer.writeTagWithContent(0xA16);
    writer.writeTagWithContent(0xA07, event.getStatus().getCode());
    if (event.getMergedFreeBusy().hasValue()) {
      writer.writeTagWithContent(0xA19, event.getMergedFreeBusy().getValue());
    }
    writer.writeEndTag();
  }

  /**
   * Each of the four optional fields is written only when present, in a fixed order after the
   * status.
   */
  @Override public void encode(final AsWriter writer, final ResolveRecipientsCertificatesEvent event) throws IOException {
    writer.writeTagWithContent(0xA0C);
    writer.writeTagWithContent(0xA07, event.getStatus().getCode());
    if (event.getCertificateCount().hasValue()) {
      writer.writeTagWithContent(0xA15, event.getCertificateCount().getValue());
    }
    if (event.getRecipientCount().hasValue()) {
      writer.writeTagWithContent(0xA12, event.getRecipientCount().getValue());
    }
    if (event.getCertificates().hasValue()) {
      writer.writeTagWithContent(0xA0D, event.getCertificates().getValue());
    }
    if (event.getMiniCertificates().hasValue()) {
      writer.writeTagWithContent(0xA0E, event.getMiniCertificates().getValue());
    }
    writer.writeEndTag();
  }

  @Override public void encode(final AsWriter writer, final ResolveRecipientsPictureEvent event) throws IOException {
    writer.writeTagWithContent(0xA1A);
    writer.writeTagWithContent(0xA07, event.getStatus().getCode());
    // The raw bytes reach the writer as a stream through the ByteArrayInputStream overload.
    if(event.getData().hasValue()) writer.writeTagWithContent(0xA1C, new ByteArrayInputStream(event.getData().getValue()));
    writer.writeEndTag();
  }

  @Override public void encode(final AsWriter writer, final EndEvent startEvent) throws IOException {
    writer.writeEndTag();

  }
}
