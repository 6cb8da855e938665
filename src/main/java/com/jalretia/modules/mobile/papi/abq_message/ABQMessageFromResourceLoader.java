/*
 * Builds the default ABQ message for a status and locale from a MIME template in the
 * localization.user resource bundle, and seeds the global configuration with it. The template's
 * subject and bodies are extracted and their arguments replaced by the ABQMessage placeholder
 * tokens. Sender and reply-to are both set to the configured notification address.
 */
package com.jalretia.modules.mobile.papi.abq_message;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.UTF8Control;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.mobile.abq.DeviceStatus;
import com.jalretia.modules.mobile.v2.engine.mime.MimeMessageSyncHandler;
import com.jalretia.modules.mobile.v2.engine.mime.MimeTextExtractor;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.annotation.Nullable;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;

public class ABQMessageFromResourceLoader {
	private final ConfigProvider mConfigProvider;
	private final MimeTextExtractor mMimeTextExtractor;

	@Inject
	public ABQMessageFromResourceLoader(ConfigProvider configProvider, MimeTextExtractor mimeTextExtractor) {
		mConfigProvider = configProvider;
		mMimeTextExtractor = mimeTextExtractor;
	}

	public ABQMessage loadMessageFromBundle(DeviceStatus type, @Nullable Locale locale) throws MessagingException, IOException, InvalidValueForAttributeError {
		// A null locale means the default message, which is read from the en bundle but stored
		// under the DEFAULT key.
		var localeToRetrieve = Objects.isNull(locale) ? Locale.forLanguageTag("en") : locale;

		ResourceBundle messages = ResourceBundle.getBundle("localization.user", localeToRetrieve, new UTF8Control());
		String mimeMessage;
		switch ( type ) {
			case Quarantined:
				mimeMessage = messages.getString("quarantined_mime");
				break;
			case Blocked:
				mimeMessage = messages.getString("blocked_mime");
				break;
			default:
				throw new UnsupportedOperationException();
		}

		// The bundle fell back to another locale: there is no message for the requested one
		if ( !localeToRetrieve.equals(messages.getLocale()) ) {
			// For example, asking for fr_CA when only an fr bundle exists resolves to fr, so null
			// is returned. The key lookup runs before this check, so a key missing from every
			// bundle in the chain throws MissingResourceException instead.
			return null;
		}

		MimeMessage mime = new MimeMessage(null, IOUtils.toInputStream(mimeMessage));
		MimeTextExtractor.MimeText mimeText = mMimeTextExtractor.extract(new MimeMessageSyncHandler(mime));

		final GlobalConfig globalConfig = mConfigProvider.getGlobalConfig();

		String localeAsString = Objects.isNull(locale) ? ABQMessage.DEFAULT : locale.toString();
		String notificationMailFrom = globalConfig.getNotificationMailFrom();

		// MessageFormat puts the user domain token at {0} and the device id token at {1}. An
		// apostrophe in a template is a quote character, so a literal one must be doubled.
		String subject = MessageFormat.format(mimeText.subject, ABQMessage.USER_DOMAIN_VAR, ABQMessage.DEVICE_ID_VAR);
		String plainText = MessageFormat.format(mimeText.plainText, ABQMessage.USER_DOMAIN_VAR, ABQMessage.DEVICE_ID_VAR);
		String htmlText = MessageFormat.format(mimeText.htmlText, ABQMessage.USER_DOMAIN_VAR, ABQMessage.DEVICE_ID_VAR);

		var abqMessage = ABQMessage.build(type,
		                                  localeAsString,
		                                  notificationMailFrom,
		                                  notificationMailFrom,
		                                  subject,
		                                  plainText,
		                                  htmlText
		);

		final Container abqMessageByType = globalConfig.getAbqMessageByType(type);
		// Only a missing locale entry is written. An existing one is left as is, and the method
		// still returns the message built from the bundle, not the stored one.
		if ( !abqMessageByType.has(localeAsString) ) {
			abqMessageByType.putContainer(localeAsString, abqMessage.toContainer());
			globalConfig.setAbqMessageByType(type, abqMessageByType);
		}
		return abqMessage;
	}
}
