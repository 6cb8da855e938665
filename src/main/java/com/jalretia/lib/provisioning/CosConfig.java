/*
 * Reads and writes COS-level settings: each accessor builds an ObjectId of type cos from the COS
 * id and passes it, with one attribute from the injected AttributeList, to Config's getValue or
 * setAttribute.
 */
package com.jalretia.lib.provisioning;

import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.modules.auth.cli.policy.Policy2FA;

import java.util.List;

import javax.inject.Inject;

import org.openzal.zal.Cos;

/**
 * COS-scoped view of Config: values are stored per COS and fall back to the global level.
 */
public class CosConfig extends Config {
    private static final ConfigType sType = ConfigType.cos;

    private final AttributeList mAttributeList;

    @Inject
    public CosConfig(ConfigObjectAccessor objectAccessor, AttributeList attributeList) {
        super(objectAccessor);
        mAttributeList = attributeList;
    }

    @Override
    public List<Attribute> getAttributeList() {
        // Only the attributes the AttributeList files under the cos level.
        return mAttributeList.listOfType(sType);
    }

    @Override
    public ConfigType getType() {
        return sType;
    }

    public boolean hideUserPresenceUpdates(Cos cos) {
        return getValue(new ObjectId(sType, cos.getId()), mAttributeList.teamHideUserPresenceUpdates);
    }

    public boolean hideMessageReads(Cos cos) {
        return getValue(new ObjectId(sType, cos.getId()), mAttributeList.teamHideMessageReads);
    }

    public Policy2FA get2FAEnforceForWeb(Cos cos) {
        // The stored value must be a Long or this cast throws ClassCastException; it is narrowed
        // to int for Policy2FA.fromValue.
        final int value = ((Long) getValue(new ObjectId(sType, cos.getId()), mAttributeList.authWebEnforce2FA)).intValue();
        return Policy2FA.fromValue(value);
    }

    public void set2FAEnforceForWeb(Cos cos, Policy2FA policy2FA) throws InvalidValueForAttributeError {
        // Written as a Long so that get2FAEnforceForWeb's cast reads it back.
        setAttribute(new ObjectId(sType, cos.getId()), mAttributeList.authWebEnforce2FA, Long.valueOf(policy2FA.getValue()));
    }
}
