/*
 * Turns a list of admin actions into a JSON array for link responses, serializing each action on
 * its own with one shared Jackson writer.
 */
package com.jalretia.modules.admin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.KindObjectMapper;

import java.util.List;

public class AdminActionListEncoder
{
    private final List<ZxAdminAction> mActionList;
    /**
     * A Jackson ObjectWriter is immutable and thread-safe, so this single static instance serves
     * every encoder and concurrent encode calls.
     */
    private static final ObjectWriter sJsonWriter = new KindObjectMapper().writer();

    public AdminActionListEncoder(List<ZxAdminAction> actionList) {
        mActionList = actionList;
    }

    /**
     * Each array element is the action's JSON text held as a string, not a nested object. An empty
     * list gives an empty array, and any serialization failure aborts the whole call.
     */
    public JSONArray encode() throws JsonProcessingException
    {
        JSONArray actionsArray = new JSONArray();
        for( ZxAdminAction action : mActionList ) {
            actionsArray.put(sJsonWriter.writeValueAsString(action));
        }
        return actionsArray;
    }
}
