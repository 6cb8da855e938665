/*
 * Records which calendar and contact properties a device listed, as two EnumSets plus a flag
 * saying whether the Supported element was present at all. Each enum ties a property to its tag
 * number, and fromTag turns a tag read from the stream back into a constant, giving null for
 * unknown tags. The constructor copies the given sets, and the getters return read-only views, so
 * the object can't be changed from outside. An object built from an empty Supported element and
 * one built with no element differ only in hasSupported, which is why both hasSupported and
 * isEmpty exist.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The calendar and contact properties a device declared in the Supported element of its first
 * Sync of a folder. A supported property the device leaves out of a Change is kept on the server
 * instead of being cleared (it is "ghosted").
 */
public class SupportedSync
{
  public enum SupportedCalendar
  {
    /**
     * Each constant's number is the tag that fromTag matches it against.
     */
    Timezone(0x405),
    AllDayEvent(0x406),
    Attendees(0x407),
    Body(0x40B),
    BusyStatus(0x40D),
    Categories(0x40E),
    DtStamp(0x411),
    EndTime(0x412),
    Exceptions(0x414),
    Location(0x417),
    MeetingStatus(0x418),
    OrganizerEmail(0x419),
    OrganizerName(0x41A),
    Recurrence(0x41B),
    Reminder(0x424),
    Sensitivity(0x425),
    Subject(0x426),
    StartTime(0x427),
    UID(0x428),
    DisallowNewTimeProposal(0x433),
    ResponseRequested(0x434),
    AppointmentReplyTime(0x435),
    ResponseType(0x436),
    OnlineMeetingConfLink(0x43A),
    OnlineMeetingExternalLink(0x43B);

    private final int mTag;

    SupportedCalendar(int tag)
    {
      mTag = tag;
    }

    public static SupportedCalendar fromTag(int tag)
    {
      // A linear scan over values(). It returns null, not an exception, when no constant has the
      // tag, so callers must check for null before using the result.
      for (SupportedCalendar value : values())
      {
        if (value.mTag == tag)
        {
          return value;
        }
      }
      return null;
    }
  }

  public enum SupportedContact
  {
    /**
     * Every tag in ContactDataParser's field table also appears here. Body, Categories and
     * Children are extra, and Body and Categories share their numbers with
     * ContactDataParser.BODY_25 and CATEGORIES.
     */
    Anniversary(0x105),
    AssistantName(0x106),
    AssistantPhoneNumber(0x107),
    Birthday(0x108),
    Body(0x109),
    Business2PhoneNumber(0x10C),
    BusinessCity(0x10D),
    BusinessCountry(0x10E),
    BusinessPostalCode(0x10F),
    BusinessState(0x110),
    BusinessStreet(0x111),
    BusinessFaxNumber(0x112),
    BusinessPhoneNumber(0x113),
    CarPhoneNumber(0x114),
    Categories(0x115),
    Children(0x117),
    CompanyName(0x119),
    Department(0x11A),
    Email1Address(0x11B),
    Email2Address(0x11C),
    Email3Address(0x11D),
    FileAs(0x11E),
    FirstName(0x11F),
    Home2PhoneNumber(0x120),
    HomeCity(0x121),
    HomeCountry(0x122),
    HomePostalCode(0x123),
    HomeState(0x124),
    HomeStreet(0x125),
    HomeFaxNumber(0x126),
    HomePhoneNumber(0x127),
    JobTitle(0x128),
    LastName(0x129),
    MiddleName(0x12A),
    MobilePhoneNumber(0x12B),
    OfficeLocation(0x12C),
    OtherCity(0x12D),
    OtherCountry(0x12E),
    OtherPostalCode(0x12F),
    OtherState(0x130),
    OtherStreet(0x131),
    PagerNumber(0x132),
    RadioPhoneNumber(0x133),
    Spouse(0x134),
    Suffix(0x135),
    Title(0x136),
    WebPage(0x137),
    YomiCompanyName(0x138),
    YomiFirstName(0x139),
    YomiLastName(0x13A),
    Picture(0x13C),
    IMAddress(0xC07),
    IMAddress2(0xC08),
    IMAddress3(0xC09),
    ManagerName(0xC0A),
    CompanyMainPhone(0xC0B),
    NickName(0xC0D);

    private final int mTag;

    SupportedContact(int tag)
    {
      mTag = tag;
    }

    public static SupportedContact fromTag(int tag)
    {
      // Same lookup as SupportedCalendar.fromTag: a linear scan that gives null for an unknown
      // tag.
      for (SupportedContact value : values())
      {
        if (value.mTag == tag)
        {
          return value;
        }
      }
      return null;
    }
  }

  private final Set<SupportedCalendar> mSupportedCalendar;
  private final Set<SupportedContact>  mSupportedContact;
  private final boolean                mSupported;

  /**
   * No Supported element: every property is ghosted.
   */
  public SupportedSync()
  {
    // Empty sets with supported false; hasSupported tells this case apart from an empty Supported
    // element that the device did send.
    this(Collections.<SupportedCalendar>emptySet(), Collections.<SupportedContact>emptySet(), false);
  }

  @JsonCreator
  public SupportedSync(
    @JsonProperty("supportedCalendar") Set<SupportedCalendar> supportedCalendar,
    @JsonProperty("supportedContact") Set<SupportedContact> supportedContact,
    @JsonProperty("supported") boolean supported
  )
  {
    // EnumSet.copyOf throws on an empty collection that isn't itself an EnumSet, because it can't
    // learn the enum type from it, so empty input goes through noneOf instead. Copying keeps later
    // changes to the caller's sets out of this object; a null set throws here.
    mSupportedCalendar = supportedCalendar.isEmpty() ? EnumSet.noneOf(SupportedCalendar.class) : EnumSet.copyOf(supportedCalendar);
    mSupportedContact = supportedContact.isEmpty() ? EnumSet.noneOf(SupportedContact.class) : EnumSet.copyOf(supportedContact);
    mSupported = supported;
  }

  public Set<SupportedCalendar> getSupportedCalendar()
  {
    // A read-only view, so callers can't add or remove properties through it.
    return Collections.unmodifiableSet(mSupportedCalendar);
  }

  public Set<SupportedContact> getSupportedContact()
  {
    return Collections.unmodifiableSet(mSupportedContact);
  }

  /**
   * True when the device sent a Supported element.
   */
  @JsonProperty("supported")
  public boolean hasSupported()
  {
    // Annotated so JSON writes this under "supported", the name the constructor parameter reads.
    return mSupported;
  }

  @JsonIgnore
  public boolean isEmpty()
  {
    // Left out of JSON because it is derived from the two sets. It can be true while hasSupported
    // is also true.
    return mSupportedCalendar.isEmpty() && mSupportedContact.isEmpty();
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof SupportedSync))
    {
      return false;
    }
    SupportedSync that = (SupportedSync) o;
    // All three parts must match, so an empty Supported element and no element at all are not
    // equal.
    return mSupported == that.mSupported && mSupportedCalendar.equals(that.mSupportedCalendar)
      && mSupportedContact.equals(that.mSupportedContact);
  }

  @Override
  public int hashCode()
  {
    // Combines the two set hashes and the flag. Each part comes from a field that equals compares,
    // so equal objects get equal hashes.
    return 31 * mSupportedCalendar.hashCode() + mSupportedContact.hashCode() + (mSupported ? 1 : 0);
  }
}
