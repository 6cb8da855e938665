/*
 * Checks one backup account's metadata: the state list must not be empty, identical consecutive
 * states are counted and reported without stopping the check, and for a live last state the class
 * of service id and the domain of the account name are added to concurrent sets. The sets gather
 * values over every account one instance checks and are returned as they are, not copied.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.lib.Error.EmptyBackupAccount;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.utils.ExceptionReceiver;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks the metadata of a backup account: it must hold states, and consecutive states with the
 * same content are reported as duplicated. Collects the classes of service and domains of the
 * live accounts, which the server configuration backups must hold.
 */
public class CoherencyCheckMetadataAccount
{
  protected final ExceptionReceiver mExceptionReceiver;
  private final Set<String>         mCosList;
  private final Set<String>         mDomainList;

  public CoherencyCheckMetadataAccount(ExceptionReceiver exceptionReceiver)
  {
    mExceptionReceiver = exceptionReceiver;
    mCosList = ConcurrentHashMap.newKeySet();
    mDomainList = ConcurrentHashMap.newKeySet();
  }

  public void checkMetadata(BackupAccount entry) throws Exception
  {
    List<MetadataState> states = entry.getMetadata().getStates();
    if (states.isEmpty())
    {
      // Throwing here is what lets the code below take the last state without a size check.
      throw new EmptyBackupAccount(entry.getId().getAccountId());
    }
    int duplicates = countDuplicatedStates(states);
    if (duplicates > 0)
    {
      mExceptionReceiver.continueAfterException(
        new CoherencyCheckFoundDuplicatedStates("account", entry.getId().toString(), duplicates)
      );
    }
    MetadataState last = states.get(states.size() - 1);
    // Only a live last state contributes; a deleted account adds neither a class of service nor a
    // domain.
    if (!last.isDeleted())
    {
      if (last.getContainer().has("attrs") && last.getContainer().getContainer("attrs").has("zimbraCOSId"))
      {
        mCosList.add(last.getContainer().getContainer("attrs").getString("zimbraCOSId"));
      }
      String name = ZEUtils.getAccountNameFromMetadata(entry.getMetadata()).optValue("");
      if (name.contains("@"))
      {
        mDomainList.add(name.substring(name.indexOf('@') + 1));
      }
    }
  }

  /**
   * Counts adjacent pairs with equal deleted flags and equal content; states A, A, A, B give 2,
   * one for each matching pair. The item check uses it too.
   */
  static int countDuplicatedStates(List<MetadataState> states)
  {
    int duplicates = 0;
    for (int i = 1; i < states.size(); i++)
    {
      MetadataState previous = states.get(i - 1);
      MetadataState current = states.get(i);
      if (previous.isDeleted() == current.isDeleted() && previous.contentEquals(current))
      {
        duplicates++;
      }
    }
    return duplicates;
  }

  public Set<String> getCosList()
  {
    return mCosList;
  }

  public Set<String> getDomainList()
  {
    return mDomainList;
  }
}
