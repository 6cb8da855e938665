/*
 * Stand-in for the host mail server's ZAL layer: ContactGroup, the members of a contact group as
 * a group contact keeps them in its groupMember field: each an inline address or a reference to a
 * contact or a directory entry. It is encoded with Utils.encode, as a list of {type, value} maps.
 */
package org.openzal.zal;

import org.openzal.zal.exceptions.ZimbraException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactGroup
{
  private static final String sMembers = "m";
  private static final String sType = "t";
  private static final String sValue = "v";

  public enum Type
  {
    CONTACT_REF("C"),
    GAL_REF("G"),
    INLINE("I");

    private final String mCode;

    Type(String code)
    {
      mCode = code;
    }

    static Type fromCode(String code)
    {
      for (Type type : values())
      {
        if (type.mCode.equals(code))
        {
          return type;
        }
      }
      throw new ZimbraException("unknown contact group member type " + code);
    }
  }

  public static class Member
  {
    private final Type mType;
    private final String mValue;

    Member(Type type, String value)
    {
      mType = type;
      mValue = value;
    }

    public Type getType()
    {
      return mType;
    }

    public String getValue()
    {
      return mValue;
    }
  }

  private final List<Member> mMembers = new ArrayList<Member>();

  public ContactGroup()
  {
  }

  public void addMember(Type type, String value)
  {
    for (Member member : mMembers)
    {
      if (member.mType == type && member.mValue.equals(value))
      {
        throw new ZimbraException("member " + value + " is already in the group");
      }
    }
    mMembers.add(new Member(type, value));
  }

  public List<Member> getMembers()
  {
    return Collections.unmodifiableList(mMembers);
  }

  public String encode()
  {
    List<Object> members = new ArrayList<Object>();
    for (Member member : mMembers)
    {
      Map<String, Object> entry = new LinkedHashMap<String, Object>();
      entry.put(sType, member.mType.mCode);
      entry.put(sValue, member.mValue);
      members.add(entry);
    }
    Map<String, Object> encoded = new LinkedHashMap<String, Object>();
    encoded.put(sMembers, members);
    return Utils.encode(encoded);
  }

  public static ContactGroup decode(String encoded)
  {
    ContactGroup group = new ContactGroup();
    Object members;
    try
    {
      members = Utils.decode(encoded).get(sMembers);
    }
    catch (IllegalArgumentException e)
    {
      throw new ZimbraException("invalid contact group " + encoded, e);
    }
    if (members instanceof List)
    {
      for (Object member : (List<?>) members)
      {
        Map<?, ?> entry = (Map<?, ?>) member;
        group.mMembers.add(new Member(Type.fromCode(String.valueOf(entry.get(sType))), String.valueOf(entry.get(sValue))));
      }
    }
    return group;
  }
}
