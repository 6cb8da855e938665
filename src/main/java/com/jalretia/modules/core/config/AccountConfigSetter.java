/*
 * Adds typed access to two keys of the mailbox's JSON config: a list of mobile password entries
 * and a list of allowed shared folder ids. The getters parse mConfig on each call, so they see
 * edits already made through this object. The changing methods edit mConfig in memory and set
 * mChanged only when something really changed. close() then writes the whole object back under the
 * section in one write, so callers make their changes first and call close() last; until then
 * nothing reaches the mailbox.
 */
package com.jalretia.modules.core.config;

import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.auth.entities.Password;
import com.jalretia.modules.mobile.v2.engine.ItemId;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.openzal.zal.Mailbox;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * Reads and changes an account's mailbox settings; the changes are written by close().
 */
public class AccountConfigSetter extends AccountConfig
{
  /**
   * Keys inside the section's JSON object; each holds a JSON array.
   */
  static final String sMOBILE_PASSWORDS = "mobilePasswords";
  static final String sALLOWED_SHARED_FOLDERS = "allowedSharedFolders";

  /**
   * A password for mobile devices, as the account keeps it: a hash, never the password itself.
   */
  public static class MobilePassword
  {
    private final String             mId;
    private final String             mLabel;
    private final Password           mPassword;
    private final Password.Generated mPasswordGenerated;

    /**
     * Package-private, so only code in this package builds one; getMobilePasswords builds them
     * from the stored entries.
     */
    MobilePassword(String id, String label, Password password, Password.Generated passwordGenerated)
    {
      mId = id;
      mLabel = label;
      mPassword = password;
      mPasswordGenerated = passwordGenerated;
    }

    public String getId()
    {
      return mId;
    }

    public String getLabel()
    {
      return mLabel;
    }

    public Password getPassword()
    {
      return mPassword;
    }

    public Password.Generated getPasswordGenerated()
    {
      return mPasswordGenerated;
    }
  }

  /**
   * Set by the changing methods when mConfig differs from what was read; close() writes only while
   * it is true, and clears it after a successful write.
   */
  private boolean mChanged = false;

  public AccountConfigSetter(Mailbox mailbox)
  {
    super(mailbox);
  }

  /**
   * An absent key gives an empty list, and an element that is not a JSON object is skipped. A
   * missing label falls back to the id, a missing algorithm to Password.DEFAULT_ALGORITHM, and a
   * missing generated flag to non-generated. Example: {"id":"a1","password":"h"} gives label "a1",
   * the default algorithm and NON_GENERATED_PASSWORD. Only reading the element is inside the try,
   * so a failure while decoding its fields reaches the caller instead of skipping the entry.
   */
  public List<MobilePassword> getMobilePasswords()
  {
    List<MobilePassword> passwords = new ArrayList<>();
    JSONArray entries = mConfig.optJSONArray(sMOBILE_PASSWORDS);
    if (entries == null)
    {
      return passwords;
    }
    for (int i = 0; i < entries.length(); i++)
    {
      JSONObject entry;
      try
      {
        entry = entries.getJSONObject(i);
      }
      catch (Exception e)
      {
        continue;
      }
      passwords.add(new MobilePassword(
        entry.getString("id"),
        entry.optString("label", entry.getString("id")),
        Password.encoded(entry.getString("password"), Password.Algorithm.valueOf(entry.optString("algorithm", Password.DEFAULT_ALGORITHM.name()))),
        entry.optBoolean("generated", false) ? Password.Generated.GENERATED_PASSWORD : Password.Generated.NON_GENERATED_PASSWORD
      ));
    }
    return passwords;
  }

  public void unsetMobilePasswordList()
  {
    // Drops the whole list, and flags a change only when remove returns a value, so a config
    // without passwords leaves close() nothing to write.
    if (mConfig.remove(sMOBILE_PASSWORDS) != null)
    {
      mChanged = true;
    }
  }

  public Set<ItemId> getAllowedSharedFolders()
  {
    // LinkedHashSet keeps the stored order and drops duplicates, so a repeated id is returned
    // once.
    Set<ItemId> folders = new LinkedHashSet<>();
    JSONArray entries = mConfig.optJSONArray(sALLOWED_SHARED_FOLDERS);
    if (entries != null)
    {
      for (int i = 0; i < entries.length(); i++)
      {
        folders.add(ItemId.fromString(entries.getString(i)));
      }
    }
    return folders;
  }

  /**
   * Adds the folder to the allowed shared folders, or takes it out.
   */
  public void changeAllowedSharedFolders(ItemId folder, boolean allowed)
  {
    // Works on a freshly parsed set. Adding a folder already present, or removing one that is
    // absent, returns false and leaves mConfig and mChanged untouched.
    Set<ItemId> folders = getAllowedSharedFolders();
    boolean changed = allowed ? folders.add(folder) : folders.remove(folder);
    if (!changed)
    {
      return;
    }
    // The array is rebuilt from the set: existing order is kept, a new folder goes at the end, and
    // stored duplicates collapse. An emptied set is stored as an empty array, not removed.
    JSONArray entries = new JSONArray();
    for (ItemId itemId : folders)
    {
      entries.put(itemId.toString());
    }
    mConfig.put(sALLOWED_SHARED_FOLDERS, entries);
    mChanged = true;
  }

  public void close() throws ZxError
  {
    if (!mChanged)
    {
      return;
    }
    try
    {
      // An empty object is written as null rather than "{}". mChanged is cleared only after the
      // write succeeds, so a failed close can be called again.
      mMailbox.rawSetConfig(sSECTION, mConfig.isEmpty() ? null : mConfig.toString());
      mChanged = false;
    }
    catch (ZimbraException e)
    {
      // A write failure becomes a GENERIC_ERROR ZxError that names the mailbox id and keeps the
      // original exception as its cause.
      ZxError error = new ZxError(ErrorCodes.GENERIC_ERROR);
      error.setDetail("details", ": unable to write the account config of mailbox " + mMailbox.getId());
      error.initCause(e);
      throw error;
    }
  }
}
