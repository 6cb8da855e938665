/*
 * Rebuilds an appointment's location details from JSON kept in its ZxMobile custom metadata under
 * the LocationData key. extractData returns null when that section or key is absent. Otherwise it
 * returns a LocationData in which only the keys present in the JSON are set.
 */
package com.jalretia.modules.mobile.v2.engine.utils;

import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.mobile.v2.as.parsers.LocationData;

import org.openzal.zal.Appointment;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

public class LocationDataExtractor
{
  public LocationData extractData(Mailbox mailbox, OperationContext operationContext, Appointment appointment)
  {
    // Stays null unless both the metadata section and the key exist, so callers must handle a null
    // result.
    LocationData locationData = null;
    Item.CustomMetadata customMetadata = appointment.getCustomData("ZxMobile");
    if(customMetadata != null && customMetadata.containsKey("LocationData"))
    {
      locationData = new LocationData();
      try
      {
        // Any JSONException, whether from parsing or from a typed getter, stops the copy at that
        // key. The LocationData is still returned with the fields set before the error, and the
        // error is only logged.
        Container data = ZEUtils.buildContainer(customMetadata.get("LocationData"));
        if(data.has("Accuracy"))
        {
          // Numeric keys are read with getDouble and text keys with getString, and each present
          // value is wrapped in Optional. Absent keys leave their setter uncalled, so that field
          // keeps whatever a new LocationData holds.
          locationData.setAccuracy(Optional.of(data.getDouble("Accuracy")));
        }
        if(data.has("Altitude"))
        {
          locationData.setAltitude(Optional.of(data.getDouble("Altitude")));
        }
        if(data.has("AltitudeAccuracy"))
        {
          locationData.setAltitudeAccuracy(Optional.of(data.getDouble("AltitudeAccuracy")));
        }
        if(data.has("Annotation"))
        {
          locationData.setAnnotation(Optional.of(data.getString("Annotation")));
        }
        if(data.has("City"))
        {
          locationData.setCity(Optional.of(data.getString("City")));
        }
        if(data.has("Country"))
        {
          locationData.setCountry(Optional.of(data.getString("Country")));
        }
        if(data.has("DisplayName"))
        {
          locationData.setDisplayName(Optional.of(data.getString("DisplayName")));
        }
        if(data.has("Latitude"))
        {
          locationData.setLatitude(Optional.of(data.getDouble("Latitude")));
        }
        if(data.has("LocationUri"))
        {
          locationData.setLocationUri(Optional.of(data.getString("LocationUri")));
        }
        if(data.has("Longitude"))
        {
          locationData.setLongitude(Optional.of(data.getDouble("Longitude")));
        }
        if(data.has("PostalCode"))
        {
          locationData.setPostalCode(Optional.of(data.getString("PostalCode")));
        }
        if(data.has("State"))
        {
          locationData.setState(Optional.of(data.getString("State")));
        }
        if(data.has("Street"))
        {
          locationData.setStreet(Optional.of(data.getString("Street")));
        }
      } catch(JSONException e)
      {
        ZELog.mobile.warn(ZEUtils.exceptionToStringStripSensitiveData(e));
      }
    }
    return locationData;
  }
}
