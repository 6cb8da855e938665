/*
 * Turns provisioning events into tagged output through an AsWriter: the start event writes the
 * header and opens the TAG_PROVISION container, the other overloads fill it, and the end event
 * closes it. In these methods each single-argument writeTagWithContent call opens a container that
 * a later writeEndTag closes, while the two-argument form and writeTag add complete elements, so
 * each method's end tags match the containers it opens. Policy values inside TAG_DATA come from
 * the injected ProvisionDataEncoder. Every overload except start, end and the two
 * Request...RemoteWipe ones begins with a Success status.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.modules.mobile.v2.as.events.EndEvent;
import com.jalretia.modules.mobile.v2.as.events.ProvisionStatusResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.RequestAccountOnlyRemoteWipeEvent;
import com.jalretia.modules.mobile.v2.as.events.RequestRemoteWipeEvent;
import com.jalretia.modules.mobile.v2.as.events.SendPoliciesEvent;
import com.jalretia.modules.mobile.v2.as.events.StartEvent;
import com.jalretia.modules.mobile.v2.as.events.WipeAccountOnlyRequestEvent;
import com.jalretia.modules.mobile.v2.as.events.WipeAccountOnlyResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.WipeDeviceRequestEvent;
import com.jalretia.modules.mobile.v2.as.events.WipeDeviceResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.types.ProvisionStatusResponse;
import com.jalretia.modules.mobile.v2.as.parsers.provisionutils.ProvisionType;

import java.io.IOException;

public class ProvisionEncoder extends EncoderAdapter {

  private final static int TAG_PROVISION = 0xE05;
  private final static int TAG_STATUS = 0xE0B;

  private final static int TAG_POLICIES = 0xE06;
  private final static int TAG_POLICY = 0xE07;
  private final static int TAG_POLICYTYPE = 0xE08;
  private final static int TAG_POLICYKEY = 0xE09;
  /**
   * Same value as TAG_STATUS, so a policy status is told apart from the top-level status only by
   * being nested inside TAG_POLICY.
   */
  private final static int TAG_POLICYSTATUS = 0xE0B;

  private final static int TAG_DATA = 0xE0A;
  private final static int TAG_REMOTEWIPE = 0xE0C;
  private final static int TAG_EASPROVISIONDOC = 0xE0D;

  private final static int TAG_ACCOUNT_ONLY_REMOTE_WIPE = 0xE3B;

  /**
   * Used only by the SendPoliciesEvent overload, which calls it after opening TAG_DATA and closes
   * that container itself once it returns.
   */
  private ProvisionDataEncoder mDataEncoder;

  public ProvisionEncoder(ProvisionDataEncoder dataEncoder) {
    mDataEncoder = dataEncoder;
  }

  @Override public void encode(AsWriter writer, StartEvent startEvent) throws IOException {
    writer.writeHeader();
    writer.writeTagWithContent(TAG_PROVISION);
  }

  @Override public void encode(final AsWriter writer, final EndEvent endEvent) throws IOException {
    writer.writeEndTag();
  }

  /**
   * The top-level status is Success whatever the event holds; the event's own status goes inside a
   * policy of type MSEASProvisioningWBXML, and the key is written only when present. The two end
   * tags close TAG_POLICY, then TAG_POLICIES, leaving TAG_PROVISION open for the end event.
   */
  @Override public void encode(AsWriter writer, ProvisionStatusResponseEvent event) throws IOException {
    writer.writeTagWithContent(TAG_STATUS, ProvisionStatusResponse.Success.getCode());
    writer.writeTagWithContent(TAG_POLICIES);
    writer.writeTagWithContent(TAG_POLICY);
    writer.writeTagWithContent(TAG_POLICYTYPE, ProvisionType.MSEASProvisioningWBXML.toString());
    writer.writeTagWithContent(TAG_POLICYSTATUS, event.getProvisionStatusResponse().getCode());
    if(event.getKey().hasValue()) writer.writeTagWithContent(TAG_POLICYKEY, event.getKey().getValue());
    writer.writeEndTag();
    writer.writeEndTag();
  }


  /**
   * Unlike RequestRemoteWipeEvent, a status element comes before the empty TAG_REMOTEWIPE tag.
   */
  @Override public void encode(AsWriter writer, WipeDeviceRequestEvent event) throws IOException {
    writer.writeTagWithContent(TAG_STATUS, ProvisionStatusResponse.Success.getCode());
    writer.writeTag(TAG_REMOTEWIPE);
  }

  @Override public void encode(AsWriter writer, WipeDeviceResponseEvent event) throws IOException {
    writer.writeTagWithContent(TAG_STATUS, ProvisionStatusResponse.Success.getCode());
  }

  @Override public void encode(AsWriter writer, WipeAccountOnlyRequestEvent event) throws IOException {
    writer.writeTagWithContent(TAG_STATUS, ProvisionStatusResponse.Success.getCode());
    writer.writeTag(TAG_ACCOUNT_ONLY_REMOTE_WIPE);
  }

  @Override public void encode(AsWriter writer, WipeAccountOnlyResponseEvent event) throws IOException {
    writer.writeTagWithContent(TAG_STATUS, ProvisionStatusResponse.Success.getCode());
  }

  /**
   * Opens TAG_POLICIES, TAG_POLICY and TAG_DATA in that order, and the three end tags after the
   * data encoder returns close them innermost first. Unlike the status response, the key is
   * written without a presence check.
   */
  @Override public void encode(AsWriter writer, SendPoliciesEvent sendPoliciesEvent) throws IOException {
    writer.writeTagWithContent(TAG_STATUS, ProvisionStatusResponse.Success.getCode());
    writer.writeTagWithContent(TAG_POLICIES);
    writer.writeTagWithContent(TAG_POLICY);
    writer.writeTagWithContent(TAG_POLICYTYPE, ProvisionType.MSEASProvisioningWBXML.toString());
    writer.writeTagWithContent(TAG_POLICYSTATUS, sendPoliciesEvent.getStatus().getCode());
    writer.writeTagWithContent(TAG_POLICYKEY, sendPoliciesEvent.getKey());
    writer.writeTagWithContent(TAG_DATA);
    mDataEncoder.encode(writer,sendPoliciesEvent.getPolicyValueList());
    writer.writeEndTag();
    writer.writeEndTag();
    writer.writeEndTag();
  }

  /**
   * Writes only the empty wipe tag, with no status before it.
   */
  @Override public void encode(AsWriter writer, RequestRemoteWipeEvent remoteWipeEvent) throws IOException {
    writer.writeTag(TAG_REMOTEWIPE);
  }

  @Override public void encode(AsWriter writer, RequestAccountOnlyRemoteWipeEvent remoteWipeEvent) throws IOException {
    writer.writeTag(TAG_ACCOUNT_ONLY_REMOTE_WIPE);
  }
}
