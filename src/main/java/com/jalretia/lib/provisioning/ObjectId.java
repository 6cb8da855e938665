/*
 * Identifies a configuration object by its type and an id, rendered as "type/id" and parsed back
 * by fromString. equals and hashCode compare both fields and tolerate null.
 */
package com.jalretia.lib.provisioning;

public class ObjectId
{

  /**
   * Global objects carry an empty id.
   */
  public static final ObjectId GLOBAL_ID = new ObjectId(ConfigType.global,"");

  private final ConfigType mConfigType;
  private final String mId;

  public ObjectId(ConfigType configType, String id)
  {
    mConfigType = configType;
    mId = id;
  }

  public ConfigType getConfigType()
  {
    return mConfigType;
  }

  public String getId()
  {
    return mId;
  }

  @Override
  public String toString()
  {
    return mConfigType +  "/" + mId;
  }

  public static ObjectId fromString(String id)
  {
    // Two or three segments are accepted and a third is ignored: "system/abc/x" gives type system
    // and id "abc". An unknown type name makes valueOf throw.
    String[] arr = id.split( "/" );
    if( arr.length == 2 || arr.length == 3 )
      return new ObjectId( ConfigType.valueOf( arr[ 0 ] ), arr[ 1 ] );
    else
      throw new RuntimeException( "Invalid ObjectId: " + id );
  }

  @Override
  public boolean equals( Object o )
  {
    if( this == o )
      return true;
    if( o == null || getClass() != o.getClass() )
      return false;

    ObjectId objectId = (ObjectId) o;

    if( mConfigType != objectId.mConfigType )
      return false;
    return mId != null ? mId.equals( objectId.mId ) : objectId.mId == null;
  }

  @Override
  public int hashCode()
  {
    int result = mConfigType != null ? mConfigType.hashCode() : 0;
    result = 31 * result + ( mId != null ? mId.hashCode() : 0 );
    return result;
  }
}
