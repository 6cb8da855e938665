/*
 * Reads and writes rows of the chat.USERV3 user table and the chat.FIREBASE push-token table
 * through one DbHelper built from the injected chat database handler. Each statement pairs a SQL
 * string with a parameter lambda and, for reads, a row lambda. The parameter lambda binds values
 * from index 1 and returns the next free index. The row lambda copies columns into a local list,
 * array, flag or container that the method then returns. Many operations have two forms: one opens
 * and closes its own connection or transaction, and the other runs on a connection the caller
 * supplies.
 */
package com.jalretia.modules.chat.v3.server.db.sql;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.v3.api.TeamUtils;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import org.openzal.zal.Pair;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.ZimbraDatabase;

/**
 * Class for executing SQL statements to create, edit, retrieve and delete a user.
 */
public class UserStatements
{
  /**
   * Column names, used both as labels when reading result sets and as the column names that
   * insertWithOptionalValues splices into its INSERT.
   */
  public final static String sID = "ID";
  public final static String sLAST_SEEN = "LAST_SEEN";
  public final static String sSTATUS_MESSAGE = "STATUS_MESSAGE";
  public final static String sIMAGE = "IMAGE";
  public final static String sIMAGE_UPDATE = "IMAGE_UPDATE";
  public final static String sHASH = "HASH";
  private static final String sSELECT_USERS_IDS = "SELECT USERV3.ID FROM chat.USERV3";
  /**
   * Shared column list without IMAGE; its leading and trailing spaces let it sit directly between
   * SELECT and FROM in the strings below.
   */
  private static final String sSELECT_USER = " USERV3.ID, USERV3.LAST_SEEN, USERV3.STATUS_MESSAGE, USERV3.IMAGE_UPDATE, USERV3.HASH ";
  public static final String sSELECT_USER_IMAGE = "SELECT " + sSELECT_USER + ", " + "USERV3." + sIMAGE + " FROM chat.USERV3 WHERE USERV3.ID = ? ";
  private static final String sSELECT_USER_HASH = "SELECT USERV3.HASH FROM chat.USERV3 WHERE USERV3.ID = ?";
  private static final String sSELECT_USER_WITHOUT_IMAGE = "SELECT " + sSELECT_USER + "FROM chat.USERV3 WHERE USERV3.ID = ? ";
  private static final String sUPDATE_USER_STATUS = "UPDATE chat.USERV3 SET USERV3.STATUS_MESSAGE = ? WHERE USERV3.ID = ? ";
  private static final String sUPDATE_USER_HASH = "UPDATE chat.USERV3 SET USERV3.HASH = ? WHERE USERV3.ID = ? ";
  private static final String sINSERT_USER = "INSERT INTO chat.USERV3(ID,HASH) VALUES(?,?)";
  private static final String sUPDATE_USER_IMAGE = "UPDATE chat.USERV3 SET USERV3.IMAGE= ?, USERV3.IMAGE_UPDATE = ? WHERE USERV3.ID = ? ";
  private static final String sUPDATE_USER_LASTSEEN = "UPDATE chat.USERV3 SET USERV3.LAST_SEEN= ? WHERE USERV3.ID = ? ";
  private static final String sDELETE_FIREBASE_TOKEN = "DELETE FROM chat.FIREBASE WHERE FIREBASE.TOKEN = ?";
  private static final String sGET_FIREBASE_TOKEN_BY_USER = "SELECT FIREBASE.TOKEN, FIREBASE.API_VERSION, FIREBASE.DEVICE_ID FROM chat.FIREBASE WHERE " +
                                                            "FIREBASE.ACCOUNT_ID = ?";

