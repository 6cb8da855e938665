/*
 * Wraps a JGroups JChannel. send converts configuration-scoped string payloads into ConfigEvent
 * objects and logs each outgoing message through AdditionalLog before handing it to the channel.
 * The remaining methods read connection state and the current view.
 */
package com.jalretia.lib.jgroups;

import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.modules.config.ConfigEntry;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.View;

public class ChannelAccessorImpl implements ChannelAccessor {
  private final JChannel   mChannel;
  private final AdditionalLog additionalLog;
  private final AttributeList mAttributeList;

  public ChannelAccessorImpl( final AttributeList attributeList, final JChannel mChannel, final AdditionalLog additionalLog ) {
    this.mAttributeList = attributeList;
    this.mChannel = mChannel;
    this.additionalLog = additionalLog;
  }

  @Override
  public void send( final Message msg ) throws Exception {
    // The payload must be a String holding a serialized container; any other object type fails
    // this cast before anything is sent.
    final Container message = ZEUtils.buildContainer( (String) msg.getObject() );
    if ( message.has( "scope" ) && message.getString( "scope" ).equalsIgnoreCase( "JALRETIA" ) ) {
      // For a scope equal to JALRETIA in any letter case, the string payload is replaced by a
      // ConfigEvent carrying the lowercased scope, the key and the entry built from the container,
      // so receivers get an object instead of the raw text.
      msg.setObject(
          new ConfigEvent( "JALRETIA".toLowerCase(), message.getString( "key" ),
              ConfigEntry.Converter.containerToConfigEntry(mAttributeList, message.getString( "key" ), message)));
    }
    // The log uses the parsed container, so it shows the original fields even when the payload was
    // swapped above.
    additionalLog.logSend( message );
    mChannel.send( msg );
  }

  @Override
  public boolean isConnected() {
    return mChannel.isConnected();
  }
  @Override
  public boolean isNodeReachable( final String node ) {
    // A disconnected channel or a missing view counts as unreachable.
    if ( this.mChannel.isConnected() ) {
      View view = this.mChannel.getView();
       if(view!=null){
         for (final Address member : view.getMembers()) {
           // Matches on the address's string form, so node must be given exactly as the member
           // Address prints itself.
           if (member.toString().equals(node)) {
              return true;
            }
         }
       }
    }
    return false;
  }

  @Override
  public JChannel getChannel() {
    return this.mChannel;
  }
}
