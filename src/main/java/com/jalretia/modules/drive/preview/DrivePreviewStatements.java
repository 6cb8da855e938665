/*
 * Stores and reads preview records in the drive.preview table, one row per node with its version,
 * volume id, size and last-hit timestamp. Public methods that take no connection open their own
 * connection or transaction through DbHelper, run one of the SQL constants below, and turn each
 * SQLException into a DriveDbException. Overloads that take a DbHelper.DbConnection run on the
 * caller's connection, so a caller can group several steps in one transaction. Rows are turned
 * into Container maps by one shared builder, and volume-filtered queries get their IN list filled
 * in at call time.
 */
package com.jalretia.modules.drive.preview;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.db.ResultSetHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.server.db.DriveDbHandler;
import com.jalretia.modules.drive.exceptions.DriveDbException;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.DriveException;
import com.jalretia.modules.drive.exceptions.PreviewNotFound;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.ZimbraDatabase;

/**
 * Holds only the DbHelper built from the injected handler and a clock used to stamp insert and hit
 * times, so instances carry no per-call state.
 */
public class DrivePreviewStatements {

    private final DbHelper mDbHelper;
    private final Clock    mClock;

    /**
     * Wraps the handler in a fresh DbHelper, so all statements here go through that helper rather
     * than the handler directly.
     */
    @Inject
    public DrivePreviewStatements( DriveDbHandler driveDbHandler, Clock clock ) {
        mDbHelper = new DbHelper( driveDbHandler );
        mClock = clock;
    }


    /**
     * Builds the preview id the same way the private insert does, by appending the thumbnail
     * suffix, so "abc" becomes "abc-p".
     */
    public static String previewName( final String uuid ) {
        return uuid + sTHUMBNAIL_IDENTIFIER;
    }


    /**
     * Opens a plain connection, not a transaction, for one lookup, and closes it in finally
     * whether the lookup returns, throws PreviewNotFound or fails in SQL.
     */
    @Nullable
    public Container getPreviewByNodeId( final String node_id ) throws PreviewNotFound, DriveDbException {
        DbHelper.DbConnection connection = null;
        try {
            connection = mDbHelper.beginConnection();
            return getPreviewByNodeId( connection, node_id );
        } catch ( SQLException e ) {
            throw new DriveDbException( e );
        } finally {
            ZEUtils.closeQuietly( connection );
        }
    }


    /**
     * Runs the lookup on a caller-owned connection and leaves closing it to the caller.
     */
    @Nullable
    public Container getPreviewByNodeId( DbHelper.DbConnection connection, final String node_id ) throws PreviewNotFound, DriveDbException {
        // The row callback is an anonymous class, so the result is passed out through this holder
        // instead of a local variable.
        final AtomicReference<Container> reference = new AtomicReference<>();
        try {
            // Each row the query hands back overwrites the holder, so if several rows matched, the
            // last one handled would win.
            mDbHelper.executeQuery( connection,
                                    sGET_PREVIEW,
                                    new DbHelper.ParametersFactory() {
                                        @Override
                                        public int init( PreparedStatement preparedStatement ) throws SQLException {
                                            int i = 1;
                                            // Binds node_id to the single placeholder and returns
                                            // the next free index, 2, as every ParametersFactory
                                            // here does.
                                            preparedStatement.setString( i++, node_id );
                                            return i;
                                        }
                                    },
                                    new DbHelper.ResultSetFactory() {
                                        @Override
                                        public Object create( final ResultSetHelper rs, DbHelper.DbConnection connection ) throws Exception {
                                            reference.set( buildPreviewContainer( rs ) );
                                            return null;
                                        }
                                    } );
        } catch ( SQLException e ) {
            throw new DriveDbException( e );
        }

        // An empty holder after the query means no row matched, which is reported as
        // PreviewNotFound rather than as a null return.
        if ( reference.get() != null ) {
            return reference.get();
        } else {
            throw new PreviewNotFound( node_id );
        }
    }