  /**
   * Upsert matched on token or device id. A row whose TOKEN or DEVICE_ID equals the new values is
   * overwritten in full, including ACCOUNT_ID; otherwise a row is inserted. Under SQL null
   * comparison a null device id never matches through DEVICE_ID, so such a row can only match by
   * token. Parameters bind in TOKEN, ACCOUNT_ID, API_VERSION, DEVICE_ID order.
   */
  private final static String sUPSERT_FIREBASE_TOKEN =
    "MERGE INTO chat.FIREBASE " +
    "USING (VALUES ?, ?, ?, ?) TO_INSERT (TOKEN, ACCOUNT_ID, API_VERSION, DEVICE_ID) " +
    "ON chat.FIREBASE.TOKEN = TO_INSERT.TOKEN OR chat.FIREBASE.DEVICE_ID = TO_INSERT.DEVICE_ID " +
    "WHEN MATCHED THEN " +
    "    UPDATE SET " +
    "        chat.FIREBASE.TOKEN = TO_INSERT.TOKEN, " +
    "        chat.FIREBASE.API_VERSION = TO_INSERT.API_VERSION, " +
    "        chat.FIREBASE.DEVICE_ID = TO_INSERT.DEVICE_ID, " +
    "        chat.FIREBASE.ACCOUNT_ID = TO_INSERT.ACCOUNT_ID " +
    "WHEN NOT MATCHED THEN " +
    "    INSERT (TOKEN, ACCOUNT_ID, API_VERSION, DEVICE_ID) " +
    "    VALUES (TO_INSERT.TOKEN, TO_INSERT.ACCOUNT_ID, TO_INSERT.API_VERSION, " +
    "TO_INSERT.DEVICE_ID);";
  private final static String sDELETE_USER_PICTURE =
    "UPDATE chat.USERV3 SET USERV3.IMAGE = NULL, USERV3.IMAGE_UPDATE= ? WHERE ID= ?";
  /**
   * The parameter lambdas in lazyIterateOnUsers bind nothing and return 1, so both LIMIT and
   * OFFSET placeholders are left to buildGlobalIterator, which also receives 100 as its last
   * argument.
   */
  private static final String sITERATE_USERS =
    "SELECT USERV3.ID, USERV3.LAST_SEEN, USERV3.STATUS_MESSAGE, USERV3.IMAGE_UPDATE, USERV3.HASH FROM chat.USERV3 LIMIT ? OFFSET ?";

  private final String sSQL_DELETE_USER_BY_ID =
    "DELETE FROM chat.USERV3 WHERE ID=?";

  private final DbHelper mChatDbHelper;
  private final Clock    mClock;

  @Inject
  public UserStatements(ChatDbHandler chatDbHandler, Clock clock)
  {
    // Wraps the handler once, and every method in the class queries through this single helper.
    mChatDbHelper = new DbHelper(chatDbHandler);
    mClock = clock;
  }

  public List<String> getUsers( DbHelper.DbConnection dbConnection )
    throws SQLException
  {
    List<String> usersIds = new ArrayList<>( );
    // The parameter lambda binds nothing and returns 2. The row lambda appends each ID in result
    // order, and with no rows the list comes back empty.
    mChatDbHelper.query( dbConnection, sSELECT_USERS_IDS, preparedStatement -> (2),
                         (rs, connection) -> usersIds.add( rs.getString( sID ) )
    );
    return usersIds;
  }

  public Optional<byte[]> getUserImage( final String accountId )
    throws SQLException
  {
    // One-element array so the row lambda can replace the result; it stays empty when no row
    // matches the id.
    final Optional[] image = {Optional.empty()};
    mChatDbHelper.query( sSELECT_USER_IMAGE, (statement) -> {
      int index = 1;
      statement.setString( index++, accountId );
      return index;
    }, (rs, connection) -> {
      image[0] = Optional.of( rs.getBytes( sIMAGE ) );
      return null;
    } );
    return image[0];
  }

  @VisibleForTesting
  public DbHelper getChatDbHelper( )
  {
    return mChatDbHelper;
  }

  public Container getUserInfo( final String accountId )
    throws SQLException
  {
    // Keys are lower-case snake_case. id and status_message are read with getNonnullString, while
    // last_seen, image_update and hash are added only when the column value is not null. With no
    // matching row the container comes back empty.
    final Container user = new ContainerImpl();
    mChatDbHelper.query( sSELECT_USER_WITHOUT_IMAGE, (statement) -> {
      int index = 1;
      statement.setString( index++, accountId );
      return index;
    }, (rs, connection) -> {
      user.putString( "id", rs.getNonnullString( sID ) );
      user.putString( "status_message", rs.getNonnullString( sSTATUS_MESSAGE ) );
      // The helper's result set yields a boxed Long, which lets a null column be skipped instead
      // of stored.
      final Long lastSeen = rs.getLong( sLAST_SEEN );
      if( lastSeen != null )
        user.putLong( "last_seen", lastSeen );
      final Long imageUpdate = rs.getLong( sIMAGE_UPDATE );
      if( imageUpdate != null )
        user.putLong( "image_update", imageUpdate );
      final String hash = rs.getString( sHASH );
      if( hash != null )
        user.putString( "hash", hash );
      return null;
    } );
    return user;
  }


