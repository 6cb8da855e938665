/*
 * Stand-in for the renamed copy of the kXML 2 serializer that the program ships under
 * org.kxml2_jalretia.io. It hands all the work on to the served kxml2 serializer (org.kxml2.io).
 */
package org.kxml2_jalretia.io;

public class KXmlSerializer extends org.kxml2.io.KXmlSerializer
{
}