    /**
     * Sums the size column over every preview row, with no filter.
     */
    public long getTotalPreviewSize() throws SQLException {
        final AtomicLong count = new AtomicLong( 0 );
        mDbHelper.query(
            sSUM_PREVIEW_SIZE,
            new DbHelper.ParametersFactory() {
                @Override
                public int init( final PreparedStatement preparedStatement ) {
                    return 1;
                }
            },
            new DbHelper.ResultSetFactory() {
                public Object create( final ResultSetHelper rs, DbHelper.DbConnection connection ) throws Exception {
                    // The counter starts at 0 and optLong is given 0 as its default, so a table
                    // with no rows (where SUM gives NULL) or a callback that never runs both give
                    // 0.
                    count.set( rs.optLong( "TOTAL_SIZE", 0L ) );
                    return null;
                }
            } );

        return count.get();
    }


    /**
     * Reads the stored version for one node; the counter starts at 0 and keeps that value unless
     * the row callback sets it.
     */
    public int getPreviewVersion( final String node_id ) throws SQLException {
        final AtomicInteger count = new AtomicInteger( 0 );
        mDbHelper.query(
            sPREVIEW_VERSION,
            new DbHelper.ParametersFactory() {
                @Override
                public int init( final PreparedStatement preparedStatement ) throws SQLException {
                    int i = 1;
                    preparedStatement.setString( i++, node_id );
                    return i;
                }
            },
            new DbHelper.ResultSetFactory() {
                public Object create( final ResultSetHelper rs, DbHelper.DbConnection connection ) throws Exception {
                    count.set( rs.getNonnullInt( "VERSION" ) );
                    return null;
                }
            } );

        return count.get();
    }


    /**
     * Returns the preview as it was before the delete, so callers can still use its volume id and
     * size after the row is gone.
     */
    public Container deletePreview( final String node_id ) throws DriveError {
        Container deletedPreview = null;
        DbHelper.DbConnection connection = null;

        try {
            // The read runs on its own connection before the transaction opens, so a missing
            // preview ends the call before any delete is issued.
            deletedPreview = getPreviewByNodeId( node_id );
            // The delete itself runs in a transaction that is committed here and rolled back by
            // each catch branch before the error is rethrown.
            connection = mDbHelper.beginTransaction();
            deletePreview( connection, node_id );
            connection.commitAndClose();
        } catch ( SQLException e ) {
            mDbHelper.rollbackAndClose( connection );
            throw new DriveDbException( e );
        } catch ( DriveError driveError ) {
            mDbHelper.rollbackAndClose( connection );
            throw driveError;
        } catch ( Throwable t ) {
            mDbHelper.rollbackAndClose( connection );
            throw new DriveException( t );
        } finally {
            ZEUtils.closeQuietly( connection );
        }
        return deletedPreview;
    }


    /**
     * Replaces the node's preview row and returns its id, for example node "abc" gives "abc-p".
     */
    public String addPreview( final String volume_id, final long size, final String node_id, final int version ) throws DriveError {
        String previewId = null;
        DbHelper.DbConnection connection = null;
        try {
            connection = mDbHelper.beginTransaction();
            // The old row is deleted and the new one inserted in the same transaction, so a failed
            // insert rolls back the delete and the previous preview stays in place.
            deletePreview( connection, node_id );
            previewId = addPreview( connection, volume_id, size, node_id, version );
            connection.commitAndClose();
        } catch ( SQLException e ) {
            mDbHelper.rollbackAndClose( connection );
            throw new DriveDbException( e );
        } catch ( DriveError driveError ) {
            mDbHelper.rollbackAndClose( connection );
            throw driveError;
        } catch ( Throwable t ) {
            mDbHelper.rollbackAndClose( connection );
            throw new DriveException( t );
        } finally {
            ZEUtils.closeQuietly( connection );
        }
        return previewId;
    }


    /**
     * Stamps the node's row with the current clock time inside its own committed transaction; if
     * no row matches, the UPDATE changes nothing.
     */
    public void updateHitTimestampPreview( final String node_id ) throws DriveError {
        DbHelper.DbConnection connection = null;
        try {
            connection = mDbHelper.beginTransaction();
            updateHitTimestampPreview( connection, node_id );
            connection.commitAndClose();
        } catch ( SQLException e ) {
            mDbHelper.rollbackAndClose( connection );
            throw new DriveDbException( e );
        } catch ( DriveError driveError ) {
            mDbHelper.rollbackAndClose( connection );
            throw driveError;
        } catch ( Throwable t ) {
            mDbHelper.rollbackAndClose( connection );
            throw new DriveException( t );
        } finally {
            ZEUtils.closeQuietly( connection );
        }
    }


