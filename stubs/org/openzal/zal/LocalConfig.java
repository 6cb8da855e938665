/*
 * Stand-in for the host mail server's ZAL layer: LocalConfig, the server's local settings. They
 * are read from a localconfig XML file
 *   <localconfig><key name="k"><value>v</value></key>...</localconfig>
 * whose path is the system property openzal.localconfig. A key the file does not hold reads as "".
 */
package org.openzal.zal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LocalConfig
{
  public static final String zimbra_ldap_userdn = "zimbra_ldap_userdn";
  public static final String zimbra_ldap_password = "zimbra_ldap_password";
  public static final String ldap_root_password = "ldap_root_password";

  private static Map<String, String> sValues;
  private static String              sPath;

  public static String get(String key)
  {
    String value = values().get(key);
    return value == null ? "" : value;
  }

  private static synchronized Map<String, String> values()
  {
    String path = System.getProperty("openzal.localconfig");
    if (sValues == null || !java.util.Objects.equals(path, sPath))
    {
      sValues = load(path);
      sPath = path;
    }
    return sValues;
  }

  private static Map<String, String> load(String path)
  {
    Map<String, String> values = new HashMap<String, String>();
    if (path == null || !new File(path).isFile())
    {
      return values;
    }
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      Document document = factory.newDocumentBuilder().parse(new File(path));
      NodeList keys = document.getDocumentElement().getElementsByTagName("key");
      for (int i = 0; i < keys.getLength(); i++)
      {
        Element key = (Element) keys.item(i);
        NodeList value = key.getElementsByTagName("value");
        values.put(key.getAttribute("name"), value.getLength() == 0 ? "" : value.item(0).getTextContent());
      }
    }
    catch (Exception e)
    {
      throw new RuntimeException("Unable to read localconfig " + path, e);
    }
    return values;
  }
}
