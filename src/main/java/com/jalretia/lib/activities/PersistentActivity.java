/*
 * Runnable activity that Jackson stores with its concrete class name in a "class" property, so it
 * deserialises to the right type.
 */
package com.jalretia.lib.activities;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.CLASS,
        include = JsonTypeInfo.As.PROPERTY,
        property = "class"
)
public interface PersistentActivity extends Runnable {

    PersistentActivity init(PersistentActivityInitializer initializer);

    long getScheduledTime();

}
