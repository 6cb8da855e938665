/*
 * Holds the parts of an appointment location, each an Optional that starts empty. The fields are
 * filled by LocationDataParser through the setters, by the Jackson creator, or from plain text
 * through fromLocationString. toLocationString flattens the location into one line for display,
 * while toString writes only the set fields as JSON. equals and hashCode both work on that JSON
 * text, so two instances match exactly when they render the same.
 */
package com.jalretia.modules.mobile.v2.as.parsers;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;
import com.jalretia.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The structured location of an appointment (16.0). toString gives it as a JSON object keyed by
 * the element names ("City", "Latitude" ...), which is how it is kept in the appointment's custom
 * data.
 */
public class LocationData
{
  /**
   * Every field starts empty, so the no-argument constructor gives a location with nothing set,
   * and toString then writes no keys.
   */
  private Optional<Double> mAccuracy = Optional.empty();
  private Optional<Double> mAltitude = Optional.empty();
  private Optional<Double> mAltitudeAccuracy = Optional.empty();
  private Optional<String> mAnnotation = Optional.empty();
  private Optional<String> mCity = Optional.empty();
  private Optional<String> mCountry = Optional.empty();
  private Optional<String> mDisplayName = Optional.empty();
  private Optional<Double> mLatitude = Optional.empty();
  private Optional<String> mLocationUri = Optional.empty();
  private Optional<Double> mLongitude = Optional.empty();
  private Optional<String> mPostalCode = Optional.empty();
  private Optional<String> mState = Optional.empty();
  private Optional<String> mStreet = Optional.empty();

  /**
   * Used by the parser and by fromLocationString, which then fill fields one by one through the
   * setters.
   */
  public LocationData()
  {
  }

  /**
   * Jackson reads the lower-case property names ("city", "latitude" ...), which differ from the
   * capitalized keys that toString writes, so the output of toString is not the form this creator
   * takes.
   */
  @JsonCreator
  public LocationData(
    @JsonProperty("accuracy") Optional<Double> accuracy,
    @JsonProperty("altitude") Optional<Double> altitude,
    @JsonProperty("altitudeAccuracy") Optional<Double> altitudeAccuracy,
    @JsonProperty("annotation") Optional<String> annotation,
    @JsonProperty("city") Optional<String> city,
    @JsonProperty("country") Optional<String> country,
    @JsonProperty("displayName") Optional<String> displayName,
    @JsonProperty("latitude") Optional<Double> latitude,
    @JsonProperty("locationUri") Optional<String> locationUri,
    @JsonProperty("longitude") Optional<Double> longitude,
    @JsonProperty("postalCode") Optional<String> postalCode,
    @JsonProperty("state") Optional<String> state,
    @JsonProperty("street") Optional<String> street
  )
  {
    // Any null argument, such as Jackson may pass for a property absent from the JSON, becomes
    // empty; after this constructor no field is null, so the hasValue checks in toString and
    // toLocationString can run on every field.
    mAccuracy = accuracy == null ? Optional.<Double>empty() : accuracy;
    mAltitude = altitude == null ? Optional.<Double>empty() : altitude;
    mAltitudeAccuracy = altitudeAccuracy == null ? Optional.<Double>empty() : altitudeAccuracy;
    mAnnotation = annotation == null ? Optional.<String>empty() : annotation;
    mCity = city == null ? Optional.<String>empty() : city;
    mCountry = country == null ? Optional.<String>empty() : country;
    mDisplayName = displayName == null ? Optional.<String>empty() : displayName;
    mLatitude = latitude == null ? Optional.<Double>empty() : latitude;
    mLocationUri = locationUri == null ? Optional.<String>empty() : locationUri;
    mLongitude = longitude == null ? Optional.<Double>empty() : longitude;
    mPostalCode = postalCode == null ? Optional.<String>empty() : postalCode;
    mState = state == null ? Optional.<String>empty() : state;
    mStreet = street == null ? Optional.<String>empty() : street;
  }

  public Optional<Double> getAccuracy()
  {
    return mAccuracy;
  }

  public void setAccuracy(Optional<Double> accuracy)
  {
    mAccuracy = accuracy;
  }

  public Optional<Double> getAltitude()
  {
    return mAltitude;
  }

  public void setAltitude(Optional<Double> altitude)
  {
    mAltitude = altitude;
  }

  public Optional<Double> getAltitudeAccuracy()
  {
    return mAltitudeAccuracy;
  }

  public void setAltitudeAccuracy(Optional<Double> altitudeAccuracy)
  {
    mAltitudeAccuracy = altitudeAccuracy;
  }

  public Optional<String> getAnnotation()
  {
    return mAnnotation;
  }

  public void setAnnotation(Optional<String> annotation)
  {
    mAnnotation = annotation;
  }

  public Optional<String> getCity()
  {
    return mCity;
  }

