/*
 * Coherency error for metadata with duplicated states. The type, id and duplicate count are
 * recorded as details, and the id and count are also exposed through getters.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.lib.Error.CoherencyCheckException;
import com.jalretia.lib.Error.ErrorCodes;

public class CoherencyCheckFoundDuplicatedStates
    extends CoherencyCheckException
{
  private final String mId;
  private final int mDuplicates;

  public String getId()
  {
    return mId;
  }

  public int getDuplicates()
  {
    return mDuplicates;
  }

  public CoherencyCheckFoundDuplicatedStates(String type, String id, int duplicates)
  {
    super(ErrorCodes.METADATA_DUPLICATED_STATES);
    mDuplicates = duplicates;
    setDetail("type", type);
    setDetail("id", id);
    setDetail("numDuplicated", duplicates);
    mId = id;
  }
}