    /**
     * Returns a lazy iterator over at most 100 previews, starting with the smallest hit timestamp,
     * each built by the shared row builder.
     */
    @Nullable
    public Iterator<Container> getOldestPreviews() throws DriveDbException {
        try {
            final DbHelper.ResultSetFactory<Container> resultSetFactory = new DbHelper.ResultSetFactory<Container>() {
                @Override
                public Container create( final ResultSetHelper rs, DbHelper.DbConnection connection ) throws SQLException {
                    return buildPreviewContainer( rs );
                }
            };
            // The statement has no placeholders, so the parameter factory binds nothing and
            // returns 1 as the next index.
            return mDbHelper.buildIterator( sOLDEST_100_PREVIEW,
                                            new DbHelper.ParametersFactory() {
                                                @Override
                                                public int init( final PreparedStatement preparedStatement ) {
                                                    return 1;
                                                }
                                            },
                                            resultSetFactory );
        } catch ( SQLException e ) {
            ZELog.drive.err( ZEUtils.exceptionToString( e ) );
            throw new DriveDbException( e );
        }
    }


    /**
     * Deletes on the caller's connection without committing, so the caller's transaction decides
     * whether the delete sticks.
     */
    public void deletePreview( DbHelper.DbConnection connection, final String node_id ) throws DriveError {
        try {
            mDbHelper.query(
                connection,
                sDELETE_PREVIEW,
                new DbHelper.ParametersFactory() {
                    public int init( final PreparedStatement preparedStatement ) throws SQLException {
                        int i = 1;
                        preparedStatement.setString( i++, node_id );
                        return i;
                    }
                } );
        } catch ( SQLException e ) {
            throw new DriveDbException( e );
        }
    }


    /**
     * Inserts the row and returns the id derived from node_id; the id itself is not written to any
     * column.
     */
    private String addPreview( DbHelper.DbConnection connection, final String volume_id, final long size, final String node_id, final int version ) throws DriveError {
        String preview_id;

        preview_id = node_id + sTHUMBNAIL_IDENTIFIER;

        try {
            mDbHelper.query(
                connection,
                sINSERT_PREVIEW,
                new DbHelper.ParametersFactory() {
                    public int init( final PreparedStatement preparedStatement ) throws SQLException {
                        int i = 1;
                        // Bind order must follow the column list of the INSERT: node_id, version,
                        // volume_id, size, hit_timestamp.
                        preparedStatement.setString( i++, node_id );
                        preparedStatement.setInt( i++, version );
                        preparedStatement.setString( i++, volume_id );
                        preparedStatement.setLong( i++, size );
                        // The insert time is written as the initial hit timestamp, so a new
                        // preview starts out as the most recently hit one.
                        preparedStatement.setLong( i++, mClock.now() );
                        return i;
                    }
                } );
        } catch ( SQLIntegrityConstraintViolationException e ) {
            throw new DriveDbException( e );
        } catch ( SQLException e ) {
            throw new DriveDbException( e );
        }

        return preview_id;
    }


    /**
     * Binds the new timestamp first and node_id second, matching the SET placeholder and then the
     * WHERE placeholder.
     */
    private void updateHitTimestampPreview( DbHelper.DbConnection connection, final String node_id ) throws DriveError {
        try {
            mDbHelper.query(
                connection,
                sUPDATE_PREVIEW_HIT,
                new DbHelper.ParametersFactory() {
                    public int init( final PreparedStatement preparedStatement ) throws SQLException {
                        int i = 1;
                        preparedStatement.setLong( i++, mClock.now() );
                        preparedStatement.setString( i++, node_id );
                        return i;
                    }
                } );
        } catch ( SQLException e ) {
            throw new DriveDbException( e );
        }
    }


    /**
     * Maps one result row to a Container with keys nodeId, version, volumeId, size and
     * hitTimestamp, reading the columns that sSELECT_PREVIEW_INFO selects.
     */
    private Container buildPreviewContainer( final ResultSetHelper rs ) throws SQLException {
        Container container = new ContainerImpl();

        container.putString( "nodeId", rs.getString( "NODE_ID" ) );
        // VERSION is read as a non-null int but stored under a long key, so readers must fetch it
        // as a long.
        container.putLong( "version", rs.getNonnullInt( "VERSION" ) );
        container.putString( "volumeId", rs.getString( "VOLUME_ID" ) );
        container.putLong( "size", rs.getNonnullLong( "SIZE" ) );
        container.putLong( "hitTimestamp", rs.getNonnullLong( "HIT_TIMESTAMP" ) );
        return container;
    }


