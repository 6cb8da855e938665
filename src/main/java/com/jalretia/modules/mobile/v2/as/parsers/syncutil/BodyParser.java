/*
 * Reads the child tags of one body element from an ASWbxmlParser and gathers them into a BodyData.
 * The loop pulls tags until the parser runs out or the end-of-element marker appears. For each
 * known tag it keeps the last value seen. Any field whose tag never arrives stays null when it is
 * wrapped.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class BodyParser {

    /**
     * Tag codes compared against the values returned by parser.next(). BODY is not matched inside
     * parse.
     */
    public static final int BODY = 0x110A;
    public static final int TYPE = 0x1106;
    public static final int ESTIMATE_DATA_SIZE = 0x110C;
    public static final int TRUNCATED = 0x110D;
    public static final int DATA = 0x110B;
    public static final int PREVIEW = 0x1118;

    public BodyData parse(ASWbxmlParser parser) throws IOException {
        Integer estimatedDataSize = null;
        Integer preview = null;
        String data = null;
        String type = null;
        Boolean truncated = null;
        while(parser.hasNext()) {
            int tag = parser.next();
            // 1 marks the end of the current element
            if (tag == 1) {
                break;
            }
            // This check comes before the hasContent guard, so an empty data element still yields
            // "" instead of an absent field. Callers can then tell an empty body from a missing
            // one.
            if(tag == DATA){
                data ="";
                if (parser.hasContent()) {
                    data = parser.readString();
                }
                continue;
            }

            if (!parser.hasContent())
                continue;

            switch (tag) {
                case TYPE:
                    type = parser.readString();
                    break;
                case ESTIMATE_DATA_SIZE:
                    estimatedDataSize = parser.readInt();
                    break;
                case TRUNCATED:
                    // Only the integer 1 counts as true; 0 or any other value gives false.
                    truncated = (parser.readInt() == 1);
                    break;
                case PREVIEW:
                    preview = parser.readInt();
                    break;
            }
        }
        return new BodyData(new Optional<>(estimatedDataSize), new Optional<>(data), new Optional<>(preview), new Optional<>(truncated), new Optional<>(type));
    }
}
