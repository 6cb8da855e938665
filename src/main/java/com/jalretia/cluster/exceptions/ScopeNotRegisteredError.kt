/*
 * A Throwable subtype that carries only a message, so catch blocks for Exception miss it.
 */
package com.jalretia.cluster.exceptions

class ScopeNotRegisteredError(message: String) : Throwable(message)
