/*
 * Error recording attribute.name() as the "attribute" detail, so the attribute passed in must be
 * non-null.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.provisioning.Attribute;

public class AttributeIsNotACollection extends ZxError
{
    public AttributeIsNotACollection(Attribute attribute) {
        super(ErrorCodes.ATTRIBUTE_IS_NOT_A_COLLECTION);
        setDetail("attribute", attribute.name());
    }
}
