/*
 * Three storage drivers; BuilderUtils lowercases the chosen name into the proxy path.
 */
package com.jalretia.sproxyd;

public enum Driver
{
  LOCAL, CHORD, ARC
}
