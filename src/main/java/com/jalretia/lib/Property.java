/*
 * Reads and writes one configuration entry, described by PropertyInfo, through ConfigAccessor.
 * Values are validated with the property's type, and a PropertySetListener is called around each
 * successful set.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.InvalidValueForPropertyError;

public class Property
{
  /**
   * Shared default listener that keeps the value unchanged and does nothing after the set.
   */
  static PropertySetListener sListener = new PropertySetListener()
  {
    @Override
    public String onPreSet(Property property, String value) throws InvalidValueForPropertyError
    {
      return value;
    }

    @Override
    public void onPostSet(Property property, String oldValue)
    {
    }
  };
  private final ConfigAccessor mConfig;
  private final PropertyInfo mInfo;
  private final PropertySetListener mListener;

  public Property(ConfigAccessor config, PropertyInfo info)
  {
    this(config, info, sListener);
  }

  public Property(ConfigAccessor config, PropertyInfo info, PropertySetListener listener)
  {
    mConfig = config;
    mInfo = info;
    mListener = listener;
  }

  public PropertyInfo info()
  {
    return mInfo;
  }

  public void set(String value) throws InvalidValueForPropertyError
  {
    // Validation applies to the value passed in, and an invalid value throws before the config or
    // the listener is touched. The stored value is whatever onPreSet returns, and onPostSet gets
    // the value in effect before the write.
    if (mInfo.type().validate(value)) {
      String oldValue = mConfig.get(mInfo.name(), mInfo.defaultValue());
      value = mListener.onPreSet(this, value);
      mConfig.set(mInfo.name(), value);
      mListener.onPostSet(this, oldValue);
    } else {
      throw new InvalidValueForPropertyError(value, mInfo.name());
    }
  }

  public String get()
  {
    String value = mConfig.get(mInfo.name(), mInfo.defaultValue());
    // A stored value that fails validation is replaced by the default, so the typed getters below
    // parse either a valid value or the default.
    if (!mInfo.type().validate(value)) {
      value = mInfo.defaultValue();
    }
    return value;
  }

  public byte getByte()
  {
    return Byte.parseByte(this.get());
  }

  public int getInteger()
  {
    return Integer.parseInt(this.get());
  }

  public boolean getBoolean()
  {
    // Boolean.valueOf yields true only for "true" in any case; every other text gives false.
    return Boolean.valueOf(this.get());
  }

  public long getLong()
  {
    return Long.parseLong(this.get());
  }
}
