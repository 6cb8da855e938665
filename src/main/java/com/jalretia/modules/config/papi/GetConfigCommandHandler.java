/*
 * Builds the JSON reply for reading one object's config values, either for a single requested
 * attribute or for every attribute of the object's type from ConfigProvider. Each attribute gets
 * the object's own value if set. Otherwise it gets the value inherited from the first ancestor in
 * the attribute's hierarchy that has one, and failing that the attribute's default. Ancestors are
 * located through ConfigHierarchyProvider, and every read goes through ConfigObjectAccessor.
 */
package com.jalretia.modules.config.papi;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.ConfigHierarchyProvider;
import com.jalretia.lib.provisioning.ConfigObjectAccessor;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.ObjectId;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

@Singleton
public class GetConfigCommandHandler
{
  private ConfigProvider mConfigProvider;
  private final ConfigObjectAccessor mConfigObjectAccessor;
  private final ConfigHierarchyProvider mConfigHierarchyResolver;

  @Inject
  public GetConfigCommandHandler(ConfigProvider configProvider,
                      ConfigObjectAccessor configObjectAccessor,
                      ConfigHierarchyProvider configHierarchyResolver)
  {
    mConfigProvider = configProvider;
    mConfigObjectAccessor = configObjectAccessor;
    mConfigHierarchyResolver = configHierarchyResolver;
  }

  public ZEPAPIResponse handle(ObjectId objectId, @Nullable Attribute attribute)
  {
    if (attribute != null)
      return buildResponse(objectId, Collections.singletonList(attribute));

    List<Attribute> attributes = mConfigProvider.getObjectAttributes(objectId);
    return buildResponse(objectId, attributes);
  }

  private ZEPAPIResponse buildResponse(ObjectId objectId, List<Attribute> attributeList)
  {
    ZEPAPIResponse response = new ZEPAPIResponse();

    JSONObject jsonResponse = new JSONObject();
    // The object is echoed as a single key, its config type name, mapped to its id.
    jsonResponse.put(objectId.getConfigType().name(), objectId.getId());

    JSONArray values = new JSONArray();
    for (Attribute attribute : attributeList)
    {
      // Hidden attributes appear only when the list holds exactly one attribute, e.g. asking for a
      // hidden attribute by name returns it while a full listing omits it.
      if (attribute.isHidden() && (attributeList.size() != 1))
        continue;

      JSONObject attributeJson = new JSONObject();
      attributeJson.put("attribute", attribute.name());

      Object value = attribute.readNotInherited(objectId, mConfigObjectAccessor);

      // Null means the object has no value of its own, so the entry carries inheritedValue and
      // inheritedFrom in place of value.
      if (value == null)
      {
        ZxPair<Object, String> inheritedValue = getInheritedValue(objectId, attribute);
        attributeJson.put("inheritedValue", inheritedValue.first());
        attributeJson.put("inheritedFrom", inheritedValue.second());
      }
      else {
        attributeJson.put("value", value);
      }

      values.put(attributeJson);
    }

    jsonResponse.put("values", values);

    return response.setOk().setResponse(jsonResponse);
  }

  @VisibleForTesting
  public ZxPair<Object, String> getInheritedValue(ObjectId objectId, Attribute attribute)
  {
    Iterator<ConfigType> hierarchy = attribute.getHierarchy(objectId.getConfigType());

    // Ancestors are tried in the order the attribute's hierarchy yields them, and the first
    // non-null value wins.
    while (hierarchy.hasNext())
    {
      ConfigType ancestor = hierarchy.next();
      ObjectId ancestorObjectId = mConfigHierarchyResolver.getAncestorObjectId(objectId, ancestor);
      Object value = attribute.readNotInherited(ancestorObjectId, mConfigObjectAccessor);

      // The else pairs with the inner if. A global ancestor is labelled just 'global'; any other
      // is labelled with its type name and ancestor id, e.g. 'domain ' followed by the id's
      // toString.
      if (value != null)
        if (ConfigType.global.equals(ancestor))
          return new ZxPair<>(value, "global");
        else
          return new ZxPair<>(value, ancestor.name() + " " + ancestorObjectId.toString());
    }

    // Reached when no ancestor has a value, including when the hierarchy is empty.
    return new ZxPair<>(attribute.getDefault(), "default");
  }
}
