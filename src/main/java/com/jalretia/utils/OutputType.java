package com.jalretia.utils;

/**
 * Format of a file export.
 */
public enum OutputType
{
  JSON,
  CSV
}
