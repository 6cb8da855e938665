package com.jalretia.modules.core.config;

import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;

import org.openzal.zal.Mailbox;

/**
 * The settings an account keeps in its own mailbox (its mobile passwords, the shared folders it
 * allows), one JSON object in the mailbox's config section "jalretia". Read once, when made.
 */
public class AccountConfig
{
  static final String sSECTION = "jalretia";

  protected final Mailbox    mMailbox;
  protected final JSONObject mConfig;

  public AccountConfig(Mailbox mailbox)
  {
    mMailbox = mailbox;
    mConfig = read(mailbox);
  }

  private static JSONObject read(Mailbox mailbox)
  {
    String raw = mailbox.rawGetConfig(sSECTION);
    if (raw.isEmpty())
    {
      return new JSONObject();
    }
    try
    {
      return JSONObject.fromString(raw);
    }
    catch (JSONException e)
    {
      ZELog.core.err("Invalid account config of mailbox " + mailbox.getId() + ", ignored: " + e.getMessage());
      return new JSONObject();
    }
  }

  public JSONObject dumpJSON()
  {
    return new JSONObject(mConfig);
  }

  public Container dumpAttrs()
  {
    try
    {
      return ZEUtils.buildContainer(mConfig.toString());
    }
    catch (JSONException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