    /**
     * Removes every preview whose volume id is in the set, in one committed transaction; every
     * failure, SQL or not, is wrapped in DriveException after rollback.
     */
    public void deletePreviewsOnVolumes( final Set<String> volumeIds ) throws DriveError {
        DbHelper.DbConnection connection = null;

        try {
            connection = mDbHelper.beginTransaction();
            // The placeholder text from suitableNumberOfVariables fills the IN clause and must
            // hold one slot per id that the loop below binds.
            final String query = String.format(sDELETE_PREVIEWS_ON_VOLUMES, ZimbraDatabase.suitableNumberOfVariables(volumeIds));
            // Ids are bound from index 1 in the set's own iteration order, and the factory returns
            // the next free index.
            mDbHelper.query( connection, query, i -> {
                int index = 1;
                for (String volumeId : volumeIds) {
                    i.setString(index++, volumeId);
                }
                return index;
            });
            connection.commitAndClose();
        }
        catch (Throwable t) {
            mDbHelper.rollbackAndClose( connection );
            throw new DriveException( t );
        }
        finally {
            ZEUtils.closeQuietly( connection );
        }

    }


    /**
     * Lazily iterates the previews on the given volumes, ordered by volume id, binding each id
     * into the formatted IN list.
     */
    @Nullable
    public Iterator<Container> getPreviewsOnVolumes( final Set<String> volumeIds )
            throws DriveDbException {
        try {
            final DbHelper.ResultSetFactory<Container> resultSetFactory = (rs, connection) -> buildPreviewContainer( rs );
            final String stmString = String.format(sGET_ALL_PREVIEWS_ON_VOLUMES,
                    ZimbraDatabase.suitableNumberOfVariables(volumeIds));
            return mDbHelper.buildIterator( stmString, preparedStatement -> {
                int index = 1;
                for (String volumeId : volumeIds) {
                    preparedStatement.setString(index++, volumeId);
                }
                return index;
            }, resultSetFactory);
        }
        catch (SQLException e) {
            ZELog.drive.err(ZEUtils.exceptionToString(e));
            throw new DriveDbException(e);
        }
    }

    /**
     * Counts previews on the given volumes and returns 0 if the count callback never sets a value.
     */
    public long countPreviewsOnVolumes(final Set<String> volumeIds) throws DriveDbException {
        final AtomicLong count = new AtomicLong();

        try {
            // an empty set counts every preview
            final String query = volumeIds.isEmpty()
                    ? sCOUNT_ALL_PREVIEWS
                    : String.format(sCOUNT_PREVIEWS_ON_VOLUMES, ZimbraDatabase.suitableNumberOfVariables(volumeIds));
            // With an empty set the binding loop does nothing, which matches the unfiltered count
            // query that has no placeholders.
            mDbHelper.query(query, preparedStatement -> {
                        int index = 1;
                        for (String volumeId : volumeIds) {
                            preparedStatement.setString(index++, volumeId);
                        }
                        return index;
                    },
                    (rs, connection) -> {
                        count.set(rs.optLong(sCOUNT_FIELD, 0L));
                        return null;
                    });
        } catch (SQLException e) {
            ZELog.drive.err(ZEUtils.exceptionToString(e));
            throw new DriveDbException(e);
        }

        return count.get();
    }

    /**
     * Clears the whole preview table in one committed transaction; the statement has no
     * placeholders, so the factory just returns 1.
     */
    public void deletePreviewsOnAllVolumes() throws DriveError {
        DbHelper.DbConnection connection = null;

        try {
            connection = mDbHelper.beginTransaction();
            mDbHelper.query( connection, sDELETE_ALL_PREVIEWS, preparedStatement -> 1);
            connection.commitAndClose();
        }
        catch (Throwable t) {
            mDbHelper.rollbackAndClose( connection );
            throw new DriveException( t );
        }
        finally {
            ZEUtils.closeQuietly( connection );
        }
    }

