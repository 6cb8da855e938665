/*
 * Stores chat meetings and their joined member sessions in two SQL tables, MEETING and
 * MEETING_JOINED, through a DbHelper created on each call from the injected factory and handler.
 * Reads run one LEFT JOIN query and copy each result row into a MeetingQueryRow.
 * listMeetingsFromResult then groups those rows by the meeting's own columns, with
 * ProcessedMeeting as the key, and rebuilds each Meeting with its member set. Writes open a
 * transaction, run MERGE upserts or deletes and commit, rolling back on failure. Any SQLException
 * is logged and rethrown wrapped in RepositoryException.
 */
package com.jalretia.modules.chat.v3.server.db.sql.meetings;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.db.DbHelperFactory;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.v3.server.db.sql.RepositoryException;
import com.jalretia.modules.chat.v3.server.meetings.domain.Meeting;
import com.jalretia.modules.chat.v3.server.meetings.domain.Member;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

public class HSQLDBMeetingRepository implements MeetingRepository {

  /**
   * Column names used both to read result rows and to build the WHERE clause in findBy, so they
   * must match the table columns exactly.
   */
  private static final String ID = "ID";
  private static final String ROOM_ID = "ROOM_ID";
  private static final String NAME = "NAME";
  private static final String STARTED_AT = "STARTED_AT";
  private static final String SCHEDULED = "SCHEDULED";
  private static final String USER_ID = "USER_ID";
  private static final String SESSION_ID = "SESSION_ID";
  private static final String SESSION_UPDATE = "SESSION_UPDATE";

  /**
   * The LEFT JOIN keeps meetings that have no MEETING_JOINED rows; such a meeting yields one row
   * whose user, session and update columns are null.
   */
  private static final String sSQL_SELECT_MEETINGS_JOIN =
    "SELECT * FROM CHAT.MEETING LEFT JOIN CHAT.MEETING_JOINED MJ on MEETING.ID = MJ.MEETING_ID";

  private static final String sSQL_DELETE_MEETING_RECORD =
    "DELETE FROM MEETING WHERE ID = ?";

  private static final String sSQL_DELETE_MEETING_JOINED_RECORD =
    "DELETE FROM MEETING_JOINED WHERE MEETING_ID = ? AND USER_ID = ? AND SESSION_ID = ?";

  private static final String sSQL_DELETE_ALL_MEETING_JOINED_RECORDS =
    "DELETE FROM MEETING_JOINED WHERE MEETING_ID = ?";

  /**
   * Upsert keyed on ID: an existing meeting gets its room, name, start time and scheduled flag
   * overwritten, otherwise a new row is inserted. Parameters bind in the order ID, ROOM_ID, NAME,
   * STARTED_AT, SCHEDULED.
   */
  private static final String sSQL_UPSERT_MEETING_RECORD =
    "MERGE INTO chat.MEETING USING (VALUES ?, ?, ?, ?, ?) TO_INSERT (ID, ROOM_ID, NAME, STARTED_AT, SCHEDULED) ON chat.MEETING.ID = TO_INSERT.ID WHEN MATCHED THEN     UPDATE     SET chat.MEETING.ROOM_ID = TO_INSERT.ROOM_ID,         chat.MEETING.NAME = TO_INSERT.NAME,         chat.MEETING.STARTED_AT = TO_INSERT.STARTED_AT,         chat.MEETING.SCHEDULED = TO_INSERT.SCHEDULED WHEN NOT MATCHED THEN     INSERT (ID, ROOM_ID, NAME, STARTED_AT, SCHEDULED)     VALUES (TO_INSERT.ID, TO_INSERT.ROOM_ID, TO_INSERT.NAME, TO_INSERT.STARTED_AT, TO_INSERT.SCHEDULED);";

  /**
   * Upsert keyed on the triple of meeting, user and session. On a match only SESSION_UPDATE
   * changes, so saving the same member again refreshes its timestamp instead of adding a second
   * row.
   */
  private static final String sSQL_UPSERT_MEETING_JOINED_RECORD =
    "MERGE INTO chat.MEETING_JOINED USING (VALUES ?, ?, ?, ?) TO_INSERT (MEETING_ID, USER_ID, SESSION_ID, SESSION_UPDATE) ON (chat.MEETING_JOINED.MEETING_ID = TO_INSERT.MEETING_ID AND chat.MEETING_JOINED.USER_ID = TO_INSERT.USER_ID AND chat.MEETING_JOINED.SESSION_ID = TO_INSERT.SESSION_ID) WHEN MATCHED THEN     UPDATE     SET chat.MEETING_JOINED.SESSION_UPDATE = TO_INSERT.SESSION_UPDATE WHEN NOT MATCHED THEN     INSERT (MEETING_ID, USER_ID, SESSION_ID, SESSION_UPDATE)     VALUES (TO_INSERT.MEETING_ID, TO_INSERT.USER_ID, TO_INSERT.SESSION_ID, TO_INSERT.SESSION_UPDATE);";

