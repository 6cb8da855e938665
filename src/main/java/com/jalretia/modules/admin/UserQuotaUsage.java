/*
 * Carries one account's quota usage: its name, id, used and limit values, and flags for system and
 * calendar resources. It can be built from library quota objects or raw values. toJSON and
 * fromJSON use the same FIELD_ keys, so an object written by one can be read back by the other
 * with all six fields.
 */
package com.jalretia.modules.admin;

import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import org.openzal.zal.AccountQuotaInfo;
import org.openzal.zal.QuotaUsage;
import org.openzal.zal.exceptions.ZimbraException;

public class UserQuotaUsage
{
    /**
     * These keys are shared by toJSON and fromJSON; renaming one changes the wire format on both
     * sides at once.
     */
    public static final String FIELD_NAME = "name";
    public static final String FIELD_USED = "used";
    public static final String FIELD_LIMIT = "limit";
    public static final String FIELD_IS_SYSTEM = "issys";
    public static final String FIELD_ID = "id";
    public static final String FIELD_IS_CALENDAR = "iscal";
    public String mName;
    public String mId;
    long mUsed;
    long mLimit;

    public boolean mIsSystemResource;
    public boolean mIsCalendarResource;

    public String getName()
    {
        return mName;
    }

    public String getId()
    {
        return mId;
    }

    public long getUsed()
    {
        return mUsed;
    }

    public long getLimit()
    {
        return mLimit;
    }

    /**
     * This constructor and the QuotaUsage one copy only name, id, used and limit, so both resource
     * flags stay false.
     */
    public UserQuotaUsage( AccountQuotaInfo quotaInfo )
            throws ZimbraException
    {
        mName = quotaInfo.getName();
        mId = quotaInfo.getId();
        mUsed = quotaInfo.getQuotaUsed();
        mLimit = quotaInfo.getQuotaLimit();
    }

    public UserQuotaUsage( QuotaUsage qu )
    {
        mName = qu.getName();
        mId = qu.getId();
        mUsed = qu.getUsed();
        mLimit = qu.getLimit();
    }

    public UserQuotaUsage(
            String name,
            String id,
            long used,
            long limit
    )
    {
        mName = name;
        mId = id;
        mUsed = used;
        mLimit = limit;
    }

    public UserQuotaUsage(
            final String name, final String id, final long used, final long limit,
            final boolean isSystemResource, final boolean isCalendarResource
    )
    {
        mName = name;
        mId = id;
        mUsed = used;
        mLimit = limit;
        mIsSystemResource = isSystemResource;
        mIsCalendarResource = isCalendarResource;
    }

    /**
     * Example: name "a", used 10 and limit 100 give "{a: 10/100}"; the id and flags are not shown.
     */
    @Override
    public String toString()
    {
        return "{" + mName + ": " + mUsed + "/" + mLimit + "}";
    }

    public JSONObject toJSON()
    {
        JSONObject jsonObject = new JSONObject();
        return jsonObject.put( FIELD_USED, mUsed ).
                put( FIELD_LIMIT, mLimit ).
                put( FIELD_IS_SYSTEM, mIsSystemResource ).
                put( FIELD_IS_CALENDAR, mIsCalendarResource ).
                put( FIELD_ID, mId ).
                put( FIELD_NAME, mName );
    }

    /**
     * All six keys are read with typed getters, so the JSON must hold every field that toJSON
     * writes.
     */
    public static UserQuotaUsage fromJSON( JSONObject json )
            throws JSONException
    {
        final String name = json.getString( FIELD_NAME );
        final String id = json.getString( FIELD_ID );
        final long used = json.getLong( FIELD_USED );
        final long limit = json.getLong( FIELD_LIMIT );
        final boolean issystem = json.getBoolean( FIELD_IS_SYSTEM );
        final boolean isCalendar = json.getBoolean( FIELD_IS_CALENDAR );
        return new UserQuotaUsage( name, id, used, limit, issystem, isCalendar );
    }

    /**
     * Two instances are equal only when all six fields match, including both resource flags.
     */
    @Override
    public boolean equals( Object o )
    {
        if( this == o ) return true;
        if( !(o instanceof UserQuotaUsage) ) return false;

        UserQuotaUsage x = (UserQuotaUsage) o;

        return mName.equals( x.mName ) && mId.equals( x.mId ) && mLimit == x.mLimit &&
                mUsed == x.mUsed && mIsCalendarResource == x.mIsCalendarResource &&
                mIsSystemResource == x.mIsSystemResource;

    }
}
