/*
 * Reads and writes boolean delegation rights through the inherited Config methods, building each
 * ObjectId from the delegated type and the given id. The attribute list supplies both the
 * attributes of this level and the two right attributes used here.
 */
package com.jalretia.lib.provisioning;

import com.jalretia.lib.Error.InvalidValueForAttributeError;

import java.util.List;

import javax.inject.Inject;

/**
 * Delegation settings of one delegated admin on one domain. The object id is the admin account
 * id followed by the domain id.
 */
public class DelegatedConfig extends Config {
    private static final ConfigType sType = ConfigType.delegated;

    private final AttributeList mAttributeList;

    @Inject
    public DelegatedConfig(ConfigObjectAccessor objectAccessor, AttributeList attributeList) {
        super(objectAccessor);
        mAttributeList = attributeList;
    }

    @Override
    public List<Attribute> getAttributeList() {
        return mAttributeList.listOfType(sType);
    }

    @Override
    public ConfigType getType() {
        return sType;
    }

    public boolean canViewMail(String delegatedId) {
        // The generic result is unboxed to boolean, so a null value from getValue would throw
        // NullPointerException.
        return getValue(new ObjectId(sType, delegatedId), mAttributeList.canViewMail);
    }

    public boolean canEditFeatures(String delegatedId) {
        return getValue(new ObjectId(sType, delegatedId), mAttributeList.canEditFeatures);
    }

    public void setCanViewMail(String delegatedId, boolean canViewMail) throws InvalidValueForAttributeError {
        setAttribute(new ObjectId(sType, delegatedId), mAttributeList.canViewMail, canViewMail);
    }

    /**
     * Despite its singular name, this writes the same canEditFeatures attribute that
     * canEditFeatures reads.
     */
    public void setCanEditFeature(String delegatedId, boolean canEditFeatures) throws InvalidValueForAttributeError {
        setAttribute(new ObjectId(sType, delegatedId), mAttributeList.canEditFeatures, canEditFeatures);
    }

    /**
     * Only wraps the id into an ObjectId and forwards to the ObjectId overload of deleteAttribute.
     */
    public void deleteAttribute(String delegatedId, Attribute attribute) throws InvalidValueForAttributeError {
        deleteAttribute(new ObjectId(sType, delegatedId), attribute);
    }
}
