/*
 * Stand-in for a class of the host mail server that the code names: CharsetUtil, named charsets.
 */
package com.zimbra.common.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class CharsetUtil
{
  public static final Charset UTF_8 = StandardCharsets.UTF_8;
}