  public void setStatusMessage( String accountId, String newStatus )
    throws SQLException
  {
    // Ensures the row exists first; without it the UPDATE would match zero rows and the status
    // would be lost.
    assertDatabaseUser( accountId );

    mChatDbHelper.query( sUPDATE_USER_STATUS, (ps) -> {
      int index = 1;
      ps.setString( index++, newStatus );
      ps.setString( index++, accountId );
      return index;
    } );
  }

  public Optional<String> getHash( final String accountId )
    throws SQLException
  {
    // Opens a plain connection and closes it quietly in finally, whether the query returns or
    // throws.
    final DbHelper.DbConnection dbConnection = mChatDbHelper.beginConnection();
    try {
      return getHash( dbConnection, accountId );
    }
    finally {
      ZEUtils.closeQuietly( dbConnection );
    }
  }


  public Optional<String> getHash( final DbHelper.DbConnection dbConnection, final String accountId )
    throws SQLException
  {
    // Collects non-null hashes, and only the first is returned. An absent row and a null HASH both
    // give an empty Optional.
    List<String> tokens = new ArrayList<>();
    mChatDbHelper.query( dbConnection, sSELECT_USER_HASH, (ps) -> {
      int index = 1;
      ps.setString( index++, accountId );
      return index;
    }, (rs, connection) -> {
      final String hash = rs.getString( sHASH );
      if( hash != null ) {
        tokens.add( hash );
      }
      return null;
    } );

    if(!tokens.isEmpty())
      return Optional.of( tokens.get( 0 ) );
    return Optional.empty();
  }

  public void setHash( String accountId, String hash )
    throws SQLException
  {
    // Same open-then-quietly-close pattern as getHash, delegating to the connection overload.
    final DbHelper.DbConnection dbConnection = mChatDbHelper.beginConnection();
    try {
      setHash( dbConnection, accountId, hash );
    }
    finally {
      ZEUtils.closeQuietly( dbConnection );
    }
  }

  public void setHash( DbHelper.DbConnection dbConnection, String accountId, String hash )
    throws SQLException
  {
    // assertDatabaseUser takes no connection, so its SELECT and any INSERT run through the
    // helper's connection-less query rather than dbConnection.
    assertDatabaseUser( accountId );

    mChatDbHelper.query( dbConnection, sUPDATE_USER_HASH, (ps) -> {
      int index = 1;
      ps.setString( index++, hash );
      ps.setString( index++, accountId );
      return index;
    } );
  }

  public void setUserImage( String accountId, byte[] image )
    throws SQLException
  {
    assertDatabaseUser( accountId );

    mChatDbHelper.query( sUPDATE_USER_IMAGE, (ps) -> {
      int index = 1;
      ps.setBytes( index++, image );
      // IMAGE_UPDATE is stamped with the clock's current time in the same statement as the new
      // bytes.
      ps.setLong( index++, mClock.now() );
      ps.setString( index++, accountId );
      return index;
    } );
  }

  public void addFirebaseToken( String accountId, String token, int apiVersion, String deviceId )
    throws SQLException
  {
    // Commits and closes on success. On SQLException it rolls back and closes through the helper,
    // then rethrows.
    final DbHelper.DbConnection connection = mChatDbHelper.beginTransaction();
    try {
      addFirebaseToken( connection, accountId, token, apiVersion, deviceId );
      connection.commitAndClose();
    }
    catch( SQLException ex ) {
      mChatDbHelper.rollbackAndClose( connection );
      throw ex;
    }
  }

  public void addFirebaseToken( DbHelper.DbConnection connection, String accountId, String token, int apiVersion, String deviceId )
    throws SQLException
  {

    mChatDbHelper.query( connection, sUPSERT_FIREBASE_TOKEN, (ps) -> {
      int index = 1;
      ps.setString( index++, token );
      ps.setString( index++, accountId );
      ps.setInt( index++, apiVersion );
      // Binds SQL NULL typed as VARCHAR when there is no device id. In both branches the index
      // ends at 5, one past the four placeholders.
      if( deviceId == null )
        ps.setNull( index++, Types.VARCHAR );
      else
        ps.setString( index++, deviceId );
      return index;
    } );
  }

