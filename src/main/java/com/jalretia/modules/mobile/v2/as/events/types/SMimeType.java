/*
 * Classifies S/MIME content either by integer code or by content-type string.
 */
package com.jalretia.modules.mobile.v2.as.events.types;

public enum SMimeType {
    None(0),
    MultipartSigned(1),
    Encrypted(2),
    PKCS7Signed(3);

    private int mCode;

    SMimeType(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * Compares codes, which here has the same result as comparing constants because each code is
     * unique.
     */
    public boolean is(SMimeType smimeType) {
        return getCode() == smimeType.getCode();
    }

    /**
     * An unknown code throws UnsupportedOperationException rather than returning None.
     */
    public static SMimeType getType(int code) {
        for (SMimeType type : values()) {
            if(type.getCode() == code) {
                return type;
            }
        }
        throw new UnsupportedOperationException();
    }

    /**
     * The checks are ordered and case-sensitive. multipart/signed wins first, then enveloped-data,
     * so application/pkcs7-mime; smime-type=enveloped-data is Encrypted. A pkcs7 type without
     * signed-data keeps code 0 and gives None.
     */
    public static SMimeType getType(String contentType) {
        int code = 0;
        if(contentType.contains("multipart/signed")) {
            code = MultipartSigned.getCode();
        } else if(contentType.contains("enveloped-data")) {
            code = Encrypted.getCode();
        } else if(contentType.contains("application/pkcs7-mime") ||
           contentType.contains("application/x-pkcs7-mime")) {
            if(contentType.contains("signed-data")) {
                code = PKCS7Signed.getCode();
            }
        }
        return getType(code);
    }
}
