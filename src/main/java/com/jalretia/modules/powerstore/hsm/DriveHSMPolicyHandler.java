/*
 * Turns an HSM policy into a paged SQL query over drive.revision joined with drive.node, returning
 * rows as Containers with the string fields DriveBlobsMover reads. The policy parser is created
 * once per handler, using revision.timestamp and revision.size as its date and size columns. Its
 * trash filter excludes deleted nodes. Queries run only when the policy's type list contains
 * DRIVE_TYPE; otherwise, or when no filter applies, an empty iterator is returned.
 */
package com.jalretia.modules.powerstore.hsm;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.db.ResultSetHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.server.db.DriveDbHandler;
import com.jalretia.modules.drive.server.BlobCompression;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.inject.Inject;

import org.joda.time.DateTimeZone;

public class DriveHSMPolicyHandler
{
  private static final String DATE_FIELD_NAME = "revision.timestamp";
  private static final String SIZE_FIELD_NAME = "revision.size";
  // Policy item type that selects Drive items
  private static final int DRIVE_TYPE = 8;

  private final DbHelper mDbHelper;
  private final HSMPolicyParser mHSMPolicyParser;

  public DriveHSMPolicyHandler(DriveDbHandler driveDbHandler, DateTimeZone dateTimeZone, Locale locale, HSMPolicyParserFactory hsmPolicyParserFactory)
  {
    mDbHelper = new DbHelper(driveDbHandler);

    // Timestamp values pass through the conversion lambda unchanged.
    mHSMPolicyParser = hsmPolicyParserFactory.create(dateTimeZone, locale, DATE_FIELD_NAME, SIZE_FIELD_NAME, (milliseconds) -> milliseconds,
            new HSMPolicyParser.TrashFilterProvider() {

              @Override
              public void addFilter(Collection<QueryToken> filters)
              {
                filters.add(
                        new QueryToken()
                        {
                          @Override
                          public String sql()
                          {
                            // Added to every parsed filter list so items marked deleted are never
                            // moved.
                            return " NOT deleted ";
                          }

                          @Override
                          public int prepareStatement(PreparedStatement statement, int idx) throws SQLException
                          {
                            // Binds no parameters, so the next placeholder index is returned
                            // unchanged.
                            return idx;
                          }
                        }
                );
              }
            }
    );
  }

  @Inject
  public DriveHSMPolicyHandler(DriveDbHandler driveDbHandler, HSMPolicyParserFactory hsmPolicyParserFactory)
  {
    this(driveDbHandler, DateTimeZone.getDefault(), Locale.getDefault(), hsmPolicyParserFactory);
  }

  public Iterator<Container> getDriveBlobs(Collection<String> sourceVolumesIds, Optional<String> ownerId, HSMPolicy hsmPolicy) throws SQLException
  {
    // Any occurrence of DRIVE_TYPE in the type list is enough; the position and other types do not
    // matter.
    for(int type : hsmPolicy.getTypeList())
    {
      if(type == DRIVE_TYPE)
      {
        return queryDriveBlobs(sourceVolumesIds, ownerId, hsmPolicy);
      }
    }

    return Collections.emptyIterator();
  }

  @VisibleForTesting
  public String buildQuery(Collection<QueryToken> filters, Collection<String> sourceVolumesIds, Optional<String> ownerId)
  {
    StringBuilder sqlQuery = new StringBuilder();
    sqlQuery.append("SELECT node.owner_id, revision.node_id, revision.version, revision.compressed, revision.volume_id, revision.digest, revision.size, revision.mime_type ")
      .append("FROM drive.revision ")
      .append("INNER JOIN drive.node ON node.node_id = revision.node_id ")
      .append("WHERE (");

    for(QueryToken queryToken : filters)
    {
      sqlQuery.append(queryToken.sql()).append(" AND ");
    }

    sqlQuery.setLength(sqlQuery.length() - 5); // Remove the final " AND "
    sqlQuery.append(" ) ");

    if (ownerId.isPresent())
    {
      sqlQuery.append("AND node.owner_id = ?");
    }
    sqlQuery.append(" AND revision.volume_id IN (");

    for(String volumeId : sourceVolumesIds)
    {
      sqlQuery.append("?,");
    }

    sqlQuery.setLength(sqlQuery.length() - 1);
    // Stable ordering by node and version keeps LIMIT/OFFSET pages from skipping or repeating rows
    // between fetches.
    sqlQuery.append(")").append(" ORDER BY revision.node_id, revision.version").append(" LIMIT ? OFFSET ?");

    return sqlQuery.toString();
  }

  private Iterator<Container> queryDriveBlobs(Collection<String> sourceVolumesIds, Optional<String> ownerId, HSMPolicy hsmPolicy) throws SQLException
  {
    String query = hsmPolicy.stripCustomPolicies();
    List<QueryToken> filters = mHSMPolicyParser.parsePolicy(query);

    // An empty filter list also guards buildQuery, which cannot produce valid SQL without filters.
    if(filters.isEmpty())
    {
      ZELog.powerstore.warn("Policy \"" + hsmPolicy.getQuery() + "\" does not apply to Drive items.");
      return Collections.emptyIterator();
    }

    String sqlQuery = buildQuery(filters, sourceVolumesIds, ownerId);

    return mDbHelper.buildGlobalIterator(sqlQuery, new DbHelper.ParametersFactory()
    {
      @Override
      public int init(PreparedStatement preparedStatement) throws SQLException
      {
        // Placeholders are bound in the same order buildQuery emits them: filter parameters, then
        // the owner, then volume ids. The returned index points at the LIMIT and OFFSET
        // placeholders, which are not bound here.
        int i = 1;
        for(QueryToken queryToken:filters)
        {
          i = queryToken.prepareStatement(preparedStatement, i);
        }

        if(ownerId.isPresent())
        {
          preparedStatement.setString(i++, ownerId.get());
        }

        for(String volumeId : sourceVolumesIds)
        {
          preparedStatement.setString(i++, volumeId);
        }
        return i;
      }
    }, new DbHelper.ResultSetFactory<Container>()
    {
      @Override
      public Container create(ResultSetHelper rs, DbHelper.DbConnection connection) throws Exception
      {
        // Every field is stored as a string, including version and size, which DriveBlobsMover
        // reads back with getInt and getLong.
        Container container = new ContainerImpl();
        container.putString("nodeId", rs.getString("NODE_ID"));
        container.putString("version", rs.getString("VERSION"));
        container.putString("compressed", BlobCompression.fromShort(rs.getNonnullShort("COMPRESSED")).name());
        container.putString("ownerId", rs.getString("OWNER_ID"));
        container.putString("volumeId", rs.getString("VOLUME_ID"));
        container.putString("size", rs.getString("SIZE"));
        container.putString("digest", rs.getString("DIGEST"));
        container.putString("mimeType", rs.getString("MIME_TYPE"));
        return container;
      }
    }, 100);
  }
}