  private final ChatDbHandler mChatDbHandler;
  private final DbHelperFactory mDbHelperFactory;

  @Inject
  public HSQLDBMeetingRepository(ChatDbHandler chatDbHandler, DbHelperFactory dbHelperFactory) {
    mChatDbHandler = chatDbHandler;
    mDbHelperFactory = dbHelperFactory;
  }

  /**
   * Builds the WHERE clause from whichever criteria are present and returns at most one meeting.
   * With only a room id several meetings can match, and which one findFirst yields depends on the
   * iteration order of the grouping map, not on the query. The transaction connection is closed by
   * try-with-resources.
   */
  @Override
  public Optional<Meeting> findBy(MeetingCriteria criteria) {
    DbHelper dbHelper = mDbHelperFactory.create(mChatDbHandler);
    try (
      DbHelper.DbConnection dbConnection = dbHelper.beginTransaction()
    ) {
      final List<MeetingQueryRow> resultRows = new ArrayList<>(16);
      final StringBuilder queryBuilder = new StringBuilder(sSQL_SELECT_MEETINGS_JOIN);
      queryBuilder.append(" WHERE ");
      // Maps each column to its optional value; absent entries drop out of the clause.
      // MeetingCriteria.build rejects a criteria with neither id, so the clause always has at
      // least one condition.
      final HashMap<String, Optional<?>> paramMap = new HashMap<>(2);
      paramMap.put(ID, criteria.getMeetingId());
      paramMap.put(ROOM_ID, criteria.getRoomId());
      // Keys are sorted so the placeholders appear as ID then ROOM_ID, the same order the binder
      // below sets them; with both present this gives "ID = ? AND ROOM_ID = ?". A new criterion
      // has to keep this sort order and the binding order in step.
      final String where = paramMap.entrySet()
        .stream()
        .filter(entry -> entry.getValue().isPresent())
        .map(Map.Entry::getKey)
        .sorted()
        .map(key -> key + " = ?")
        .collect(Collectors.joining(" AND "));
      queryBuilder.append(where);
      dbHelper.query(dbConnection,
        queryBuilder.toString(), prepareStatement -> {
          // i counts placeholders from 1 and only advances for present values, so with only a room
          // id that id is bound to index 1.
          int i = 1;
          if (criteria.getMeetingId().isPresent()) {
            prepareStatement.setString(i++, criteria.getMeetingId().get());
          }
          if (criteria.getRoomId().isPresent()) {
            prepareStatement.setString(i++, criteria.getRoomId().get());
          }
          return i;
        }, (rs, connection) -> {
          // One entry per joined row: a meeting with three member sessions adds three rows, which
          // listMeetingsFromResult later merges.
          resultRows.add(new MeetingQueryRow(
            rs.getString(ID),
            rs.getString(ROOM_ID),
            rs.getString(NAME),
            rs.getNonnullLong(STARTED_AT),
            rs.getNonnullBoolean(SCHEDULED),
            rs.getString(USER_ID),
            rs.getString(SESSION_ID),
            rs.getLong(SESSION_UPDATE)
          ));
          return null;
        });
      // Grouping yields one Meeting per distinct meeting; no matching rows gives Optional.empty().
      return listMeetingsFromResult(resultRows)
        .findFirst();
    } catch (SQLException sqle) {
      ZELog.chat.err("Error occurred retrieving meeting: " + sqle.getMessage());
      ZELog.chat.debug(ZEUtils.exceptionToString(sqle));
      throw new RepositoryException(sqle);
    }
  }

  /**
   * Loads every meeting without a filter, using the same join and regrouping as findBy. The list
   * order follows the grouping map, not the database.
   */
  @Override
  public List<Meeting> findAll() {
    DbHelper dbHelper = mDbHelperFactory.create(mChatDbHandler);
    try (
      DbHelper.DbConnection dbConnection = dbHelper.beginTransaction()
    ) {
      final List<MeetingQueryRow> meetingRows = new LinkedList<>();
      dbHelper.query(dbConnection, sSQL_SELECT_MEETINGS_JOIN, (rs, connection) -> {
        meetingRows.add(new MeetingQueryRow(
          rs.getString(ID),
          rs.getString(ROOM_ID),
          rs.getString(NAME),
          rs.getNonnullLong(STARTED_AT),
          rs.getNonnullBoolean(SCHEDULED),
          rs.getString(USER_ID),
          rs.getString(SESSION_ID),
          rs.getLong(SESSION_UPDATE)
        ));
        return null;
      });
      return listMeetingsFromResult(meetingRows)
        .collect(Collectors.toList());
    } catch (SQLException sqle) {
      ZELog.chat.err("Error occurred when finding meetings: " + sqle.getMessage());
      ZELog.chat.debug(ZEUtils.exceptionToString(sqle));
      throw new RepositoryException(sqle);
    }
  }

