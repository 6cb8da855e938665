/*
 * Holds one ICE candidate's fields and renders them as a JSON object string.
 */
package com.jalretia.modules.chat.server.rtc;

/**
 * A network address a call's media may flow through, as a jingle transport lists it.
 */
public class IceCandidate
{
  private final String mFoundation;
  private final int    mComponent;
  private final String mProtocol;
  private final long   mPriority;
  private final String mIp;
  private final int    mPort;
  private final String mType;

  public IceCandidate(String foundation, int component, String protocol, long priority, String ip, int port, String type)
  {
    mFoundation = foundation;
    mComponent = component;
    mProtocol = protocol;
    mPriority = priority;
    mIp = ip;
    mPort = port;
    mType = type;
  }

  @Override
  public String toString()
  {
    // Every value is quoted, numbers included: a port of 3478 appears as "port":"3478" and a
    // component of 1 as "component":"1".
    return "{\"foundation\":\"" + mFoundation + "\", \"component\":\"" + mComponent + "\", \"protocol\":\"" + mProtocol
      + "\", \"priority\":\"" + mPriority + "\", \"ip\":\"" + mIp + "\", \"port\":\"" + mPort + "\", \"type\":\"" + mType + "\"}";
  }
}
