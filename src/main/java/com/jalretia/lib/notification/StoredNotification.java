/*
 * Holds one notification read from the store as immutable values and turns it into a JSON object
 * for callers. toJSONObject does not reproduce the storage layout: the operation id goes under
 * "operationId" instead of "opid", and level is written as its toString text rather than a byte.
 */
package com.jalretia.lib.notification;

import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.SeverityLevel;

public class StoredNotification
{
  private final long mDate;
  private final String mText;
  private final SeverityLevel mLevel;
  private final String mSubject;
  private final String mId;
  private final String mOperationId;
  private final String mGroup;
  private final String mServer;
  private final boolean mAck;

  /**
   * Takes values as given; NotificationStore passes "" for missing optional fields and false for a
   * missing ack.
   */
  public StoredNotification(
    long date,
    String text,
    SeverityLevel level,
    String subject,
    String id,
    String operationId,
    String group,
    String server,
    boolean ack)
  {
    mDate = date;
    mText = text;
    mLevel = level;
    mSubject = subject;
    mId = id;
    mOperationId = operationId;
    mGroup = group;
    mServer = server;
    mAck = ack;
  }

  public long getDate()
  {
    return mDate;
  }

  public String getText()
  {
    return mText;
  }

  public SeverityLevel getLevel()
  {
    return mLevel;
  }

  public String getSubject()
  {
    return mSubject;
  }

  public String getId()
  {
    return mId;
  }

  public String getOperationId()
  {
    return mOperationId;
  }

  public String getGroup()
  {
    return mGroup;
  }

  /**
   * Returns the stored ack flag.
   */
  public boolean notificationRead()
  {
    return  mAck;
  }

  public String getServer()
  {
    return mServer;
  }

  public JSONObject toJSONObject()
  {
    JSONObject object = new JSONObject();
    object.put("date", mDate);
    object.put("subject",mSubject);
    object.put("text",mText);
    object.put("level",mLevel.toString());
    object.put("id",mId);
    object.put("operationId",mOperationId);
    object.put("group",mGroup);
    object.put("server",mServer);
    object.put("ack",mAck);
    return object;
  }

}
