/*
 * Wraps a service name string. Equality, ordering, hashing and JSON serialization (via toString)
 * all use that text alone.
 */
package com.jalretia.lib.switches;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

@JsonSerialize(using = ToStringSerializer.class)
public class ServiceName implements Comparable<ServiceName> {
    
    final String mText;
    
    public ServiceName(final String text) {
        mText = text;
    }
    
    @Override
    public String toString() {
        return mText;
    }
    
    @Override
    public boolean equals(Object other) {
        if (other instanceof ServiceName) {
            return mText.equals(((ServiceName) other).mText);
        }
        // Also compares against a plain String, so new ServiceName("x").equals("x") is true.
        return mText.equals(other);
    }
    
    @Override
    public int compareTo(ServiceName o) {
        return mText.compareTo(o.mText);
    }
    
    @Override
    public int hashCode() {
        // Null text hashes to 0 instead of throwing.
        return mText != null ? mText.hashCode() : 0;
    }
}
