/*
 * Models the description that RtcSessionDescriptionDecoder reads and the offer and answer requests
 * carry. Type maps the wire names to constants in both directions, encode writes the pair back
 * out, and equals and hashCode compare by value. Encoding an object and decoding the result gives
 * an equal object, because encode writes the same lower-case name that fromString accepts.
 */
package com.jalretia.modules.chat.v3.api.dto.v8;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

/**
 * A WebRTC session description: an offer or an answer and its SDP text. It is encoded the way WebRTC
 * and the video server write it, {"type":"offer","sdp":"..."}.
 */
public class RtcSessionDescription implements ContainerEncoder {

  public enum Type {
    OFFER("offer"),
    ANSWER("answer");

    /**
     * The lower-case wire name, which toString returns and encode writes under "type".
     */
    private final String mName;

    Type(String name) {
      mName = name;
    }

    @Override
    public String toString() {
      return mName;
    }

    /**
     * Throws IllegalArgumentException for any other type.
     */
    public static Type fromString(String name) {
      // The match ignores case, so "OFFER" and "Offer" both give OFFER. A null name matches
      // nothing, since equalsIgnoreCase returns false for null, and falls through to the exception
      // naming "null".
      for (Type type : values()) {
        if (type.mName.equalsIgnoreCase(name)) {
          return type;
        }
      }
      throw new IllegalArgumentException("Unknown session description type " + name);
    }
  }

  private final Type   mType;
  private final String mSdp;

  public RtcSessionDescription(Type type, String sdp) {
    mType = type;
    mSdp = sdp;
  }

  public Type getType() {
    return mType;
  }

  @Override
  public Container encode() {
    Container encoded = new ContainerImpl();
    encoded.putString("type", mType.toString());
    encoded.putString("sdp", mSdp);
    return encoded;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RtcSessionDescription that = (RtcSessionDescription) o;
    // The type is compared by identity, which is enough for enum constants, and the SDP through
    // Objects.equals, so two null SDPs count as equal. hashCode uses the same two fields to stay
    // consistent.
    return mType == that.mType && Objects.equals(mSdp, that.mSdp);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mType, mSdp);
  }
}
