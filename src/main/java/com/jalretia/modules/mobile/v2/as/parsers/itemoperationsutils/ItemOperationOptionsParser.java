/*
 * Reads the children of an Options element until the end token 1 or the end of input and builds an
 * ItemOperationOptions. Body preferences may repeat: each one goes to BodyPreferenceParser, is
 * collected in arrival order and is then wrapped in a single aggregator. Every other child sets
 * one Optional, and a repeated element overwrites the earlier value. Both the fetch and the
 * empty-folder parsers call this right after seeing the Options tag, so it consumes that element
 * through its closing token.
 */
package com.jalretia.modules.mobile.v2.as.parsers.itemoperationsutils;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;
import com.jalretia.modules.mobile.v2.as.parsers.MimeSupport;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreference;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreferenceAggregator;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreferenceParser;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class ItemOperationOptionsParser {

  private static final int USER_NAME = 5140;
  private static final int PASSWORD = 5141;
  private static final int SCHEMA = 5136;
  private static final int RANGE = 5129;
  private static final int MOVE_ALWAYS = 5145;
  private static final int DELETE_SUB_FOLDERS = 5139;
  private static final int RIGHTS_MANAGEMENT_SUPPORT = 5125;
  private static final int TAG_BODYPREFERENCE = 4357;
  private static final int MIME_SUPPORT = 34;

  public ItemOperationOptions parse(ASWbxmlParser parser) throws IOException {
    Optional<String> userName = new Optional<>();
    Optional<String> password = new Optional<>();
    Optional<Boolean> moveAlways = new Optional<>();
    Optional<Boolean> deleteSubFolder = new Optional<>();
    Optional<Boolean> rightManagementSupportData = new Optional<>();
    Optional<MimeSupport> mimeSupport = new Optional<>();
    // Collects every body preference in document order, because several may be sent in one Options
    // element.
    List<BodyPreference> bodyPreferenceList = new LinkedList<>();

    while (parser.hasNext()) {
      int tag = parser.next();

      // end of the current element
      if (tag == 1) {
        break;
      }

      // Tags without a case match nothing here, and the loop moves on to the next token.
      switch (tag) {
        case TAG_BODYPREFERENCE:
          BodyPreferenceParser bodyPreferenceParser = new BodyPreferenceParser();
          BodyPreference bodyPreference = bodyPreferenceParser.parse(parser);
          bodyPreferenceList.add(bodyPreference);
          break;
        case USER_NAME:
          userName = new Optional<>(parser.readString());
          break;
        case PASSWORD:
          password = new Optional<>(parser.readString());
          break;
        case MOVE_ALWAYS:
          // The element's presence alone sets the flag, so no content is read and the value is
          // never false.
          moveAlways = new Optional<>(true);
          break;
        case MIME_SUPPORT:
          mimeSupport = new Optional<>(MimeSupport.fromCode(parser.readInt()));
          break;
        case DELETE_SUB_FOLDERS:
          // Short-circuit evaluation means readInt runs only when content exists. An empty element
          // gives true, content 1 gives true, and content 0 or any other number gives false.
          deleteSubFolder = new Optional<>(!parser.hasContent() || parser.readInt() == 1);
          break;
        case RIGHTS_MANAGEMENT_SUPPORT:
          // Only the value 1 counts as true; 0, 2 or any other integer gives false.
          rightManagementSupportData = new Optional<>(parser.readInt() == 1);
          break;
      }
    }

    // Wrapped even when the list is empty, so getBodyPreferenceAggregator is never empty after
    // parsing.
    Optional<BodyPreferenceAggregator> bodyPreference =
        new Optional<>(new BodyPreferenceAggregator(bodyPreferenceList));

    return new ItemOperationOptions(
        bodyPreference,
        userName,
        password,
        moveAlways,
        deleteSubFolder,
        rightManagementSupportData,
        mimeSupport);
  }
}