  public void deleteFirebaseToken( final String token )
    throws SQLException
  {
    // Deletes every row holding this token, whatever account it belongs to.
    final DbHelper.DbConnection connection = mChatDbHelper.beginConnection();
    try {
      deleteFirebaseToken( connection, token );
    }
    finally {
      ZEUtils.closeQuietly( connection );
    }
  }

  public void deleteFirebaseToken( DbHelper.DbConnection connection, final String token )
    throws SQLException
  {
    mChatDbHelper.query( connection, sDELETE_FIREBASE_TOKEN, (ps) -> {
      int index = 1;
      ps.setString( index++, token );
      return index;
    } );
  }

  /**
   * Same query as the overload below, run on the caller's connection. DEVICE_ID is selected but
   * not copied, so each pair is (TOKEN, API_VERSION), and no rows give an empty list.
   */
  public List<Pair<String, Integer>> getFirebaseTokens( DbHelper.DbConnection connection, String accountId )
    throws SQLException
  {
    List<Pair<String, Integer>> tokens = new ArrayList<>();
    mChatDbHelper.query( connection, sGET_FIREBASE_TOKEN_BY_USER, (ps) -> {
      int index = 1;
      ps.setString( index++, accountId );
      return index;
    }, (rs, dbConnection) -> {
      tokens.add( new Pair<String, Integer>( rs.getNonnullString( "TOKEN" ), rs.getNonnullInt( "API_VERSION" ) ) );
      return null;
    } );

    return tokens;
  }

  public List<Pair<String, Integer>> getFirebaseTokens( final String accountId )
    throws SQLException
  {
    List<Pair<String, Integer>> tokens = new ArrayList<>();
    mChatDbHelper.query( sGET_FIREBASE_TOKEN_BY_USER, (ps) -> {
      int index = 1;
      ps.setString( index++, accountId );
      return index;
    }, (rs, connection) -> {
      tokens.add( new Pair<String, Integer>( rs.getNonnullString( "TOKEN" ), rs.getNonnullInt( "API_VERSION" ) ) );
      return null;
    } );

    return tokens;
  }


  /**
   * Get-or-create for the user row. A SELECT sets the flag if any row matches. Only when none does
   * is a row inserted, with the ID and a hash from TeamUtils.encodeUuidHash using the clock. The
   * check and the insert are two separate queries.
   */
  public void assertDatabaseUser( final String accountId )
    throws SQLException
  {
    final AtomicBoolean boolExists = new AtomicBoolean( false );
    mChatDbHelper.query( sSELECT_USER_WITHOUT_IMAGE, (statement) -> {
      int index = 1;
      statement.setString( index++, accountId );
      return index;
    }, (rs, connection) -> {
      boolExists.set( true );
      return null;
    } );
    if( ! boolExists.get() ) {
        mChatDbHelper.query( sINSERT_USER, ( parameter ) -> {
        int index = 1;
        parameter.setString( index++, accountId );
        parameter.setString( index++, TeamUtils.encodeUuidHash( accountId, mClock ) );
        return index;
      } );
    }
  }

  /**
   * The timestamp comes from the caller rather than mClock, unlike the image methods.
   */
  public void setLastSeen( String accountId, long now )
    throws SQLException
  {
    assertDatabaseUser( accountId );

    mChatDbHelper.query( sUPDATE_USER_LASTSEEN, ( ps ) -> {
      int index = 1;
      ps.setLong( index++, now );
      ps.setString( index++, accountId );
      return index;
    } );
  }