  /**
   * Writes the meeting row, then upserts each added member and deletes each removed member, all in
   * one transaction, so a failure leaves none of these writes applied. The same instance is
   * returned; its added and removed member collections are not changed here.
   */
  @Override
  public Meeting save(Meeting meeting) {
    DbHelper dbHelper = mDbHelperFactory.create(mChatDbHandler);
    // Declared outside the try so the catch block can roll back a transaction that was already
    // started.
    DbHelper.DbConnection dbConnection = null;
    try {
      dbConnection = dbHelper.beginTransaction();
      dbHelper.query(dbConnection, sSQL_UPSERT_MEETING_RECORD, preparex -> {
        int i = 1;
        preparex.setString(i++, meeting.getId());
        preparex.setString(i++, meeting.getRoomId());
        preparex.setString(i++, meeting.getName());
        preparex.setLong(i++, meeting.getStartedAt());
        preparex.setBoolean(i++, meeting.isScheduled());
        return i;
      });
      for (Member addedMember : meeting.getAddedMembers()) {
        dbHelper.query(dbConnection, sSQL_UPSERT_MEETING_JOINED_RECORD, preparex -> {
          int i = 1;
          preparex.setString(i++, meeting.getId());
          preparex.setString(i++, addedMember.getUserId());
          preparex.setString(i++, addedMember.getSessionId());
          preparex.setLong(i++, addedMember.getSessionUpdate());
          return i;
        });
      }
      // Each delete matches on meeting, user and session; a removed member with no stored row
      // deletes nothing.
      for (Member addedMember : meeting.getRemovedMembers()) {
        dbHelper.query(dbConnection, sSQL_DELETE_MEETING_JOINED_RECORD, preparex -> {
          int i = 1;
          preparex.setString(i++, meeting.getId());
          preparex.setString(i++, addedMember.getUserId());
          preparex.setString(i++, addedMember.getSessionId());
          return i;
        });
      }
      // Commits only after every statement has run; an SQLException before this point goes to the
      // rollback instead.
      dbConnection.commitAndClose();
      return meeting;
    } catch (SQLException sqle) {
      ZELog.chat.err("Error occurred saving meeting: " + sqle.getMessage());
      ZELog.chat.debug(ZEUtils.exceptionToString(sqle));
      // Null means beginTransaction itself failed, so there is nothing to roll back.
      if (dbConnection != null) {
        try {
          // A failing rollback is only logged, so the caller still receives the original exception
          // wrapped in RepositoryException.
          dbConnection.rollbackAndClose();
        } catch (SQLException sqleRollback) {
          ZELog.chat.err("Error occurred during transaction rollback: " + sqleRollback.getMessage());
          ZELog.chat.debug(ZEUtils.exceptionToString(sqleRollback));
        }
      }
      throw new RepositoryException(sqle);
    }
  }

  /**
   * Deletes the meeting's member rows before the meeting row in one transaction. Returns true only
   * when the meeting row itself was deleted, so a meeting that was never stored gives false.
   */
  @Override
  public boolean remove(Meeting meeting) {
    DbHelper dbHelper = mDbHelperFactory.create(mChatDbHandler);
    DbHelper.DbConnection dbConnection = null;
    try {
      dbConnection = dbHelper.beginTransaction();
      dbHelper.query(dbConnection, sSQL_DELETE_ALL_MEETING_JOINED_RECORDS, preparex -> {
        int i = 1;
        preparex.setString(i++, meeting.getId());
        return i;
      });
      // executeQuery returns the affected row count, which decides the result; the member delete
      // above does not use a count.
      final int rowsAffected = dbHelper.executeQuery(dbConnection, sSQL_DELETE_MEETING_RECORD, preparex -> {
        int i = 1;
        preparex.setString(i++, meeting.getId());
        return i;
      });
      dbConnection.commitAndClose();
      return rowsAffected > 0;
    } catch (SQLException sqle) {
      ZELog.chat.err("Error occurred removing meeting: " + sqle.getMessage());
      ZELog.chat.debug(ZEUtils.exceptionToString(sqle));
      if (dbConnection != null) {
        try {
          dbConnection.rollbackAndClose();
        } catch (SQLException sqleRollback) {
          ZELog.chat.err("Error occurred during transaction rollback: " + sqleRollback.getMessage());
          ZELog.chat.debug(ZEUtils.exceptionToString(sqleRollback));
        }
      }
      throw new RepositoryException(sqle);
    }
  }

