/*
 * A one-time-password option made of an id and a display label. The Encoder writes these under
 * "id" and "label", and the Decoder reads them back; AuthorizationResponse uses both to carry its
 * choice list.
 */
package com.jalretia.modules.auth.entities;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Try;

public class OtpChoice {

  private final String id;
  private final String label;

  public OtpChoice(String id, String label) {
    this.id = id;
    this.label = label;
  }

  public String getId() {
    return id;
  }

  public String getLabel() {
    return label;
  }

  public static class Encoder implements com.jalretia.lib.Encoder<OtpChoice> {

    @Override
    public Container encode(OtpChoice otpChoice) {
      final Container container = new ContainerImpl();
      container.putString("id", otpChoice.getId());
      container.putString("label", otpChoice.getLabel());
      return container;
    }

  }

  public static class Decoder implements com.jalretia.lib.Decoder<OtpChoice> {

    @Override
    public Try<OtpChoice> decode(Container object) {
      // Any exception thrown while reading "id" or "label" becomes a failed Try rather than
      // propagating to the caller.
      return Try
          .of(() -> new OtpChoice(
              object.getString("id"),
              object.getString("label")
          ));
    }
  }
}