  public void setCity(Optional<String> city)
  {
    mCity = city;
  }

  public Optional<String> getCountry()
  {
    return mCountry;
  }

  public void setCountry(Optional<String> country)
  {
    mCountry = country;
  }

  public Optional<String> getDisplayName()
  {
    return mDisplayName;
  }

  public void setDisplayName(Optional<String> displayName)
  {
    mDisplayName = displayName;
  }

  public Optional<Double> getLatitude()
  {
    return mLatitude;
  }

  public void setLatitude(Optional<Double> latitude)
  {
    mLatitude = latitude;
  }

  public Optional<String> getLocationUri()
  {
    return mLocationUri;
  }

  public void setLocationUri(Optional<String> locationUri)
  {
    mLocationUri = locationUri;
  }

  public Optional<Double> getLongitude()
  {
    return mLongitude;
  }

  public void setLongitude(Optional<Double> longitude)
  {
    mLongitude = longitude;
  }

  public Optional<String> getPostalCode()
  {
    return mPostalCode;
  }

  public void setPostalCode(Optional<String> postalCode)
  {
    mPostalCode = postalCode;
  }

  public Optional<String> getState()
  {
    return mState;
  }

  public void setState(Optional<String> state)
  {
    mState = state;
  }

  public Optional<String> getStreet()
  {
    return mStreet;
  }

  public void setStreet(Optional<String> street)
  {
    mStreet = street;
  }

  /**
   * A location known only by its text: the text becomes the display name.
   */
  public static LocationData fromLocationString(String location)
  {
    // Only the display name is set and every address and coordinate field stays empty, so
    // toLocationString gives back the same text and toString writes just the DisplayName key.
    LocationData locationData = new LocationData();
    locationData.setDisplayName(Optional.of(location));
    return locationData;
  }

  /**
   * The location as one line of text: the display name, else the address parts joined by commas.
   */
  public String toLocationString()
  {
    // A non-empty display name wins outright; an empty one counts as absent, and the address parts
    // are used instead.
    if (mDisplayName.hasValue() && !mDisplayName.getValue().isEmpty())
    {
      return mDisplayName.getValue();
    }
    List<String> parts = new ArrayList<String>();
    // The parts are taken in the fixed order street, city, postal code, state, country, and empty
    // strings are dropped like missing ones: street "A", city "B" and country "" give "A, B".
    for (Optional<String> part : java.util.Arrays.asList(mStreet, mCity, mPostalCode, mState, mCountry))
    {
      if (part.hasValue() && !part.getValue().isEmpty())
      {
        parts.add(part.getValue());
      }
    }
    // With no usable part the list is empty and String.join returns "", so a location with nothing
    // set yields an empty string rather than null.
    return String.join(", ", parts);
  }

  @Override
  public String toString()
  {
    // Keys are the capitalized element names, and a field is written whenever it holds a value, so
    // an empty string is kept here even though toLocationString ignores it.
    JSONObject json = new JSONObject();
    if (mAccuracy.hasValue())
    {
      json.put("Accuracy", mAccuracy.getValue());
    }
    if (mAltitude.hasValue())
    {
      json.put("Altitude", mAltitude.getValue());
    }
    if (mAltitudeAccuracy.hasValue())
    {
      json.put("AltitudeAccuracy", mAltitudeAccuracy.getValue());
    }
    if (mAnnotation.hasValue())
    {
      json.put("Annotation", mAnnotation.getValue());
    }
    if (mCity.hasValue())
    {
      json.put("City", mCity.getValue());
    }
    if (mCountry.hasValue())
    {
      json.put("Country", mCountry.getValue());
    }
    if (mDisplayName.hasValue())
    {
      json.put("DisplayName", mDisplayName.getValue());
    }
    if (mLatitude.hasValue())
    {
      json.put("Latitude", mLatitude.getValue());
    }
    if (mLocationUri.hasValue())
    {
      json.put("LocationUri", mLocationUri.getValue());
    }
    if (mLongitude.hasValue())
    {
      json.put("Longitude", mLongitude.getValue());
    }
    if (mPostalCode.hasValue())
    {
      json.put("PostalCode", mPostalCode.getValue());
    }
    if (mState.hasValue())
    {
      json.put("State", mState.getValue());
    }
    if (mStreet.hasValue())
    {
      json.put("Street", mStreet.getValue());
    }
    return json.toString();
  }

  @Override
  public boolean equals(Object o)
  {
    // Equality rests on the rendered JSON, so two locations are equal when their set fields render
    // to the same text; an object of any other class is unequal.
    return o instanceof LocationData && toString().equals(o.toString());
  }

  @Override
  public int hashCode()
  {
    // Hashes the same JSON text that equals compares, keeping the two consistent; each call builds
    // that JSON again.
    return toString().hashCode();
  }
}
