/*
 * Picks five policy values out of the list, builds a provisioning XML document from them and sends
 * it as one inline string. Policies a 2.5 device has no place for are ignored, and a missing
 * optional value leaves its parm out.
 */
package com.jalretia.modules.mobile.v2.as.encoders.eas25;

import com.jalretia.lib.ZxPair;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.commons.ProvisionDataEncoder;
import com.jalretia.modules.mobile.v2.engine.actions.provision.PolicyType;

import java.io.IOException;
import java.util.List;

/**
 * Writes the policies a 2.5 device understands (password, length, lock time, wipe after failed
 * attempts) as the text of a provisioning document in the Data element.
 */
public class ProvisionDataEncoder25 implements ProvisionDataEncoder
{
  @Override
  public void encode(AsWriter writer, List<ZxPair<PolicyType, String>> policies) throws IOException
  {
    StringBuilder doc = new StringBuilder("<wap-provisioningdoc><characteristic type=\"SecurityPolicy\">");
    // The password and alphanumeric flags default to "0"; the three nulls mean the parm is left
    // out.
    String passwordRequired = "0";
    String alphanumeric = "0";
    String minLength = null;
    String inactivity = null;
    String failedAttempts = null;
    // A later pair of the same type overwrites an earlier one, so the last duplicate wins.
    for (ZxPair<PolicyType, String> policy : policies)
    {
      switch (policy.first())
      {
        case DevicePasswordEnabled:
          passwordRequired = policy.second();
          break;
        case AlphanumericDevicePasswordRequired:
          alphanumeric = policy.second();
          break;
        case MinDevicePasswordLength:
          minLength = policy.second();
          break;
        case MaxInactivityTimeDeviceLock:
          inactivity = policy.second();
          break;
        case MaxDevicePasswordFailedAttempts:
          failedAttempts = policy.second();
          break;
        default:
          break;
      }
    }
    // The value is inverted: "1" gives "0", and any other text, including "0", gives "1".
    doc.append("<parm name=\"4131\" value=\"").append("1".equals(passwordRequired) ? "0" : "1").append("\"/>");
    doc.append("</characteristic><characteristic type=\"Registry\">");
    doc.append("<characteristic type=\"HKLM\\Comm\\Security\\Policy\\LASSD\\AE\\{50C13377-C66D-400C-889E-C316FC4AB374}\">");
    if (inactivity != null)
    {
      doc.append("<parm name=\"AEFrequencyType\" value=\"1\"/>");
      // Seconds become whole minutes by integer division: 900 gives 15 and 59 gives 0. Text that
      // is not a number throws NumberFormatException before anything reaches the writer.
      doc.append("<parm name=\"AEFrequencyValue\" value=\"").append(Integer.parseInt(inactivity) / 60).append("\"/>");
    }
    doc.append("</characteristic><characteristic type=\"HKLM\\Comm\\Security\\Policy\\LASSD\">");
    if (failedAttempts != null)
    {
      // The value is copied into the document exactly as it came in the list.
      doc.append("<parm name=\"DeviceWipeThreshold\" value=\"").append(failedAttempts).append("\"/>");
    }
    doc.append("</characteristic><characteristic type=\"HKLM\\Comm\\Security\\Policy\\LASSD\\LAP\\lap_pw\">");
    if (minLength != null)
    {
      doc.append("<parm name=\"MinimumPasswordLength\" value=\"").append(minLength).append("\"/>");
    }
    // "1" gives "0"; any other value gives "2".
    doc.append("<parm name=\"PasswordComplexity\" value=\"").append("1".equals(alphanumeric) ? "0" : "2").append("\"/>");
    doc.append("</characteristic></characteristic></wap-provisioningdoc>");
    // The document is the text of the Data element, which the Provision encoder closes itself, so
    // it goes out as a bare inline string (STR_I, the text, its terminating 0).
    byte[] text = doc.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    // Sized for the text plus two bytes: the leading marker and the terminating zero.
    java.io.ByteArrayOutputStream inline = new java.io.ByteArrayOutputStream(text.length + 2);
    inline.write(0x03);
    inline.write(text, 0, text.length);
    inline.write(0x00);
    writer.writeHttpResponseContent(new java.io.ByteArrayInputStream(inline.toByteArray()));
  }
}
