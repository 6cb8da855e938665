package com.jalretia.lib;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.kxml2_jalretia.io.KXmlParser;
import org.openzal.zal.lib.Version;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the zimbra-attrs XML file once, at construction, into a map of attributes keyed by name.
 */
public class ZimbraAttrs
{
  private static String mZimbraAttrsPath = "/opt/zimbra/conf/attrs/zimbra-attrs.xml";

  private Map<String, Attribute> mAttributesMap;

  public ZimbraAttrs() throws ParserConfigurationException, IOException, XmlPullParserException
  {
    this(mZimbraAttrsPath);
  }

  public ZimbraAttrs(final String zimbraAttrsPath)
    throws ParserConfigurationException, IOException, XmlPullParserException
  {
    final XmlPullParser xpp = new KXmlParser();
    // Namespaces off, so tags are matched by plain name and attributes are read with "" as the
    // namespace.
    xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

    // Set the XML to read

    File zimbraAttrs = new File(zimbraAttrsPath);
    // A missing or unreadable file fails here, before any parsing.
    if (!zimbraAttrs.canRead())
    {
      throw new RuntimeException("Cannot find zimbra attrs file: " + zimbraAttrsPath);
    }

    byte[] rawData;
    try (FileInputStream input = new FileInputStream(zimbraAttrs))
    {
      // The whole file is read into memory and closed before parsing. A null encoding lets the
      // parser detect it.
      rawData = IOUtils.toByteArray(input);
    }
    xpp.setInput(new ByteArrayInputStream(rawData), null);

    mAttributesMap = new HashMap<String, Attribute>();

    // name and attribute carry over from an attr start tag to its child elements and its end tag.
    String name = "";
    Attribute attribute = null;

    // We start parsing the document.
    for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next())
    {
      if (eventType == XmlPullParser.START_TAG)
      {
        // We are at the beginning of an XML tag <word>
        String tag = xpp.getName();
        // Each attr start tag starts a new Attribute. An XML attribute that is absent comes back
        // as null, and each setter maps null to its own default.
        if (tag.equals("attr"))
        {
          // When we arrive to the "attr" tag, we create a new Attr object and we start asking for components
          name = xpp.getAttributeValue("", "name");
          attribute = new Attribute(name);
          attribute.setCallback(xpp.getAttributeValue("", "callback"));
          attribute.setCardinality(xpp.getAttributeValue("", "cardinality"));
          attribute.setDeprecatedSince(xpp.getAttributeValue("", "deprecatedSince"));
          attribute.setFlags(xpp.getAttributeValue("", "flags"));
          // Non-numeric id, max or min values throw NumberFormatException out of the constructor.
          attribute.setId(xpp.getAttributeValue("", "id"));
          attribute.setImmutable(xpp.getAttributeValue("", "immutable"));
          attribute.setMax(xpp.getAttributeValue("", "max"));
          attribute.setMin(xpp.getAttributeValue("", "min"));
          attribute.setOptionalIn(xpp.getAttributeValue("", "optionalIn"));
          attribute.setOrder(xpp.getAttributeValue("", "order"));
          attribute.setRequiredIn(xpp.getAttributeValue("", "requiredIn"));
          attribute.setRequiresRestart(xpp.getAttributeValue("", "requiresRestart"));
          attribute.setSince(xpp.getAttributeValue("", "since"));
          attribute.setType(xpp.getAttributeValue("", "type"));
          attribute.setValue(xpp.getAttributeValue("", "value"));
        }
        else if (tag.equals("desc") && attribute != null)
        {
          // These are the child elements of "attr"
          xpp.next();
          attribute.setDesc(xpp.getText());
        }
        else if (tag.equals("globalConfigValue") && attribute != null)
        {
          xpp.next();
          attribute.setGlobalConfigValue(xpp.getText());
        }
        else if (tag.equals("defaultCOSValue") && attribute != null)
        {
          xpp.next();
          attribute.setDefaultCOSValue(xpp.getText());
        }
        else if (tag.equals("deprecateDesc") && attribute != null)
        {
          xpp.next();
          attribute.setDeprecateDesc(xpp.getText());
        }
      }
      else if(eventType == XmlPullParser.END_TAG )
      {
        // We are exiting the XML tag </word>
        if (xpp.getName().equals("attr"))
        {
          // Stored at the end tag. A later attr with the same name replaces the earlier one.
          if (attribute != null)
          {
            mAttributesMap.put(name, attribute);
          }
        }
      }
    }
  }

  /**
   * Check if an attribute is present on this object.
   *
   * @param attribute
   * @return true if the attribute is present, false otherwise.
   */
  public boolean hasAttribute(final String attribute)
  {
    return (mAttributesMap.containsKey(attribute) && mAttributesMap.get(attribute) != null);
  }

  /**
   * Gives the attribute specified.
   *
   * @param attribute
   * @return a ZimbraAttribute object with the collected information.
   * @throws IndexOutOfBoundsException if the attribute isn't exist.
   */
  public ZimbraAttribute getAttribute (String attribute) throws IndexOutOfBoundsException
  {
    // An unknown name throws instead of returning null.
    if (hasAttribute(attribute))
    {
      return mAttributesMap.get(attribute);
    }
    throw new IndexOutOfBoundsException("Attribute not found");
  }

  /**
   * Class that represents an Attribute inside the zimbra-attrs file.
   */
  static class Attribute implements ZimbraAttribute, AttrsParser
  {
    private String mName;
    private String mCallback;
    private String mCardinality;
    private Version mDeprecatedSince;
    private ArrayList<String> mFlags;
    private int mId;
    private boolean mImmutable;
    private int mMax;
    private int mMin;
    private String mOptionalIn;
    private String mOrder;
    private String mRequiredIn;
    private String mRequiresRestart;
    /**
     * Starts empty so setSince can append to it; set to null when the since value is absent.
     */
    private List<Version> mSince = new ArrayList<Version>();
    private String mType;
    private String mValue;
    private String mDefaultCOSValue;
    private String mGlobalConfigValue;
    private String mDesc;
    private String mDeprecateDesc;

    /**
     * Constructor of Attribute object.
     * @param name: sets name.
     */
    public Attribute(final String name)
    {
      mName = name;
    }

    /**
     * Get name field.
     * @return the name of this attribute.
     */
    @Override
    public String getName()
    {
      // Like the other string getters, this returns "" instead of null.
      if (mName != null)
        return mName;
      else
        return "";
    }

    @Override
    public void setName(String name)
    {
      mName = name;
    }

    /**
     * Get callback field.
     * @return This attribute class callback.
     */
    @Override
    public String getCallback()
    {
      if (mCallback != null)
      {
        return mCallback;
      } else
      {
        return "";
      }
    }

    @Override
    public void setCallback(String callback)
    {
      mCallback = callback;
    }

    /**
     * Get cardinality field.
     * @return This attribute class cardinality.
     */
    @Override
    public String getCardinality()
    {
      if (mCardinality != null)
      {
        return mCardinality;
      } else
      {
        return "";
      }
    }

    @Override
    public void setCardinality(String cardinality)
    {
      mCardinality = cardinality;
    }

    /**
     * Get deprecatedSince field.
     * @return This attribute deprecation version.
     */
    @Override
    public Version getDeprecatedSince()
    {
      return mDeprecatedSince;
    }

    @Override
    public void setDeprecatedSince(String deprecatedSince)
    {
      // The part from the first underscore on is dropped, e.g. "8.0.0_BETA1" gives "8.0.0". An
      // underscore at index 0 keeps the whole string.
      if (deprecatedSince != null)
      {
        // The version is the part of deprecatedSince before the first underscore.
        String version = deprecatedSince.substring(
                0,
                deprecatedSince.indexOf("_") > 0 ? deprecatedSince.indexOf("_") : deprecatedSince.length()
        );
        mDeprecatedSince = new Version(version);
      }
      else
      {
        mDeprecateDesc = null;
      }
    }

    /**
     * Get Flags field.
     * @return This attribute flags.
     */
    @Override
    public ArrayList<String> getFlags()
    {
      return mFlags;
    }

    @Override
    public void setFlags(String flags)
    {
      if (flags != null)
      {
        // flags String can be null, in that case we don't want
        // flags to be null but empty instead.
        // If flags String isn't null, we set the array with the
        // values found.
        String[] flagsArray = flags.split(",");
        // Entries are not trimmed, and split drops trailing empty strings: "a, b," gives ["a", "
        // b"].
        mFlags =  new ArrayList<String>(Arrays.asList(flagsArray));
      }
      else
      {
        mFlags = new ArrayList<String>();
      }
    }

    /**
     * Get id field.
     * @return This attribute id.
     */
    @Override
    public int getId()
    {
      return mId;
    }

    @Override
    public void setId(String id)
    {
      if (id != null)
      {
        mId = Integer.parseInt(id);
      }
      else
      {
        mId = 0;    // 0 means not initialized
      }
    }

    /**
     * Get immutable field.
     * @return This attribute immutability.
     */
    @Override
    public boolean isImmutable()
    {
      return mImmutable;
    }

    @Override
    public void setImmutable(String immutable)
    {
      if (immutable != null)
      {
        // Only "true", in any letter case, gives true. Any other text gives false.
        mImmutable = Boolean.parseBoolean(immutable);
      }
      else
      {
        mImmutable = false;
      }
    }

    /**
     * Get max field.
     * @return This attribute maximum, or 0 if it isn't set.
     */
    @Override
    public int getMax()
    {
      return mMax;
    }

    @Override
    public void setMax(String max)
    {
      if (max != null)
      {
        // When max or min is absent, the getter returns 0.
        mMax = Integer.parseInt(max);
      }
      else
      {
        mMax = 0;
      }
    }

    /**
     * Get min field.
     * @return This attribute minimum, or 0 if it isn't set.
     */
    @Override
    public int getMin()
    {
      return mMin;
    }

    @Override
    public void setMin(String min)
    {
      if (min != null)
      {
        mMin = Integer.parseInt(min);
      }
      else
      {
        mMin = 0;
      }
    }

    /**
     * Get optionalIn field.
     * @return This attribute optionality rule.
     */
    @Override
    public String getOptionalIn()
    {
      if (mOptionalIn != null)
      {
        return mOptionalIn;
      }
      else
      {
        return "";
      }
    }

    @Override
    public void setOptionalIn(String optionalIn)
    {
      mOptionalIn = optionalIn;
    }

    /**
     * Get order field.
     * @return  This attribute order.
     */
    @Override
    public String getOrder()
    {
      if (mOrder != null)
      {
        return mOrder;
      }
      else
      {
        return "";
      }
    }

    @Override
    public void setOrder(String order)
    {
      mOrder = order;
    }

    /**
     * Get requiredIn field.
     * @return  This attribute requirement rule.
     */
    @Override
    public String getRequiredIn()
    {
      if (mRequiredIn != null)
      {
        return mRequiredIn;
      }
      else
      {
        return "";
      }
    }

    @Override
    public void setRequiredIn(String requiredIn)
    {
      mRequiredIn = requiredIn;
    }

    /**
     * Get requiresRestart field.
     * @return  This attribute requiring restarting rule.
     */
    @Override
    public String getRequiresRestart()
    {
      if (mRequiresRestart != null)
      {
        return mRequiresRestart;
      }
      else
      {
        return "";
      }
    }

    @Override
    public void setRequiresRestart(String requiresRestart)
    {
      mRequiresRestart = requiresRestart;
    }

    /**
     * Get since field.
     * @return  This attribute enabling versions.
     */
    @Override
    public List<Version> getSince()
    {
      return mSince;
    }

    @Override
    public void setSince(String since)
    {
      if (since != null)
      {
        // since is a String that could contain more than one version string separated by comma.
        // We remove spaces and remove everything after any underscore.
        String[] versions = since.replaceAll(" ", "").split(",");
        for (String version : versions)
        {
          if (!version.isEmpty()) // We only process non empty version strings.
          {
            // Appends to the current list, so calling setSince twice keeps the versions from both
            // calls.
            mSince.add(new Version (
                    version.substring(
                            0,
                            version.indexOf("_") > 0 ? version.indexOf("_") : version.length()
                    )
              )
            );
          }
        }
      }
      else
      {
        // No since value: the list is set to null.
        mSince = null;
      }
    }

    /**
     * Get type field.
     * @return  This attribute type.
     */
    @Override
    public String getType()
    {
      if (mType != null)
      {
        return mType;
      }
      else
      {
        return "";
      }
    }

    @Override
    public void setType(String type)
    {
      mType = type;
    }

    /**
     * Get value field.
     * @return  This attribute value.
     */
    @Override
    public String getValue()
    {
      if (mValue != null)
      {
        return mValue;
      }
      else
      {
        return "";
      }
    }

    @Override
    public void setValue(String value)
    {
      mValue = value;
    }

    /**
     * Get globalConfigValue field.
     * @return  This attribute global configuration value.
     */
    @Override
    public String getGlobalConfigValue()
    {
      if (mGlobalConfigValue != null)
      {
        return mGlobalConfigValue;
      }
      else
      {
        return "";
      }
    }

    @Override
    public void setGlobalConfigValue(String globalConfigValue)
    {
     mGlobalConfigValue = globalConfigValue;
    }

    /**
     * Get desc field.
     * @return  This attribute description.
     */
    @Override
    public String getDesc()
    {
      if (mDesc != null)
      {
        return mDesc;
      }
      else
      {
        return "";
      }
    }

    @Override
    public void setDesc(String desc)
    {
      mDesc = desc != null ? trimString(desc) : null;
    }

    /**
     * Get deprecateDesc field.
     * @return  This attribute deprecation description.
     */
    @Override
    public String getDeprecateDesc()
    {
      if (mDeprecateDesc != null)
      {
        return mDeprecateDesc;
      }
      else
      {
        return "";
      }
    }

    @Override
    public void setDeprecateDesc(String deprecateDesc)
    {
      mDeprecateDesc = deprecateDesc != null ? trimString(deprecateDesc) : null;
    }

    /**
     * Get defaultCOSValue field.
     * @return  This attribute default COS value.
     */
    @Override
    public String getDefaultCOSValue()
    {
      if (mDefaultCOSValue != null)
      {
        return mDefaultCOSValue;
      }
      else
      {
        return "";
      }
    }

    @Override
    public void setDefaultCOSValue(String defaultCOSValue)
    {
      mDefaultCOSValue = defaultCOSValue;
    }

    /**
     * Removes leading and trailing "\n" and " " characters of the string
     * @param string to trim
     * @return trimmed string
     */
    private String trimString (String string)
    {
      // Only leading and trailing spaces and "\n" are removed, one character at a time; tabs and
      // "\r" stay. "\n  text \n" gives "text".
      while (string.startsWith("\n") || string.startsWith(" "))
      {
        if (string.startsWith("\n"))
        {
          // The string starts with the match, so replaceFirst removes exactly the leading
          // character.
          string = string.replaceFirst("\n", "");
        }
        else
        {
          string = string.replaceFirst(" ", "");
        }
      }
      while (string.endsWith("\n") || string.endsWith(" "))
      {
        string = string.substring(0, string.length() - 1);
      }
      return string;
    }
  }

  /**
   * This is a public interface that helps you to communicate with this class.
   * To use it, use ZimbraAttribute instead of ZimbraAttrs.Attribute because it's package-private.
   */
  public interface ZimbraAttribute
  {
    /**
     * Get the name of the attribute.
     *
     * @return Attribute name.
     */
    String getName();

    /**
     * Get the callback of the attribute, if it exists.
     *
     * @return Attribute callback or empty string if it isn't set.
     */
    String getCallback();

    /**
     * Get the cardinality of the attribute.
     *
     * @return Attribute cardinality or empty String if it isn't set.
     */
    String getCardinality();

    /**
     * Get the minimal version in which the attribute has been deprecated, if set.
     *
     * @return a Version object of the version, null if not set.
     */
    Version getDeprecatedSince();

    /**
     * Get the list of flags of the attribute.
     *
     * @return ArrayList of string that contains the flags, or empty ArrayList.
     */
    ArrayList<String> getFlags();

    /**
     * Get the file id assigned to this attribute.
     *
     * @return Id of the attribute, or 0 if it isn't set.
     */
    int getId();

    /**
     * Get the boolean that shows if an attribute can be changed or not.
     *
     * @return true if the Attribute is immutable, false otherwise.
     */
    boolean isImmutable();

    /**
     * Get the maximum of the attribute.
     *
     * @return the attribute max or 0 if it's not set.
     */
    int getMax();

    /**
     * Get the minimum of the attribute.
     *
     * @return the attribute min or 0 if it's not set.
     */
    int getMin();

    /**
     * Get optionality rule of this attribute.
     *
     * @return the optionality rule as a String or empty string if it's not set.
     */
    String getOptionalIn();

    /**
     * Get the order of the attribute, if it's set.
     *
     * @return the order as String or empty string if it's not set.
     */
    String getOrder() ;

    /**
     * Get the rule of requirement of current attribute.
     *
     * @return the rule of requirement or empty string if it isn't set.
     */
    String getRequiredIn();

    /**
     * Get the rule of restart when current attribute is modified.
     *
     * @return the rule of restart set as a String.
     */
    String getRequiresRestart();

    /**
     * Get the versions in which current attribute has been added.
     *
     * @return the list of Version objects, or null if it isn't set.
     */
    List<Version> getSince();

    /**
     * Get the type of the attribute.
     *
     * @return the attribute type set as a String or empty string if it isn't set.
     */
    String getType();

    /**
     * Get the value of the current attribute.
     *
     * @return a String representing the value or empty string if it isn't set.
     */
    String getValue();

    /**
     * Get the default value used by the COS groups.
     *
     * @return a String representing the default COS value or empty string if it isn't set.
     */
    String getDefaultCOSValue();

    /**
     * Get the global configuration value of current attribute.
     *
     * @return a String representing the global configuration or empty string if it isn't set.
     */
    String getGlobalConfigValue();

    /**
     * Get the description of the attribute.
     *
     * @return the description of the attribute or empty string if it isn't set.
     */
    String getDesc();

    /**
     * Get the deprecation message, if any.
     *
     * @return the deprecation message of the attribute or empty string if it isn't set.
     */
    String getDeprecateDesc();
  }

  /**
   * This interface is required only to set private values inside the package-private Attribute class.
   */
  interface AttrsParser
  {
    void setName(String name);
    void setCallback(String callback);
    void setCardinality(String cardinality);
    void setDeprecatedSince(String deprecatedSince);
    void setFlags(String flags);
    void setId(String id);
    void setImmutable(String immutability);
    void setMax(String max);
    void setMin(String min);
    void setOptionalIn(String optionalIn);
    void setOrder(String order);
    void setRequiredIn(String requiredIn);
    void setRequiresRestart(String requiresRestart);
    void setSince(String since);
    void setType(String type);
    void setValue(String value);
    void setDefaultCOSValue(String defaultCOSValue);
    void setGlobalConfigValue(String globalConfigValue);
    void setDesc(String desc);
    void setDeprecateDesc(String deprecateDesc);
  }
}
