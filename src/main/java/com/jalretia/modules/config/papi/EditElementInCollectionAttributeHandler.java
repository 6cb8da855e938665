/*
 * Replaces one element of a collection-valued attribute on a config object. It looks up the
 * attribute by name, rejects attributes that aren't collections, and resolves the target from the
 * 'type' and 'id' parameters through ConfigProvider.getObjectId. It then converts 'oldValue' and
 * 'value' as single elements and hands both, with the accessor, to the attribute's editElement.
 */
package com.jalretia.modules.config.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.AttributeIsNotACollection;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeConverter;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ConfigObjectAccessor;
import com.jalretia.lib.provisioning.ObjectId;

public class EditElementInCollectionAttributeHandler extends ZEPAPIHandler {

    private final ConfigProvider mConfigProvider;
    private final ConfigObjectAccessor mConfigObjectAccessor;
    private final AttributeList mAttributeList;

    @Inject
    public EditElementInCollectionAttributeHandler(
            ConfigProvider configProvider,
            ConfigObjectAccessor configObjectAccessor,
            AttributeList attributeList
    ) {
        mConfigProvider = configProvider;
        mConfigObjectAccessor = configObjectAccessor;
        mAttributeList = attributeList;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
        try {
            Attribute attribute = mAttributeList.valueOf(context.getParameter("attribute"));
            // Scalar attributes get an error response before any object lookup is attempted.
            if (!attribute.isCollection()) {
                return encodeError(new AttributeIsNotACollection(attribute));
            }

            ObjectId config = mConfigProvider.getObjectId(context);
            attribute.editElement(config, mConfigObjectAccessor,
                    AttributeConverter.valueFromStringForSingleElement(attribute, context.getParameter("oldValue")),
                    AttributeConverter.valueFromStringForSingleElement(attribute, context.getParameter("value"))
            );

        } catch (Exception e) {
            // Any exception, such as an unknown object, a bad type name or a failed conversion, is
            // returned as an encoded error response instead of propagating.
            return encodeException(e);
        }

        return new ZEPAPIResponse().setOk();
    }
}
