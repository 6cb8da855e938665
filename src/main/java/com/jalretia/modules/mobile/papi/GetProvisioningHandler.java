/*
 * Public API handler that reads the mobile policy attributes of a COS or an account. getTarget
 * resolves the entry from targetType and target, then the keys of SetProvisioningHandler.keyMap
 * are read: all of them, or only the optional key parameter. Names are printed with the
 * "zimbraMobilePolicy" prefix stripped, and unset attributes show "[no value]". Numeric values of
 * multiple-choice keys are shown as their label from labelMap. Any exception, including a bad
 * target type or a missing target, is returned as an encoded error.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.MultipleChoice;

import org.openzal.zal.Entry;
import org.openzal.zal.Provisioning;

public class GetProvisioningHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;

  @Inject
  public GetProvisioningHandler(
      Provisioning provisioning
  )
  {
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle( final ZEPAPIContext context ) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    String targetType = context.getParameter( "targetType" );
    String targetStr = context.getParameter( "target" );
    String key = context.getParameter( "key", null );

    JSONObject obj = new JSONObject();

    try
    {
      Entry target = getTarget( targetStr, targetType );
      // A requested key must match a keyMap entry exactly to pass here. Otherwise a
      // KeyNotFoundError is returned before any attribute is read.
      if( key != null && !SetProvisioningHandler.keyMap.containsKey( key ) )
      {
        return encodeError( resp, new KeyNotFoundError( key ) );
      }

      for( String k : SetProvisioningHandler.keyMap.keySet() )
      {
        if( key == null || k.equalsIgnoreCase( key ) ) //get every key if key is not set, or just the key specified
        {
          String printKey = k;
          // For example, "zimbraMobilePolicyX" is printed as "X"; keys without that prefix keep
          // their full name.
          if( printKey.startsWith( "zimbraMobilePolicy" ) )
            printKey = printKey.substring( "zimbraMobilePolicy".length() ); //nicer name for printing
          // The default "[no value]" doubles as the unset marker, so an attribute whose stored
          // text is exactly "[no value]" is reported the same way as an unset one.
          String attrValue = target.getAttr( k, "[no value]" );
          if( attrValue.equals( "[no value]" ) )
          {
            obj.put( printKey, attrValue );
          }
          else if( SetProvisioningHandler.labelMap.containsKey( k ) ) //if this is a multiple options, also get the label
          {
            MultipleChoice mc = SetProvisioningHandler.labelMap.get( k );
            try
            {
              // The stored value is parsed as an int and looked up with the raw text as the
              // fallback label. A non-numeric value lands in the catch and is printed exactly as
              // stored.
              obj.put( printKey, mc.getLabelFromValue( Integer.parseInt( attrValue ), attrValue ) );
            }
            catch( NumberFormatException num )
            {
              obj.put( printKey, attrValue );
            }
          }
          else //otherwise, just print value
          {
            obj.put( printKey, attrValue );
          }
        }
      }

    }
    catch( Exception e )
    {
      return encodeException( resp, e );
    }

    resp.json().put( "response", obj );
    return resp.setOk();
  }

  private static final String NO_VALUE = "[no value]";
  /**
   * Accepts "cos" or "account" in any letter case and resolves the entry by name or ID. Any other
   * type, or a lookup that returns null, throws a plain Exception whose message handle then
   * encodes.
   */
  private Entry getTarget( String targetStr, String targetType ) throws Exception
  {
    Entry entry;
    if( targetType.equalsIgnoreCase( "cos" ) )
      entry = ZEUtils.getCosByNameOrId( mProvisioning, targetStr );
    else if( targetType.equalsIgnoreCase( "account" ) )
      entry = ZEUtils.getAccountByNameOrId( mProvisioning, targetStr );
    else
      throw new Exception( "Invalid target type '" + targetType + "'." );

    if( entry == null )
      throw new Exception( "Cannot find " + targetType + " " + targetStr );

    return entry;
  }

}