  /**
   * Groups rows by the five meeting columns, so all joined rows of one meeting land in one list.
   * Rows whose user id is null come from the LEFT JOIN and are dropped, which leaves a meeting
   * without members with an empty set. For example, rows (M1,u1,s1), (M1,u2,s2) and (M2,null)
   * yield M1 with two members and M2 with none. Returning a stream lets findBy take the first
   * result and findAll collect them all.
   */
  private Stream<Meeting> listMeetingsFromResult(List<MeetingQueryRow> resultRows) {
    return resultRows.stream()
      .collect(Collectors.groupingBy(
        row -> new ProcessedMeeting(
          row.getId(),
          row.getRoomId(),
          row.getName(),
          row.getStartedAt(),
          row.isScheduled()
        )
      ))
      .entrySet()
      .stream()
      .map(entry -> new Meeting(
        entry.getKey().getId(),
        entry.getKey().getRoomId(),
        entry.getKey().getName(),
        entry.getValue()
          .stream()
          .filter(row -> row.getUserId() != null)
          .map(row -> new Member(row.getUserId(), row.getSessionId(), row.getSessionUpdate()))
          .collect(Collectors.toSet()),
        entry.getKey().getStartedAt(),
        entry.getKey().isScheduled()
      ));
  }

  /**
   * Grouping key holding only the meeting's own columns. equals and hashCode cover all five
   * fields, so two rows group together only when every one of them matches.
   */
  private static class ProcessedMeeting {

    private final String mId;
    private final String mRoomId;
    private final String mName;
    private final long mStartedAt;
    private final boolean mScheduled;

    public ProcessedMeeting(String id, String roomId, String name, long startedAt, boolean scheduled) {
      mId = id;
      mRoomId = roomId;
      mName = name;
      mStartedAt = startedAt;
      mScheduled = scheduled;
    }

    public String getId() {
      return mId;
    }

    public String getRoomId() {
      return mRoomId;
    }

    public String getName() {
      return mName;
    }

    public long getStartedAt() {
      return mStartedAt;
    }

    public boolean isScheduled() {
      return mScheduled;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;
      ProcessedMeeting that = (ProcessedMeeting) o;
      return mStartedAt == that.mStartedAt &&
        mScheduled == that.mScheduled &&
        Objects.equals(mId, that.mId) &&
        Objects.equals(mRoomId, that.mRoomId) &&
        Objects.equals(mName, that.mName);
    }

    @Override
    public int hashCode() {
      return Objects.hash(mId, mRoomId, mName, mStartedAt, mScheduled);
    }
  }

  /**
   * Flat copy of one joined result row. The user, session and update fields are null for a meeting
   * without members, and the update is a boxed Long so it can hold that null.
   */
  private static class MeetingQueryRow {

    private final String mId;
    private final String mRoomId;
    private final String mName;
    private final long mStartedAt;
    private final boolean mScheduled;
    private final String mUserId;
    private final String mSessionId;
    private final Long mSessionUpdate;

    public MeetingQueryRow(String id, String roomId, String name, long startedAt, boolean scheduled,
      String userId, String sessionId, Long sessionUpdate) {
      mId = id;
      mRoomId = roomId;
      mName = name;
      mStartedAt = startedAt;
      mScheduled = scheduled;
      mUserId = userId;
      mSessionId = sessionId;
      mSessionUpdate = sessionUpdate;
    }

    public String getId() {
      return mId;
    }

    public String getRoomId() {
      return mRoomId;
    }

    public String getName() {
      return mName;
    }

    public long getStartedAt() {
      return mStartedAt;
    }

    public boolean isScheduled() {
      return mScheduled;
    }

    public String getUserId() {
      return mUserId;
    }

    public String getSessionId() {
      return mSessionId;
    }

    public Long getSessionUpdate() {
      return mSessionUpdate;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;
      MeetingQueryRow that = (MeetingQueryRow) o;
      return mStartedAt == that.mStartedAt &&
        mScheduled == that.mScheduled &&
        Objects.equals(mId, that.mId) &&
        Objects.equals(mRoomId, that.mRoomId) &&
        Objects.equals(mName, that.mName) &&
        Objects.equals(mUserId, that.mUserId) &&
        Objects.equals(mSessionId, that.mSessionId) &&
        Objects.equals(mSessionUpdate, that.mSessionUpdate);
    }

    @Override
    public int hashCode() {
      return Objects.hash(mId, mRoomId, mName, mStartedAt, mScheduled, mUserId, mSessionId, mSessionUpdate);
    }
  }
}
