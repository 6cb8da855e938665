/*
 * Builds a BlobInfo from the current row of a blob query. It reads mailbox_id, item_id,
 * mod_content as the revision, size and blob_digest, and adds the volume id given at construction
 * because the rows carry no volume column.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.sql.ResultSetParser;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.openzal.zal.MailboxData;

public class BlobResultParser implements ResultSetParser<BlobInfo>
{
  private final String mVolumeId;

  public BlobResultParser(String volumeId)
  {
    this.mVolumeId = volumeId;
  }

  @Override
  public BlobInfo readFromResultSet(ResultSet resultSet) throws SQLException
  {
    return new BlobInfo(
        new MailboxData(
          resultSet.getInt("mailbox_id")
        ),
        resultSet.getInt("item_id"),
        resultSet.getInt("mod_content"),
        mVolumeId,
        resultSet.getLong("size"),
        resultSet.getString("blob_digest")
    );
  }
}
