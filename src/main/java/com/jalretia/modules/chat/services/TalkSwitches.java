/*
 * Builds five named service switches for the injected chat services and exposes them as a fixed
 * list. All five share one delegating condition that forwards every on-to-off and off-to-on check
 * to whichever condition is current. As a result, setCondition may be called after construction
 * and still governs every switch built here.
 */
package com.jalretia.modules.chat.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.MandatoryServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.lib.switches.SwitchCondition;
import com.jalretia.lib.switches.SwitchConditionAlwaysTrue;
import com.jalretia.lib.switches.SwitchConditionNotification;
import com.jalretia.modules.chat.server.room.DiscoRoomReplyDestination;
import com.jalretia.modules.chat.server.room.PassiveRoomResolverDestination;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One switch per service of the legacy chat, all under the condition given with setCondition.
 */
@Singleton
public class TalkSwitches
{
  private final List<ServiceSwitch> mSwitches;
  private SwitchCondition           mCondition;

  @Inject
  public TalkSwitches(
    ChatHttpHandler chatHttpHandler,
    ChatSoapService chatSoapService,
    TalkEventsService talkEventsService,
    DiscoRoomReplyDestination discoRoomReplyDestination,
    PassiveRoomResolverDestination passiveRoomResolverDestination
  )
  {
    // Until setCondition is called, every transition is allowed.
    mCondition = new SwitchConditionAlwaysTrue();
    // A switch keeps the condition object it was given, so it gets this wrapper instead of
    // mCondition itself; the wrapper reads mCondition anew on each check.
    SwitchCondition condition = new SwitchCondition()
    {
      @Override
      public boolean onToOff()
      {
        return mCondition.onToOff();
      }

      @Override
      public boolean offToOn(SwitchConditionNotification notification)
      {
        return mCondition.offToOn(notification);
      }
    };
    // The unmodifiable list lets callers of getSwitches read the switches but not add or remove
    // any; each entry wraps a SimpleServiceSwitch in a MandatoryServiceSwitch.
    mSwitches = Collections.unmodifiableList(Arrays.asList(
      new MandatoryServiceSwitch(new SimpleServiceSwitch("talk-events", condition, talkEventsService)),
      new MandatoryServiceSwitch(new SimpleServiceSwitch("talk-disco-room", condition, discoRoomReplyDestination)),
      new MandatoryServiceSwitch(new SimpleServiceSwitch("talk-room-resolver", condition, passiveRoomResolverDestination)),
      new MandatoryServiceSwitch(new SimpleServiceSwitch("talk-http", condition, chatHttpHandler)),
      new MandatoryServiceSwitch(new SimpleServiceSwitch("talk-soap", condition, chatSoapService))
    ));
  }

  public void setCondition(SwitchCondition condition)
  {
    mCondition = condition;
  }

  public List<ServiceSwitch> getSwitches()
  {
    return mSwitches;
  }
}
