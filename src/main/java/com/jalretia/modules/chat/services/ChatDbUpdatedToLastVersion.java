/*
 * Switch condition guarding the chat database. The service may switch on only when the stored chat
 * database version is not newer than the latest version this code knows, and switching off is
 * never blocked.
 */
package com.jalretia.modules.chat.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.SwitchCondition;
import com.jalretia.lib.switches.SwitchConditionNotification;
import com.jalretia.modules.chat.server.db.DbVersionUtils;
import com.jalretia.modules.chat.server.db.mappers.DbInfoMapper;
import com.tordara.jalretia.modules.chat.server.db.providers.DbInfo;
import com.jalretia.modules.chat.server.exceptions.ChatDbException;

@Singleton
public class ChatDbUpdatedToLastVersion implements SwitchCondition
{
  private final DbInfoMapper mDbInfoMapper;
  private final DbVersionUtils mDbVersionUtils;

  @Inject
  public ChatDbUpdatedToLastVersion( DbInfoMapper dbInfoMapper, DbVersionUtils dbVersionUtils ) {
    mDbInfoMapper = dbInfoMapper;
    mDbVersionUtils = dbVersionUtils;
  }

  @Override
  public boolean onToOff()
  {
    return true;
  }

  @Override
  public boolean offToOn( SwitchConditionNotification conditionNotification )
  {
    try {
      DbInfo dbInfo = mDbInfoMapper.get();
      int lastVersion = mDbVersionUtils.getLastVersion();
      // Equal or older versions pass: with getLastVersion() returning 12, stored versions 12 and
      // 11 return true, while 13 returns false.
      if(dbInfo.getVersion() <= lastVersion) {
        return true;
      } else {
        conditionNotification.setNotificationMessage("The JalreTia Chat database is newer than the one required by the JalreTia Core.");
        return false;
      }
    } catch (ChatDbException e) {
      conditionNotification.setNotificationMessage("Cannot retrieve Chat database information.");
      ZELog.chat.crit("Cannot retrieve Chat database information: "+ZEUtils.exceptionToString(e));
      return false;
    } catch ( Throwable e) {
      conditionNotification.setNotificationMessage("Cannot retrieve Chat database information.");
      ZELog.chat.crit("Cannot retrieve Chat database information: "+ZEUtils.exceptionToString(e));
      return false;
    }
  }
}
