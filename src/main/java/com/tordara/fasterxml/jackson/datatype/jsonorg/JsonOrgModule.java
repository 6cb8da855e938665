package com.tordara.fasterxml.jackson.datatype.jsonorg;

import com.fasterxml.jackson.databind.module.SimpleModule;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;

/**
 * Reads JSON into the project's JSONObject and JSONArray; writing needs no help, as they are a
 * Map and a List.
 */
public class JsonOrgModule extends SimpleModule
{
    private final static String NAME = "JsonOrgModule";

    public JsonOrgModule()
    {
        super(NAME, ModuleVersion.instance.version());
        addDeserializer(JSONArray.class, JSONArrayDeserializer.instance);
        addDeserializer(JSONObject.class, JSONObjectDeserializer.instance);
    }
}