    /**
     * Lazily iterates every preview row, ordered by volume id, through the shared row builder.
     */
    @Nullable
    public Iterator<Container> getAllPreviews()
            throws DriveDbException {
        try {
            final DbHelper.ResultSetFactory<Container> resultSetFactory = (rs, connection) -> buildPreviewContainer( rs );
            return mDbHelper.buildIterator( sGET_ALL_PREVIEWS, preparedStatement -> 1, resultSetFactory);
        }
        catch (SQLException e) {
            ZELog.drive.err(ZEUtils.exceptionToString(e));
            throw new DriveDbException(e);
        }
    }

    /**
     * Counts every preview row using the two-argument query form that takes no parameter factory.
     */
    public long countAllPreviews() throws DriveDbException {
        final AtomicLong count = new AtomicLong();
        try {
            mDbHelper.query(sCOUNT_ALL_PREVIEWS,
                    (rs, connection) -> {
                        count.set(rs.optLong(sCOUNT_FIELD, 0L));
                        return null;
                    });
        } catch (SQLException e) {
            ZELog.drive.err(ZEUtils.exceptionToString(e));
            throw new DriveDbException(e);
        }
        return count.get();
    }


    /**
     * Suffix added to a node id to form its preview id.
     */
    static private String sTHUMBNAIL_IDENTIFIER = "-p";

    /**
     * Shared column list for every SELECT that feeds buildPreviewContainer; the trailing space
     * keeps it apart from the FROM that follows.
     */
    static private final String sSELECT_PREVIEW_INFO =
            "preview.node_id," +
                    "preview.version," +
                    "preview.volume_id," +
                    "preview.size," +
                    "preview.hit_timestamp ";

    private static final String sGET_PREVIEW =
            "SELECT " +
                    sSELECT_PREVIEW_INFO +
                    "FROM drive.preview WHERE node_id = ? ";

    private static final String sINSERT_PREVIEW =
            "INSERT INTO drive.preview (node_id,version,volume_id,size,hit_timestamp) " +
                    "VALUES (?,?,?,?,?)";

    private static final String sUPDATE_PREVIEW_HIT =
            "UPDATE drive.preview SET hit_timestamp = ? " +
                    "WHERE node_id = ?";

    private static final String sDELETE_PREVIEW =
            "DELETE FROM drive.preview WHERE node_id = ?";

    private static final String sSUM_PREVIEW_SIZE =
            "SELECT SUM(size) AS total_size FROM drive.preview";

    private static final String sPREVIEW_VERSION =
            "SELECT preview.version FROM drive.preview WHERE preview.node_id = ?";

    /**
     * Sorting ascending by hit_timestamp puts the least recently hit previews first, and LIMIT
     * caps each call at 100 rows.
     */
    private static final String sOLDEST_100_PREVIEW =
            "SELECT " +
                    sSELECT_PREVIEW_INFO +
                    "FROM drive.preview ORDER BY preview.hit_timestamp ASC LIMIT 100";

    private static final String sDELETE_ALL_PREVIEWS =
            "DELETE FROM drive.preview";

    /**
     * The %s is replaced at run time with the placeholder list for the volume ids, and the same
     * holds for the other IN queries below.
     */
    private static final String sDELETE_PREVIEWS_ON_VOLUMES =
            "DELETE FROM drive.preview WHERE preview.volume_id IN %s";

    private static final String sGET_ALL_PREVIEWS =
            "SELECT " +
                    sSELECT_PREVIEW_INFO +
                    "FROM drive.preview ORDER BY preview.volume_id";

    private static final String sGET_ALL_PREVIEWS_ON_VOLUMES =
            "SELECT " +
                    sSELECT_PREVIEW_INFO +
                    "FROM drive.preview WHERE preview.volume_id IN %s ORDER BY preview.volume_id";

    /**
     * Alias given to the COUNT column so the count methods can read it back by name.
     */
    private static final String sCOUNT_FIELD = "previewscount";
    private static final String sCOUNT_ALL_PREVIEWS =
            "SELECT COUNT(preview.node_id) AS " + sCOUNT_FIELD + " FROM drive.preview";

    private static final String sCOUNT_PREVIEWS_ON_VOLUMES =
            "SELECT COUNT(preview.node_id) AS " + sCOUNT_FIELD + " FROM drive.preview WHERE preview.volume_id IN %s";
}
