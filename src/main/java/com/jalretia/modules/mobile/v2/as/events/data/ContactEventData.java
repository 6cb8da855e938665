/*
 * Holds a contact bound from JSON, keeping nearly all text properties in one string map keyed by
 * fixed names, with picture, categories and the two dates held apart. Each text property has a get
 * method that looks up its key in the map and a has method that tests whether the key is present.
 * Adding a property therefore means adding one key string to both methods, spelled the same. No
 * field is copied or checked on construction, so every map-backed method requires the map to be
 * non-null.
 */
package com.jalretia.modules.mobile.v2.as.events.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/**
 * With getters hidden and fields visible, Jackson serializes the five private fields directly and
 * ignores the many get methods, so the map's keys are not also emitted as separate top-level
 * properties.
 */
@SuppressWarnings( "ALL" )
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ContactEventData {

  /**
   * Keys are case-sensitive literals such as "firstName"; a JSON key spelled differently is kept
   * in the map, but no method reads it.
   */
  private final Map<String, String> mFields;
  private final Optional<String> mPicture;
  private final List<String> mCategories;
  private final Optional<LocalDate> mBirthday;
  private final Optional<LocalDate> mAnniversary;

  /**
   * The birthday parameter is named birthDay but binds to the JSON property birthday; the
   * annotation decides the key, not the parameter name.
   */
  @JsonCreator
  public ContactEventData(@JsonProperty( "fields" ) Map<String, String> fields,
                          @JsonProperty( "picture" ) Optional<String> picture,
                          @JsonProperty( "categories" ) List<String> categories,
                          @JsonProperty( "birthday" ) Optional<LocalDate> birthDay,
                          @JsonProperty( "anniversary" ) Optional<LocalDate> anniversary)
  {
    // Stored without copying, so later changes to a map held by other code show through every get
    // and has method.
    mFields = fields;
    mPicture = picture;
    mCategories = categories;
    mBirthday = birthDay;
    mAnniversary = anniversary;
  }

  /**
   * Returns null both when the key is absent and when it is present with a null value;
   * hasFirstName tells the two apart, so {"firstName": null} gives null here but true there. The
   * other get methods behave the same way.
   */
  public String getFirstName() {
    return mFields.get("firstName");
  }

  public String getLastName() {
    return mFields.get("lastName");
  }

  public String getMiddleName() {
    return mFields.get("middleName");
  }

  public String getFullName() {
    return mFields.get("fullName");
  }

  public String getNamePrefix() {
    return mFields.get("namePrefix");
  }

  public String getNameSuffix() {
    return mFields.get("nameSuffix");
  }

  public String getNotes() {
    return mFields.get("notes");
  }

  /**
   * email, email2 and email3 are three independent keys; a contact with only email2 set returns
   * null here and true from hasEmail2.
   */
  public String getEmail() {
    return mFields.get("email");
  }

  public String getEmail2() {
    return mFields.get("email2");
  }

  public String getEmail3() {
    return mFields.get("email3");
  }

  public String getCompany() {
    return mFields.get("company");
  }

  public String getJobTitle() {
    return mFields.get("jobTitle");
  }

  public String getDepartment() {
    return mFields.get("department");
  }

  /**
   * Work, home and other addresses each use their own keys for city, country, postal code, state
   * and street, so none falls back to another.
   */
  public String getWorkCity() {
    return mFields.get("workCity");
  }

  public String getWorkCountry() {
    return mFields.get("workCountry");
  }

  public String getWorkFax() {
    return mFields.get("workFax");
  }

  /**
   * workPhone2 and homePhone2 are keys distinct from workPhone and homePhone, and no method merges
   * them.
   */
  public String getWorkPhone() {
    return mFields.get("workPhone");
  }

  public String getWorkPhone2() {
    return mFields.get("workPhone2");
  }

  public String getWorkPostalCode() {
    return mFields.get("workPostalCode");
  }

  public String getWorkState() {
    return mFields.get("workState");
  }

  public String getWorkStreet() {
    return mFields.get("workStreet");
  }

  public String getHomeState() {
    return mFields.get("homeState");
  }

  public String getHomeCountry() {
    return mFields.get("homeCountry");
  }

  public String getHomeCity() {
    return mFields.get("homeCity");
  }

  public String getHomeStreet() {
    return mFields.get("homeStreet");
  }

  public String getHomePostalCode() {
    return mFields.get("homePostalCode");
  }

  public String getHomePhone() {
    return mFields.get("homePhone");
  }

  public String getHomePhone2() {
    return mFields.get("homePhone2");
  }

  public String getHomeFax() {
    return mFields.get("homeFax");
  }

  /**
   * otherPhone has no matching second-phone or fax key; only the work and home groups have those.
   */
  public String getOtherPhone() {
    return mFields.get("otherPhone");
  }

  public String getMobilePhone() {
    return mFields.get("mobilePhone");
  }

  public String getCarPhone() {
    return mFields.get("carPhone");
  }

  public String getHomeURL() {
    return mFields.get("homeURL");
  }

  public String getOffice() {
    return mFields.get("office");
  }

  public String getOtherCity() {
    return mFields.get("otherCity");
  }

  public String getOtherCountry() {
    return mFields.get("otherCountry");
  }

  public String getOtherPostalCode() {
    return mFields.get("otherPostalCode");
  }

  public String getOtherState() {
    return mFields.get("otherState");
  }

  public String getOtherStreet() {
    return mFields.get("otherStreet");
  }

  public String getPager() {
    return mFields.get("pager");
  }

  public String getAssistantName() {
    return mFields.get("assistantName");
  }

  public String getChildren() {
    return mFields.get("children");
  }

  public String getSpouse() {
    return mFields.get("spouse");
  }

  /**
   * The yomi keys are separate from firstName, lastName and company, and reading one never
   * consults the other.
   */
  public String getYomiFirstName() {
    return mFields.get("yomiFirstName");
  }

  public String getYomiLastName() {
    return mFields.get("yomiLastName");
  }

  public String getYomiCompanyName() {
    return mFields.get("yomiCompanyName");
  }

  public String getAssistantPhone() {
    return mFields.get("assistantPhone");
  }

  /**
   * The dates are not in the map, so they have no has method; presence is read from the Optional
   * instead.
   */
  public Optional<LocalDate> getBirthday() {
    return mBirthday;
  }

  public Optional<LocalDate> getAnniversary() {
    return mAnniversary;
  }

  public String getCompanyPhone() {
    return mFields.get("companyPhone");
  }

  public String getManagerName() {
    return mFields.get("managerName");
  }

  public String getNickname() {
    return mFields.get("nickname");
  }

  /**
   * The numbered keys imAddress1 to imAddress3 stand alone; unlike email, there is no unnumbered
   * key.
   */
  public String getImAddress1() {
    return mFields.get("imAddress1");
  }

  public String getImAddress2() {
    return mFields.get("imAddress2");
  }

  public String getImAddress3() {
    return mFields.get("imAddress3");
  }

  /**
   * Picture is kept out of the string map, and as with the dates, its presence is read from the
   * Optional.
   */
  public Optional<String> getPicture()
  {
    return mPicture;
  }

  /**
   * Returns the stored list as is, possibly null; hasCategories gives the null-safe emptiness
   * test.
   */
  public List<String> getCategories()
  {
    return mCategories;
  }

  /**
   * Uses containsKey, so it reports true for a key mapped to null or to an empty string; callers
   * that need a usable value must also check what the matching get returns.
   */
  public boolean hasFirstName() {
    return mFields.containsKey("firstName");
  }

  public boolean hasLastName() {
    return mFields.containsKey("lastName");
  }

  public boolean hasMiddleName() {
    return mFields.containsKey("middleName");
  }

  public boolean hasFullName() {
    return mFields.containsKey("fullName");
  }

  public boolean hasNamePrefix() {
    return mFields.containsKey("namePrefix");
  }

  public boolean hasNameSuffix() {
    return mFields.containsKey("nameSuffix");
  }

  public boolean hasNotes() {
    return mFields.containsKey("notes");
  }

  public boolean hasEmail() {
    return mFields.containsKey("email");
  }

  public boolean hasEmail2() {
    return mFields.containsKey("email2");
  }

  public boolean hasEmail3() {
    return mFields.containsKey("email3");
  }

  public boolean hasCompany() {
    return mFields.containsKey("company");
  }

  public boolean hasJobTitle() {
    return mFields.containsKey("jobTitle");
  }

  public boolean hasDepartment() {
    return mFields.containsKey("department");
  }

  public boolean hasWorkCity() {
    return mFields.containsKey("workCity");
  }

  public boolean hasWorkCountry() {
    return mFields.containsKey("workCountry");
  }

  public boolean hasWorkFax() {
    return mFields.containsKey("workFax");
  }

  public boolean hasWorkPhone() {
    return mFields.containsKey("workPhone");
  }

  public boolean hasWorkPhone2() {
    return mFields.containsKey("workPhone2");
  }

  public boolean hasWorkPostalCode() {
    return mFields.containsKey("workPostalCode");
  }

  public boolean hasWorkState() {
    return mFields.containsKey("workState");
  }

  public boolean hasWorkStreet() {
    return mFields.containsKey("workStreet");
  }

  public boolean hasHomeState() {
    return mFields.containsKey("homeState");
  }

  public boolean hasHomeCountry() {
    return mFields.containsKey("homeCountry");
  }

  public boolean hasHomeCity() {
    return mFields.containsKey("homeCity");
  }

  public boolean hasHomeStreet() {
    return mFields.containsKey("homeStreet");
  }

  public boolean hasHomePostalCode() {
    return mFields.containsKey("homePostalCode");
  }

  public boolean hasHomePhone() {
    return mFields.containsKey("homePhone");
  }

  public boolean hasHomePhone2() {
    return mFields.containsKey("homePhone2");
  }

  public boolean hasHomeFax() {
    return mFields.containsKey("homeFax");
  }

  public boolean hasOtherPhone() {
    return mFields.containsKey("otherPhone");
  }

  public boolean hasMobilePhone() {
    return mFields.containsKey("mobilePhone");
  }

  public boolean hasCarPhone() {
    return mFields.containsKey("carPhone");
  }

  public boolean hasHomeURL() {
    return mFields.containsKey("homeURL");
  }

  public boolean hasOffice() {
    return mFields.containsKey("office");
  }

  public boolean hasOtherCity() {
    return mFields.containsKey("otherCity");
  }

  public boolean hasOtherCountry() {
    return mFields.containsKey("otherCountry");
  }

  public boolean hasOtherPostalCode() {
    return mFields.containsKey("otherPostalCode");
  }

  public boolean hasOtherState() {
    return mFields.containsKey("otherState");
  }

  public boolean hasOtherStreet() {
    return mFields.containsKey("otherStreet");
  }

  public boolean hasPager() {
    return mFields.containsKey("pager");
  }

  public boolean hasAssistantName() {
    return mFields.containsKey("assistantName");
  }

  public boolean hasChildren() {
    return mFields.containsKey("children");
  }

  public boolean hasSpouse() {
    return mFields.containsKey("spouse");
  }

  public boolean hasYomiFirstName() {
    return mFields.containsKey("yomiFirstName");
  }

  public boolean hasYomiLastName() {
    return mFields.containsKey("yomiLastName");
  }

  public boolean hasYomiCompanyName() {
    return mFields.containsKey("yomiCompanyName");
  }

  public boolean hasAssistantPhone() {
    return mFields.containsKey("assistantPhone");
  }

  public boolean hasCompanyPhone() {
    return mFields.containsKey("companyPhone");
  }

  public boolean hasManagerName() {
    return mFields.containsKey("managerName");
  }

  public boolean hasNickname() {
    return mFields.containsKey("nickname");
  }

  public boolean hasImAddress1() {
    return mFields.containsKey("imAddress1");
  }

  public boolean hasImAddress2() {
    return mFields.containsKey("imAddress2");
  }

  public boolean hasImAddress3() {
    return mFields.containsKey("imAddress3");
  }

  /**
   * Unlike the map-backed has methods, this tests a list for null and emptiness, so an empty
   * categories array gives false even though the property was present.
   */
  public boolean hasCategories()
  {
    return mCategories != null && !mCategories.isEmpty();
  }
}
