/*
 * Models the notification text for a device status, one instance per status and locale, holding
 * sender, reply-to, subject, and plain and HTML bodies. Instances come from build or
 * fromContainer, which pick the Blocked or Quarantined subclass by status. They go back to storage
 * through toContainer as a five-key Container. The constructor settles the locale once, while the
 * text fields stay mutable through merge.
 */
package com.jalretia.modules.mobile.papi.abq_message;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.abq.DeviceStatus;

import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nullable;

public abstract class ABQMessage {
	public static final String DEFAULT = "default";
	public static final String FROM = "from";
	public static final String REPLY_TO = "replyTo";
	public static final String SUBJECT = "subject";
	public static final String BODY_PLAIN = "bodyPlain";
	public static final String BODY_HTML = "bodyHtml";

	/**
	 * The resource loader puts these tokens into the templates in place of its {0} and {1}
	 * arguments, so the stored text keeps them literally.
	 */
	public static final String DEVICE_ID_VAR = "${device_id}";
	public static final String USER_DOMAIN_VAR = "${user_domain}";
	private final DeviceStatus mType;
	private final String mLocaleString;
	private final Locale mLocale;
	private String mFrom;
	private String mReplyTo;
	private String mSubject;
	private String mBodyPlain;
	private String mBodyHtml;

	/**
	 * Visitor over the two concrete message types. Every default throws
	 * UnsupportedOperationException, so an implementation needs to override only the types it
	 * handles.
	 */
	interface Interpreter<T, S extends Throwable> {
		default T interpret(ABQBlockedMessage message) throws S {
			throw new UnsupportedOperationException();
		}

		default T interpret(ABQQuarantinedMessage message) throws S {
			throw new UnsupportedOperationException();
		}
	}

	public enum Class {
		GLOBAL, DOMAIN
	}

	public ABQMessage(DeviceStatus type, @Nullable String localeString, @Nullable Locale locale, String from, String replyTo, String subject, String bodyPlain, String bodyHtml) {
		mType = type;

		// Locale resolution works in order. The word default in any case becomes the lowercase
		// DEFAULT with no Locale. Otherwise a given Locale wins and supplies its own toString, and
		// otherwise the string is parsed. With both null the constructor throws, so every message
		// has a locale string.
		if ( Objects.nonNull(localeString) && DEFAULT.equalsIgnoreCase(localeString) ) {
			mLocaleString = DEFAULT;
			mLocale = null;
		} else if ( Objects.nonNull(locale) ) {
			mLocaleString = locale.toString();
			mLocale = locale;
		} else if ( Objects.nonNull(localeString) ) {
			mLocaleString = localeString;
			mLocale = ZEUtils.stringToLocale(mLocaleString);
		} else {
			throw new UnsupportedOperationException();
		}

		mFrom = from;
		mReplyTo = replyTo;
		mSubject = subject;
		mBodyPlain = bodyPlain;
		mBodyHtml = bodyHtml;

	}

	public String getLocaleAsString() {
		return mLocaleString;
	}

	@Nullable
	public Locale getLocale() {
		return mLocale;
	}

	public String getFrom() {
		return mFrom;
	}

	public String getReplyTo() {
		return mReplyTo;
	}

	public String getSubject() {
		return mSubject;
	}

	public String getBodyPlain() {
		return mBodyPlain;
	}

	public String getBodyHtml() {
		return mBodyHtml;
	}

	public DeviceStatus getType() {
		return mType;
	}

	/**
	 * Overwrites only the fields given as non-null, so merge(null, null, "New subject", null,
	 * null) changes the subject alone.
	 */
	public void merge(String from, String replyTo, String subject, String bodyPlain, String bodyHtml) {
		if ( Objects.nonNull(from) ) {
			mFrom = from;
		}
		if ( Objects.nonNull(replyTo) ) {
			mReplyTo = replyTo;
		}
		if ( Objects.nonNull(subject) ) {
			mSubject = subject;
		}
		if ( Objects.nonNull(bodyPlain) ) {
			mBodyPlain = bodyPlain;
		}
		if ( Objects.nonNull(bodyHtml) ) {
			mBodyHtml = bodyHtml;
		}
	}

	public Container toContainer() {
		return buildContainer(mFrom, mReplyTo, mSubject, mBodyPlain, mBodyHtml);
	}

	/**
	 * All five keys must be present or IllegalArgumentException is thrown. The locale is not read
	 * from the container but passed in.
	 */
	public static ABQMessage fromContainer(DeviceStatus type, String localeAsString, Container value) {
		if ( !value.has(FROM) ||
		     !value.has(REPLY_TO) ||
		     !value.has(SUBJECT) ||
		     !value.has(BODY_PLAIN) ||
		     !value.has(BODY_HTML) ) {
			throw new IllegalArgumentException();
		}

		var from = value.getString(FROM);
		var replyTo = value.getString(REPLY_TO);
		var subject = value.getString(SUBJECT);
		var bodyPlain = value.getString(BODY_PLAIN);
		var bodyHtml = value.getString(BODY_HTML);

		return build(type, localeAsString, from, replyTo, subject, bodyPlain, bodyHtml);
	}

	private interface ABQMessageSupplier {
		ABQMessage apply(String localeString, Locale locale, String from, String replyTo, String subject, String bodyPlain, String bodyHtml);
	}

	/**
	 * Maps a status to its subclass constructor; any status other than Quarantined or Blocked
	 * throws UnsupportedOperationException.
	 */
	private static ABQMessageSupplier getAbqMessageSupplier(DeviceStatus type) {
		switch ( type ) {
			case Quarantined:
				return ABQQuarantinedMessage::new;
			case Blocked:
				return ABQBlockedMessage::new;
			default:
				throw new UnsupportedOperationException();
		}
	}

	public static ABQMessage build(DeviceStatus type, String localeAsString, String from, String replyTo, String subject, String bodyPlain, String bodyHtml) {
		var supplier = getAbqMessageSupplier(type);

		// Default in any case is passed on as a string and normalised by the constructor. Any
		// other non-null string is parsed here and passed as a Locale with a null string, so the
		// constructor derives the stored string from Locale.toString. A null locale string falls
		// through to the throw.
		if ( DEFAULT.equalsIgnoreCase(localeAsString) ) {
			return supplier.apply(localeAsString,
			                      null,
			                      from,
			                      replyTo,
			                      subject,
			                      bodyPlain,
			                      bodyHtml
			);
		} else if ( Objects.nonNull(localeAsString) ) {
			Locale locale = ZEUtils.stringToLocale(localeAsString);
			return supplier.apply(null,
			                      locale,
			                      from,
			                      replyTo,
			                      subject,
			                      bodyPlain,
			                      bodyHtml
			);
		}
		throw new UnsupportedOperationException();
	}

	private static Container buildContainer(String from, String replyTo, String subject, String bodyPlain, String bodyHtml) {
		Container message = new ContainerImpl();
		message.putString(FROM, from);
		message.putString(REPLY_TO, replyTo);
		message.putString(SUBJECT, subject);
		message.putString(BODY_PLAIN, bodyPlain);
		message.putString(BODY_HTML, bodyHtml);
		return message;
	}

}
