/*
 * Stand-in for the renamed copy of the kXML 2 pull parser that the program ships under
 * org.kxml2_jalretia.io. It hands all the work on to the served kxml2 parser (org.kxml2.io).
 */
package org.kxml2_jalretia.io;

public class KXmlParser extends org.kxml2.io.KXmlParser
{
}
