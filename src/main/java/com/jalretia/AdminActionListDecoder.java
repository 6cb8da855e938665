/*
 * Decodes a JSON array whose elements are JSON-encoded strings into a list of ZxAdminAction
 * objects, one per element in array order, using a single Jackson reader shared by every instance.
 */
package com.jalretia;

import com.fasterxml.jackson.databind.ObjectReader;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.KindObjectMapper;
import com.jalretia.modules.admin.ZxAdminAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AdminActionListDecoder {

    private final JSONArray mActionArray;
    private static final ObjectReader sJsonReader = new KindObjectMapper().reader(ZxAdminAction.class);

    public AdminActionListDecoder(JSONArray zxUserDataArray) {
        mActionArray = zxUserDataArray;
    }

    public List<ZxAdminAction> decode() throws IOException {
        List<ZxAdminAction> actionList = new ArrayList<>();

        int size = mActionArray.length();

        for (int i = 0; i < size; i++) {
            String zxUserDataStringized = mActionArray.getString(i);

            // Jackson reports malformed input as an IOException, which aborts the whole decode and
            // discards the actions already parsed.
            ZxAdminAction zxUserData = sJsonReader.readValue(zxUserDataStringized);
            actionList.add(zxUserData);
        }

        return actionList;
    }
}
