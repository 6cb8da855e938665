/*
 * Fixes the message type to DeviceStatus.Blocked; ABQMessage.build reaches this package-private
 * constructor by method reference when the status is Blocked.
 */
package com.jalretia.modules.mobile.papi.abq_message;

import com.jalretia.modules.mobile.abq.DeviceStatus;

import java.util.Locale;

import javax.annotation.Nullable;

public class ABQBlockedMessage extends ABQMessage {
    ABQBlockedMessage(@Nullable String localeString, @Nullable Locale locale, String from, String replyTo, String subject, String bodyPlain, String bodyHtml) {
        super(DeviceStatus.Blocked, localeString, locale, from, replyTo, subject, bodyPlain, bodyHtml);
    }
}
