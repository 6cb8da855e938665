/*
 * Maps the four body formats to the integer codes 1 to 4 and back. fromCode throws
 * UnsupportedOperationException for any other code, such as 0 or 5, and toCode is its exact
 * inverse.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

public enum BodyPreferenceType {
	PlainText, Html, Rtf, Mime;

	public static BodyPreferenceType fromCode(int code) {
		switch (code) {
		case 1:
			return PlainText;
		case 2:
			return Html;
		case 3:
			return Rtf;
		case 4:
			return Mime;
		}
		throw new UnsupportedOperationException("Invalid body preference type "
				+ code);
	}

	public int toCode() {
		switch (this) {
		case PlainText:
			return 1;
		case Html:
			return 2;
		case Rtf:
			return 3;
		case Mime:
			return 4;
		}
		throw new RuntimeException();
	}
}
