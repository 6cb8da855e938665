/*
 * Holds a username and password pair, created by AuthorizationInfoParser; the getters only return
 * the stored values.
 */
package com.jalretia.modules.auth.mechanism.as;

import com.jalretia.modules.auth.exceptions.AuthenticationParsingException;

import javax.annotation.Nonnull;

/**
 * AuthorizationInfo
 * Tuple of username and password
 */
public class AuthorizationInfo {
    private String mUsername;
    private String mPassword;
    public AuthorizationInfo(@Nonnull String username, @Nonnull String password) {
        mUsername = username;
        mPassword = password;
    }

    @Nonnull
    public String getUsername() throws AuthenticationParsingException {
        return mUsername;
    }

    @Nonnull
    public String getPassword() throws AuthenticationParsingException {
        return mPassword;
    }

}
