/*
 * Turns the children of a fetch element into an ItemOperationFetchData. It loops over tokens until
 * the end token 1 or the end of input. Each recognised string element replaces its Optional with
 * the text read, and the rights-management element sets true by its presence. An Options element
 * goes to ItemOperationOptionsParser, which reads through its own end token so this loop resumes
 * at the next sibling. Unrecognised tags are passed over, and a field never seen stays empty; a
 * repeated element keeps its last value.
 */
package com.jalretia.modules.mobile.v2.as.parsers.itemoperationsutils;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class ItemOperationsFetchParser {
    private static final int STORE = 5127;
    private static final int SERVER_ID = 13;
    private static final int COLLECTION_ID = 18;
    private static final int LONG_ID = 3864;
    private static final int LINK_ID = 4869;
    private static final int FILE_REFERENCE = 4369;
    private static final int REMOVE_RIGHTS_MANAGEMENT_DISTRIBUTION = 6168;

    public ItemOperationFetchData parse(ASWbxmlParser parser) throws IOException {
        Optional<String> store = new Optional<>();
        Optional<String> longId = new Optional<>();
        Optional<String> uriLinkId = new Optional<>();
        Optional<String> serverId = new Optional<>();
        Optional<String> collectionId = new Optional<>();
        Optional<String> fileReference = new Optional<>();
        Optional<ItemOperationOptions> options = new Optional<>();
        Optional<Boolean> removeRightManagementProtection = new Optional<>();

        // Stops at the fetch element's end token so the caller's loop continues with the token
        // after it.
        while (parser.hasNext()) {
            int tag = parser.next();

            // end of the current element
            if (tag == 1) {
                break;
            }

            switch (tag) {
                case STORE:
                    store = new Optional<>(parser.readString());
                    break;

                case SERVER_ID:
                    serverId = new Optional<>(parser.readString());
                    break;

                case COLLECTION_ID:
                    collectionId = new Optional<>(parser.readString());
                    break;

                case LONG_ID:
                    longId = new Optional<>(parser.readString());
                    break;

                case LINK_ID:
                    uriLinkId = new Optional<>(parser.readString());
                    break;

                case FILE_REFERENCE:
                    fileReference = new Optional<>(parser.readString());
                    break;

                case REMOVE_RIGHTS_MANAGEMENT_DISTRIBUTION:
                    // Empty element: its presence is the request.
                    removeRightManagementProtection = new Optional<>(Boolean.TRUE);
                    break;

                case 5128: // Options
                    // The nested parser consumes the whole options subtree, including its end
                    // token, so that token is not mistaken for the end of the fetch element.
                    options = new Optional<>(new ItemOperationOptionsParser().parse(parser));
                    break;
            }


        }

        // Argument order must follow the constructor of ItemOperationFetchData, where the rights
        // flag comes before the file reference.
        return new ItemOperationFetchData(store, longId, uriLinkId, serverId, collectionId, options,
                removeRightManagementProtection, fileReference);
    }
}
