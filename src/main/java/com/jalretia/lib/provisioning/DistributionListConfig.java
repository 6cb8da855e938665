/*
 * Config variant whose attribute set comes from the injected AttributeList, filtered by the
 * distribution-list type; getType reports that same constant, so the two answers always agree.
 */
package com.jalretia.lib.provisioning;

import java.util.List;

import javax.inject.Inject;

/**
 * Distribution-list-scoped view of Config: values are stored per list.
 */
public class DistributionListConfig extends Config {
    private static final ConfigType sType = ConfigType.distributionList;

    private final AttributeList mAttributeList;

    @Inject
    public DistributionListConfig(ConfigObjectAccessor objectAccessor, AttributeList attributeList) {
        super(objectAccessor);
        mAttributeList = attributeList;
    }

    @Override
    public List<Attribute> getAttributeList() {
        // Filters by sType, the same value getType returns.
        return mAttributeList.listOfType(sType);
    }

    @Override
    public ConfigType getType() {
        return sType;
    }
}
