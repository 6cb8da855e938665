package com.jalretia.lib;

import com.jalretia.lib.Error.InvalidValueForPropertyError;

/**
 * onPreSet can veto a set by throwing. Its return value, not rNewValue, is the value to save.
 * onPostSet runs only after the value has been stored, and receives the property together with the
 * new value.
 */
public interface PropertySetListener
{

  /**
   * This method is invoked before a property will be set <p>
   * If an exception will be thrown, the property set will be blocked,
   * in other case the property set will continue
   * <p>
   * NOTE: excpetion could be thrown WITHOUT A PUBLIC MESSAGE, which
   * means message could be two or more things:
   * <ul>
   *   <li>command caller</li>
   *   <li>generated rotate messages</li>
   *   <li>log messages</li>
   * </ul>
   * <p>
   * Example of use is VALIDATION
   *
   * @param rProperty the property
   * @param rNewValue the value that will be set
   *
   * @return final value witch will be saved (if validation, anonymization or obfuscation are required)
   */
  String onPreSet(Property rProperty, String rNewValue) throws InvalidValueForPropertyError;

  /**
   * This method is invoked after a property has been effectly set <p>
   * If an exception will be thrown, the property changed remain the same,
   * in other case the transaction could be commit
   * <p>
   * NOTE: excpetion could be thrown WITHOUT A PUBLIC MESSAGE, which
   * means message could be two or more things:
   * <ul>
   *   <li>command caller</li>
   *   <li>generated rotate messages</li>
   *   <li>log messages</li>
   * </ul>
   * <p>
   * Example of use is ROLL_BACK
   *
   * @param rProperty the property
   * @param rNewValue the value that will be set
   */
  void onPostSet(Property rProperty, String rNewValue);

}
