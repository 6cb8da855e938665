/*
 * Marker annotation with no members; here it tags getUserFromXml.
 */
package com.jalretia.annotations;

public @interface VisibleForTesting {
}
