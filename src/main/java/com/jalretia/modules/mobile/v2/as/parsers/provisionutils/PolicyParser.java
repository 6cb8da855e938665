/*
 * Extracts a single Policy from a policies element in a provisioning request. parseMany is the
 * entry point: it skips tokens until the first policy tag, then delegates to parse, which reads
 * that policy's children up to their end token. An unknown policy type, or a policies element that
 * ends without any policy, raises CommandParsingFailed.
 */
package com.jalretia.modules.mobile.v2.as.parsers.provisionutils;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class PolicyParser {

  private static final int TAG_POLICYTYPE = 3592;
  private static final int TAG_POLICYKEY = 3593;
  private static final int TAG_DATA = 3594;
  private static final int TAG_STATUS = 3595;
  private static final int TAG_EASPROVISIONDOC = 3597;

  private static final int TAG_POLICY = 3591;
  private static final String MS_WAP_PROVISIONING_XML = "MS-WAP-Provisioning-XML";
  private static final String MS_EAS_PROVISIONING_WBXML = "MS-EAS-Provisioning-WBXML";

  /**
   * Returns as soon as the first policy is parsed, so any later policy siblings and the policies
   * end token are left unread for the caller.
   */
  public Policy parseMany(ASWbxmlParser parser) throws IOException {
    while (parser.hasNext()) {
      int tag = parser.next();

      // end of the current element
      if (tag == 1) {
        break;
      }

      if (tag == TAG_POLICY) {
        return parse(parser);
      }
    }

    // Reached when the end token or the end of input comes before any policy tag.
    throw new CommandParsingFailed();
  }

  private Policy parse(ASWbxmlParser parser) throws IOException {
    Optional<ProvisionType> policyType = new Optional<>();
    Optional<String> policyKey = new Optional<>();
    Optional<PolicyStatusRequest> status = new Optional<>();

    while (parser.hasNext()) {
      int tag = parser.next();

      // end of the current element
      if (tag == 1) {
        break;
      }

      switch (tag) {
        case TAG_POLICYTYPE:
          // The type must match one of the two wire strings exactly, case included; any other
          // string fails the whole request.
          String policyTypeString = parser.readString();

          if (MS_WAP_PROVISIONING_XML.equals(policyTypeString)) {
            policyType = new Optional<>(ProvisionType.MSWAPProvisioningXML);
          } else if (MS_EAS_PROVISIONING_WBXML.equals(policyTypeString)) {
            policyType = new Optional<>(ProvisionType.MSEASProvisioningWBXML);
          } else {
            throw new CommandParsingFailed();
          }

          break;

        case TAG_POLICYKEY:
          // An empty key element leaves policyKey empty instead of reading a string.
          if (parser.hasContent()) {
            policyKey = new Optional<>(parser.readString());
          }
          break;

        case TAG_STATUS:
          // PolicyStatusRequest.fromCode throws a RuntimeException for codes outside 1 to 4, which
          // escapes this method unconverted.
          int intStatus = parser.readInt();
          status = new Optional<>(PolicyStatusRequest.fromCode(intStatus));
          break;
      }
    }

    return new Policy(policyType, policyKey, status);
  }
}
