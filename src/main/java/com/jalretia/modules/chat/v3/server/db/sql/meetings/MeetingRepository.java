/*
 * Declares meeting storage operations: lookup by criteria, listing all, saving and removing,
 * implemented over SQL by HSQLDBMeetingRepository.
 */
package com.jalretia.modules.chat.v3.server.db.sql.meetings;

import com.jalretia.modules.chat.v3.server.meetings.domain.Meeting;

import java.util.List;
import java.util.Optional;

public interface MeetingRepository {

  Optional<Meeting> findBy(MeetingCriteria criteria);
  List<Meeting> findAll();
  Meeting save(Meeting meeting);
  boolean remove(Meeting meeting);

}
