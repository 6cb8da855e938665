/*
 * Abstract StdSerializer base that only forwards the handled class to the superclass constructor.
 */
package com.tordara.fasterxml.jackson.datatype.jsonorg;

import com.fasterxml.jackson.databind.ser.std.StdSerializer;

abstract class JSONBaseSerializer<T>
    extends StdSerializer<T>
{
    protected JSONBaseSerializer(Class<T> cls) {
        super(cls);
    }
}
