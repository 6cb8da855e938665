/*
 * Keeps at most sixteen notifications as a JSON array held in memory and persisted as one string
 * under a configuration key. Writers append or change entries and flush them, and readers rebuild
 * StoredNotification objects from the array. Each public method holds one reentrant lock around
 * the array; flush takes it too, so storeNotification flushes only after releasing its own hold.
 */
package com.jalretia.lib.notification;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

@Singleton
public class NotificationStore
{
  private final String STORE_CONFIG_KEY = "ZENotificationStore/store";
  private final int MAX_NUM_STORE = 16;
  /**
   * Longest stored text in characters; longer text is cut to this length and "..." is appended.
   */
  private static final int TEXT_LIMIT = (128*1024);

  private ReentrantLock mLock = new ReentrantLock();

  /**
   * Each element is a JSON object with id, date, text, level (stored as a byte), subject, opid,
   * group, server and ack.
   */
  JSONArray mArray;

  public static enum NotificationBy
  {
    id, opid, level, subject, group, ack
  }

  /**
   * Entries without "ack" are in the older layout. Their "id" moves to "opid", and they get a new
   * UUID id and ack=false. A parse error is logged; text that is no array gives an empty store.
   */
  @Inject
  private NotificationStore()
  {
    
    String json = ZEConfig.get(STORE_CONFIG_KEY,"[ ]");
    try
    {
      mArray = JSONArray.fromString(json);

      for(int n = 0;n<mArray.length();n++)
      {
        JSONObject obj = mArray.getJSONObject(n);
        if(!obj.has("ack"))
        {
          obj.put("ack", false);

          if(obj.has("id"))
          {
            String opid = obj.getString("id");
            obj.put("opid", opid);
          }

          obj.put("id", UUID.randomUUID().toString());
        }
      }

    }
    catch( JSONException ex)
    {
      ZELog.core.debug("NotificationStore Exception: " + ZEUtils.exceptionToString(ex));

      if(mArray == null)
      {
        mArray = new JSONArray();
      }
    }
  }

  private void lock()
  {
    mLock.lock();
  }

  private void unlock()
  {
    mLock.unlock();
  }

  /**
   * Writes the whole array under STORE_CONFIG_KEY and then flushes the configuration, so an
   * in-memory change, such as one from setAttr, persists only once this runs.
   */
  public void flush()
  {
    lock();
    try
    {
      ZEConfig.set(STORE_CONFIG_KEY, mArray.toString());
      ZEConfig.flush();
    }
    finally
    {
      unlock();
    }
  }

  /**
   * date, text and level are required, and a missing one throws JSONException; the other fields
   * fall back to "" or ack=false.
   */
  private StoredNotification buildNotification(JSONObject obj) throws JSONException
  {
    long date = obj.getLong("date");
    String text = obj.getString("text");
    SeverityLevel level = SeverityLevel.fromByte((byte)obj.getInt("level"));
    String subject = obj.optString("subject","");
    String id = obj.optString("id","");
    String operationId = obj.optString("opid","");
    String group = obj.optString("group","");
    String server = obj.optString("server", "");
    boolean ack = obj.optBoolean("ack", false);

    return new StoredNotification(date, text, level, subject, id, operationId, group, server, ack);
  }

  public List<StoredNotification> getNotifications()
  {
    LinkedList<StoredNotification> list = new LinkedList<StoredNotification>();

    lock();
    try
    {
      // If an entry fails to parse, the entries built before it are still returned.
      for(int n = 0;n<mArray.length();n++)
      {
        JSONObject obj = mArray.getJSONObject(n);
        list.add(buildNotification(obj));
      }
    }
    catch( JSONException ex)
    {
      ZELog.core.debug("getNotifications Exception: " + ZEUtils.exceptionToString(ex));
    }
    finally
    {
      unlock();
    }

    return list;
  }

  public List<StoredNotification> getNotificationsBy(NotificationBy key,String value)
  {
    LinkedList<StoredNotification> list = new LinkedList<StoredNotification>();

    try
    {
      lock();
      try
      {
        for(int n = 0;n<mArray.length();n++)
        {
          JSONObject obj = mArray.getJSONObject(n);

          boolean ok = false;
          switch(key)
          {
            case ack:
              // Boolean.valueOf reads only "true" (in any case) as true, so "yes" selects
              // unacknowledged entries; the default is the opposite of the wanted value, so
              // entries lacking ack never match.
              ok = obj.optBoolean("ack", !Boolean.valueOf(value)) == Boolean.valueOf(value);
              break;
            case opid:
              ok = obj.optString("opid","").equals(value);
              break;
            case id:
              ok = obj.optString("id","").equals(value);
              break;
            case level:
              // Level is compared as text, ignoring case, against whatever optString yields for
              // the stored value.
              ok = obj.optString("level","").equalsIgnoreCase(value);
              break;
            case subject:
              ok = obj.optString("subject","").equals(value);
              break;
            case group:
              ok = obj.optString("group","").equals(value);
              break;
          }

          if(ok)
            list.add(buildNotification(obj));
        }
      }
      finally
      {
        unlock();
      }
    }
    catch( JSONException ex)
    {
      ZELog.core.debug("getNotificationsBy Exception: " + ZEUtils.exceptionToString(ex));
    }

    return list;
  }

  /**
   * Sets attr as a string on the first entry whose id matches and returns true, or returns false
   * if none matches; the change is not flushed. An entry without an id makes getString throw out
   * of this method.
   */
  public boolean setAttr(String id,String attr,String value) throws JSONException
  {
    lock();
    try
    {
      for(int n = 0;n<mArray.length();n++)
      {
        JSONObject obj = mArray.getJSONObject(n);
        String notifId = obj.getString("id");

        if(notifId.equals(id))
        {
          obj.put(attr,value);

          return true;
        }
      }
    }
    finally
    {
      unlock();
    }

    return false;
  }

  public void storeNotification(Notification nt)
  {
    lock();
    try
    {
      // When the store is full, the entry with the smallest date is evicted; on equal dates the
      // lowest index goes, since only a strictly earlier date replaces the candidate.
      if(mArray.length()>=MAX_NUM_STORE)
      {
        int older = 0;
        JSONObject olderObj = mArray.getJSONObject(0);

        for(int n = 1;n<MAX_NUM_STORE;n++)
        {
          JSONObject obj = mArray.getJSONObject(n);

          long date = obj.getLong("date");

          if(date<olderObj.getLong("date"))
          {
            older = n;
            olderObj = obj;
          }
        }

        mArray.remove(older);
      }

      JSONObject obj = new JSONObject();

      obj.put("id", UUID.randomUUID().toString());
      obj.put("date", System.currentTimeMillis());

      // E.g. a text of 200,000 characters is stored as its first 131,072 characters plus "...".
      String text = nt.notificationText();
      if(text.length()>TEXT_LIMIT)
        text = text.substring(0,TEXT_LIMIT) + "...";
      
      obj.put("text", text);
      obj.put("subject",nt.notificationSubject());
      obj.put("level", nt.notificationLevel().toByte());
      obj.put("opid", nt.notificationOpId());
      obj.put("group", nt.notificationGroup());
      obj.put("server",ZEConfig.getCurrentServer());
      obj.put("ack",false);

      mArray.put(obj);
    }
    catch( JSONException ex)
    {
      ZELog.core.info("Exception: " + ZEUtils.exceptionToString(ex));
    }
    finally
    {
      unlock();
    }

    // Runs after the lock is released and also after a logged exception, so whatever the array
    // then holds is persisted.
    flush();
  }
}
