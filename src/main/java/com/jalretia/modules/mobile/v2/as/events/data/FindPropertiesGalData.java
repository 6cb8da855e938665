/*
 * Immutable set of contact properties (names, phones, office, title, company, alias, email address
 * and picture), used as the FindPropertiesData carried by a FindResultResponseData. The
 * constructor copies every argument straight into a final field with no checks, so any value may
 * be null and each getter returns exactly what was given.
 */
package com.jalretia.modules.mobile.v2.as.events.data;

public class FindPropertiesGalData extends FindPropertiesData {
  private final String mDisplayName;
  private final String mPhone;
  private final String mOffice;
  private final String mTitle;
  private final String mCompany;
  private final String mAlias;
  private final String mFirstName;
  private final String mLastName;
  private final String mHomePhone;
  private final String mMobilePhone;
  private final String mEmailAddress;
  /**
   * Picture with its own status and bytes; it may be null, since nothing checks it.
   */
  private final FindResponsePictureData mPicture;

  /**
   * Of the twelve positional arguments, eleven are Strings, so swapping two of them (for example
   * phone and homePhone) still compiles and silently stores values in the wrong fields.
   */
  public FindPropertiesGalData(
      final String displayName,
      final String phone,
      final String office,
      final String title,
      final String company,
      final String alias,
      final String firstName,
      final String lastName,
      final String homePhone,
      final String mobilePhone,
      final String emailAddress,
      final FindResponsePictureData picture) {
    this.mDisplayName = displayName;
    this.mPhone = phone;
    this.mOffice = office;
    this.mTitle = title;
    this.mCompany = company;
    this.mAlias = alias;
    this.mFirstName = firstName;
    this.mLastName = lastName;
    this.mHomePhone = homePhone;
    this.mMobilePhone = mobilePhone;
    this.mEmailAddress = emailAddress;
    this.mPicture = picture;
  }

  public String getDisplayName() {
    return mDisplayName;
  }

  public String getPhone() {
    return mPhone;
  }

  public String getOffice() {
    return mOffice;
  }

  public String getTitle() {
    return mTitle;
  }

  public String getCompany() {
    return mCompany;
  }

  public String getAlias() {
    return mAlias;
  }

  public String getFirstName() {
    return mFirstName;
  }

  public String getLastName() {
    return mLastName;
  }

  public String getHomePhone() {
    return mHomePhone;
  }

  public String getMobilePhone() {
    return mMobilePhone;
  }

  public String getEmailAddress() {
    return mEmailAddress;
  }

  public FindResponsePictureData getPicture() {
    return mPicture;
  }
}
