/*
 * Holds one reply message of an Oof Set as filled in by OofSetMessageParser: the audience it
 * applies to, whether it is enabled, its text and its body type. The parser has already combined
 * the enabled flag with a check on the text, so the flag is false whenever the text is null.
 */
package com.jalretia.modules.mobile.v2.as.parsers.settings;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.types.OofAudienceType;
import com.jalretia.modules.mobile.v2.as.events.types.OofBodyType;

public class OofSetMessage {

  private final Optional<OofAudienceType> mAudienceType;
  private final Optional<Boolean> mEnabled;
  private final Optional<String> mReplyMessage;
  private final Optional<OofBodyType> mBodyType;

  public OofSetMessage(Optional<OofAudienceType> audienceType, Optional<Boolean> enabled,
      Optional<String> replyMessage, Optional<OofBodyType> bodyType) {
    mAudienceType = audienceType;
    mEnabled = enabled;
    mReplyMessage = replyMessage;
    mBodyType = bodyType;
  }

  public Optional<Boolean> getEnabled() {
    return mEnabled;
  }

  public Optional<String> getReplyMessage() {
    return mReplyMessage;
  }

  public Optional<OofBodyType> getBodyType() {
    return mBodyType;
  }

  public Optional<OofAudienceType> getAudienceType() {
    return mAudienceType;
  }
}
