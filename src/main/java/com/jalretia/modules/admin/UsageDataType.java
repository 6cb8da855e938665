/*
 * Names the two usage data kinds and parses them from text through a lookup built once when the
 * class loads.
 */
package com.jalretia.modules.admin;

import com.jalretia.lib.Error.InvalidValueForParameter;
import com.jalretia.lib.Error.ZxError;

import java.util.HashMap;
import java.util.Map;

public enum UsageDataType {
    USERS( "users" ),
    DOMAINS( "domains" );

    /**
     * Keys are the constant names in lower case, "users" and "domains", built from toString.
     */
    private static final Map<String, UsageDataType> mByteToString;

    static{
        mByteToString = new HashMap<String, UsageDataType>( 2 );
        for( UsageDataType udt : UsageDataType.values() ) {
            mByteToString.put( udt.toString().toLowerCase(), udt );
        }
    }

    private UsageDataType( String name ) {
        mName = name;
    }

    private final String mName;
    public String getName() {
        return mName;
    }

    /**
     * The lookup is case-sensitive and exact: "users" gives USERS, while "Users", an unknown name
     * or null finds no entry and throws InvalidValueForParameter.
     */
    public static UsageDataType fromString( String name ) throws ZxError {
        UsageDataType type = mByteToString.get( name );
        if( type == null ) {
            throw new InvalidValueForParameter( name );
        }
        return type;
    }
}
