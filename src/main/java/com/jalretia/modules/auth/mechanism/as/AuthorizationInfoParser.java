package com.jalretia.modules.auth.mechanism.as;

import com.google.inject.Singleton;
import com.jalretia.modules.auth.exceptions.AuthenticationParsingException;

import javax.annotation.Nonnull;

import org.apache.commons.codec.binary.Base64;

/**
 * AuthorizationInfoParser
 * Parses a BASIC auth string into an AuthorizationInfo
 */
@Singleton
public class AuthorizationInfoParser {
    public AuthorizationInfo parse(@Nonnull String basicAuthString) throws AuthenticationParsingException {
        // The match ignores case, so "basic " and "BASIC " are both removed; 6 is the length of
        // "BASIC ".
        if (basicAuthString.toUpperCase().startsWith("BASIC ")) {
            basicAuthString = basicAuthString.substring(6);
        }
        // Checked after stripping, so a value of just "Basic " is rejected too.
        if (basicAuthString.isEmpty()) {
            throw new AuthenticationParsingException("No BASIC Auth provided.");
        }
        // The decoded bytes become a String in the platform default charset.
        String clearAuthString = new String(Base64.decodeBase64(basicAuthString.getBytes()));
        int sep = clearAuthString.indexOf(":");
        if (sep == -1) {
            throw new AuthenticationParsingException("Invalid BASIC Auth format.");
        }
        String username = getUserWithDomain(clearAuthString.substring(0, sep));

        // Only the first colon splits, so "bob:a:b" gives user bob and password "a:b".
        String password = clearAuthString.substring(sep + 1);
        return new AuthorizationInfo(username, password);
    }

    // Turns "DOMAIN\\user" into "user@DOMAIN" (or just "user" if it already has a domain)
    private String getUserWithDomain(String uid) {
        int idx;
        idx = uid.indexOf("\\");
        // idx > 0 leaves a leading backslash untouched, and only the first backslash counts; for
        // example, "CORP\bob" becomes "bob@CORP".
        if (idx > 0) {
            String domain = uid.substring(0, idx);
            if (!uid.contains("@")) {
                uid = uid.substring(idx + 1) + "@" + domain;
            } else {
                uid = uid.substring(idx + 1);
            }
        }
        return uid;
    }

}