  public void insertWithOptionalValues(
    @Nonnull String id,
    Optional<Long> lastSeen,
    Optional<String> statusMessage,
    Optional<byte[]> image,
    Optional<Long> imageUpdate,
    Optional<String> hash ) throws SQLException
  {
    // Each present value appends its column name plus a comma, and setLength then drops the final
    // comma. Example: with only lastSeen and hash present, the statement becomes INSERT INTO
    // chat.USERV3(ID,LAST_SEEN,HASH), values holds three entries, and the binder sets indices 1 to
    // 3 and returns 4.
    final StringBuilder queryBuilder = new StringBuilder( "INSERT INTO chat.USERV3(ID," );
    // The entries serve to count the placeholders passed to suitableNumberOfVariables. The values
    // actually bound come from the lambda below.
    final Collection<Object> values = new ArrayList<>( 1 );
    values.add( id );
    if( lastSeen.hasValue() ) {
      queryBuilder.append( sLAST_SEEN ).append( "," );
      values.add( lastSeen );
    }
    if( statusMessage.hasValue() ) {
      queryBuilder.append( sSTATUS_MESSAGE ).append( "," );
      values.add( statusMessage );
    }
    if( image.hasValue() ) {
      queryBuilder.append( sIMAGE ).append( "," );
      values.add( image );
    }
    if( imageUpdate.hasValue() ) {
      queryBuilder.append( sIMAGE_UPDATE ).append( "," );
      values.add( imageUpdate );
    }
    if( hash.hasValue() ) {
      queryBuilder.append( sHASH ).append( "," );
      values.add( hash );
    }
    queryBuilder.setLength( queryBuilder.length() - 1 );
    queryBuilder.append( ") VALUES " ).append(
      ZimbraDatabase.suitableNumberOfVariables( values ) );
    // Binding order must mirror the append order above, or values land in the wrong columns.
    mChatDbHelper.query( queryBuilder.toString(), ( ps ) -> {
      int index = 1;
      ps.setString( index++, id );
      if( lastSeen.hasValue() )
        ps.setLong( index++, lastSeen.getValue() );
      if( statusMessage.hasValue() )
        ps.setString( index++, statusMessage.getValue() );
      if( image.hasValue() )
        ps.setBytes( index++, image.getValue() );
      if( imageUpdate.hasValue() )
        ps.setLong( index++, imageUpdate.getValue() );
      if( hash.hasValue() )
        ps.setString( index++, hash.getValue() );
      return index;
    } );
  }

  public void deleteUserImage( String userId )
    throws SQLException
  {
    // Clears IMAGE and stamps IMAGE_UPDATE with the current time inside a transaction. It does not
    // call assertDatabaseUser, so for a missing user row the UPDATE changes nothing.
    mChatDbHelper.executeTransactionQuery( sDELETE_USER_PICTURE, preparedStatement -> {
      int parameter = 1;
      preparedStatement.setLong( parameter++, mClock.now() );
      preparedStatement.setString( parameter++, userId );
      return parameter;
    } );
  }

  public void removeUserById( String id )
    throws SQLException
  {
    // Rolls back and closes on any SQLException, RuntimeException or Error before rethrowing, a
    // wider catch than addFirebaseToken uses.
    final DbHelper.DbConnection connection = mChatDbHelper.beginTransaction();
    try {
      removeUserById( connection, id );
      connection.commitAndClose();
    }
    catch( SQLException | RuntimeException | Error e ) {
      connection.rollbackAndClose();
      throw e;
    }
  }

  public void removeUserById( DbHelper.DbConnection connection, String id )
    throws SQLException
  {
    final DbHelper.ParametersFactory parametersFactory = preparedStatement -> {
      int parameter = 1;
      preparedStatement.setString( parameter++, id );
      return parameter;
    };
    // Deletes only the USERV3 row; chat.FIREBASE rows for the account are left as they are.
    mChatDbHelper.executeQuery( connection, sSQL_DELETE_USER_BY_ID, parametersFactory );
  }

  public Iterator<String> lazyIterateOnUsers( )
    throws SQLException
  {
    // Returns user IDs lazily through buildGlobalIterator, with the helper managing the
    // connection.
    return mChatDbHelper.buildGlobalIterator( sITERATE_USERS,
                                              (DbHelper.ParametersFactory)preparedStatement -> 1,
                                              (DbHelper.Accumulator<String>)( resultSet, connection ) -> resultSet
                                                .getString( sID ), 100
    );
  }

  public Iterator<String> lazyIterateOnUsers( DbHelper.DbConnection connection )
  {
    // Same paged iteration, run on the caller's connection. The row lambda maps each row to its
    // ID.
    return mChatDbHelper.buildGlobalIterator( connection, sITERATE_USERS,
                                              (DbHelper.ParametersFactory)preparedStatement -> 1,
                                              (DbHelper.Accumulator<String>)( resultSet, dbConnection ) -> resultSet
                                                .getString( sID ), 100
    );
  }
}
