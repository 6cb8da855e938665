/*
 * Reads the child tokens of an empty-folder-contents element until the end token 1 or the end of
 * input. An options element is handed to ItemOperationOptionsParser, and a collection id is read
 * as a string; any child never seen is passed on as null.
 */
package com.jalretia.modules.mobile.v2.as.parsers.itemoperationsutils;

import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class EmptyFolderContentsParser {

  private static final int COLLECTION_ID = 18;

  public EmptyFolderContents parse(ASWbxmlParser parser) throws IOException {
    ItemOperationOptions options = null;
    String collectionId = null;

    while (parser.hasNext()) {
      int tag = parser.next();

      // end of the current element
      if (tag == 1) {
        break;
      }

      switch (tag) {
        // 5128 is the same code the fetch parser handles as Options; the nested parser reads
        // through that element's own end token, so this loop resumes at the next sibling.
        case 5128:
          options = new ItemOperationOptionsParser().parse(parser);
          break;
        case COLLECTION_ID:
          collectionId = parser.readString();
      }
    }

    return new EmptyFolderContents(options, collectionId);
  }
}
