/*
 * Marker subtype of AuthenticationError with no added state or behavior.
 */
package com.jalretia.modules.auth.exceptions;

import com.jalretia.lib.Error.AuthenticationError;

public class AuthenticationNotFoundError extends AuthenticationError {}
