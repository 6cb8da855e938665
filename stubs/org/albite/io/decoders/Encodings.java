/*
 * Stand-in for the Albite character decoders' encoding table (org.albite.io.decoders), which no
 * registry serves. Each family lists the names one character set goes by; the first name of a
 * family is its canonical name, which the JDK knows.
 */
package org.albite.io.decoders;

public final class Encodings
{
  public static final String[][] ALIASES = {
    {"utf-8", "utf8", "unicode-1-1-utf-8", "unicode-2-0-utf-8", "x-unicode20utf8"},
    {"us-ascii", "ascii", "ansi_x3.4-1968", "iso646-us", "us", "cp367", "csascii"},
    {"iso-8859-1", "iso8859-1", "iso_8859-1", "latin1", "latin-1", "l1", "cp819", "ibm819"},
    {"iso-8859-2", "iso8859-2", "iso_8859-2", "latin2", "latin-2", "l2"},
    {"iso-8859-5", "iso8859-5", "iso_8859-5", "cyrillic"},
    {"iso-8859-7", "iso8859-7", "iso_8859-7", "greek", "greek8", "elot_928", "ecma-118"},
    {"iso-8859-9", "iso8859-9", "iso_8859-9", "latin5", "latin-5", "l5"},
    {"iso-8859-15", "iso8859-15", "iso_8859-15", "latin9", "latin-9", "l9"},
    {"windows-1250", "cp1250", "x-cp1250", "win1250"},
    {"windows-1251", "cp1251", "x-cp1251", "win1251"},
    {"windows-1252", "cp1252", "x-cp1252", "win1252", "ansi"},
    {"windows-1253", "cp1253", "x-cp1253", "win1253"},
    {"windows-1254", "cp1254", "x-cp1254", "win1254"},
    {"windows-1257", "cp1257", "x-cp1257", "win1257"},
    {"koi8-r", "koi8", "cskoi8r"},
    {"koi8-u", "koi8u"},
    {"utf-16", "utf16", "ucs-2", "ucs2"}
  };

  private Encodings()
  {
  }

  /**
   * The canonical name of the family that holds the given name, or null when no family does.
   */
  static String canonicalName(String encoding)
  {
    String name = encoding.trim().toLowerCase();
    for (String[] family : ALIASES)
    {
      for (String alias : family)
      {
        if (alias.equals(name))
        {
          return family[0];
        }
      }
    }
    return null;
  }
}
