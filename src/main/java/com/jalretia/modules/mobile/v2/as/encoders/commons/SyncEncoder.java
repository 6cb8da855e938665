/*
 * Turns a stream of sync events into a nested tag stream on an AsWriter, with one encode overload
 * per event type. The mType field records which container is innermost. Each overload first closes
 * or opens Collections, Commands or Responses as needed, and the final EndEvent closes whatever is
 * still open. Item payloads are handed to the per-type application-data encoders, together with
 * the body preference captured from the last CollectionOptionsEvent. A StartEvent or
 * FolderHierarchyChangedEvent must come before any overload that reads mType, because mType starts
 * null and calling equals on it throws NullPointerException.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.modules.mobile.v2.as.events.AddNewCalendarEvent;
import com.jalretia.modules.mobile.v2.as.events.AddNewContactEvent;
import com.jalretia.modules.mobile.v2.as.events.AddNewEmailEvent;
import com.jalretia.modules.mobile.v2.as.events.AddNewNoteEvent;
import com.jalretia.modules.mobile.v2.as.events.AddNewTaskEvent;
import com.jalretia.modules.mobile.v2.as.events.AddResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.CalendarFetchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.ChangeCalendarEvent;
import com.jalretia.modules.mobile.v2.as.events.ChangeContactEvent;
import com.jalretia.modules.mobile.v2.as.events.ChangeEmailEvent;
import com.jalretia.modules.mobile.v2.as.events.ChangeNoteEvent;
import com.jalretia.modules.mobile.v2.as.events.ChangeResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.ChangeTaskEvent;
import com.jalretia.modules.mobile.v2.as.events.CollectionOptionsEvent;
import com.jalretia.modules.mobile.v2.as.events.CollectionSyncEvent;
import com.jalretia.modules.mobile.v2.as.events.ContactFetchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.DeleteEvent;
import com.jalretia.modules.mobile.v2.as.events.DeleteResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.EmailFetchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.EndEvent;
import com.jalretia.modules.mobile.v2.as.events.FolderHierarchyChangedEvent;
import com.jalretia.modules.mobile.v2.as.events.GlobalSyncStatusEvent;
import com.jalretia.modules.mobile.v2.as.events.InvalidSyncKeyEvent;
import com.jalretia.modules.mobile.v2.as.events.ItemOperationMailFetchResponse;
import com.jalretia.modules.mobile.v2.as.events.MoreAvailableEvent;
import com.jalretia.modules.mobile.v2.as.events.NoteFetchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.SoftDeleteEvent;
import com.jalretia.modules.mobile.v2.as.events.StartEvent;
import com.jalretia.modules.mobile.v2.as.events.SyncInvalidWaitOrHeartbeatEvent;
import com.jalretia.modules.mobile.v2.as.events.SyncLimitEvent;
import com.jalretia.modules.mobile.v2.as.events.SyncRemoteWindowSizeCounterEvent;
import com.jalretia.modules.mobile.v2.as.events.TaskFetchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.data.CalendarEventData;
import com.jalretia.modules.mobile.v2.as.events.data.ContactEventData;
import com.jalretia.modules.mobile.v2.as.events.data.EmailEventData;
import com.jalretia.modules.mobile.v2.as.events.data.NoteEventData;
import com.jalretia.modules.mobile.v2.as.events.data.TaskEventData;
import com.jalretia.modules.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreference;

import java.io.IOException;

public class SyncEncoder extends EncoderAdapter {

  /**
   * Tag codes handed to the AsWriter. A tag opened with writeTagWithContent and no value is closed
   * by a later writeEndTag, and the mType tracking below keeps those opens and closes balanced.
   */
  private final static int TAG_SYNC = 0x05;
  private final static int TAG_LIMIT = 0x25;
  private final static int TAG_STATUS = 0x0E;
  private final static int TAG_COLLECTION = 0x0F;
  private final static int TAG_COLLECTIONS = 0x1C;
  private final static int TAG_CLASS = 0x10;
  private final static int TAG_MORE_AVAILABLE = 0x14;
  private final static int TAG_SYNCKEY = 0x0B;
  private final static int TAG_COLLECTION_ID = 0x12;

  private final static int TAG_COMMANDS = 0x16;
  private final static int TAG_SERVER_ID = 0x0D;

  private final static int TAG_ADD = 0x07;
  private final static int TAG_CHANGE = 0x08;
  private final static int TAG_DELETE = 0x09;
  private final static int TAG_FETCH = 0x0A;

  private final static int TAG_SOFT_DELETE = 0x21;

  private final static int TAG_APPLICATION_DATA = 0x1D;
  private final static int TAG_RESPONSES = 0x06;

  private final static int TAG_CLASS_TYPE = 0x10;
  private final static int TAG_CLIENT_ID = 0x0C;

  /**
   * Written as the Sync status by the folder-hierarchy-changed overload, in place of a SyncStatus
   * code.
   */
  private final static int STATUS_FOLDER_HIERARCHY_REQUIRED = 12;

  /**
   * Names the innermost open container. Sync means only the Sync tag is open. Collections means
   * Sync, Collections and one Collection are open. Commands and Response add a Commands or
   * Responses tag inside that Collection, which is why EndEvent closes 1, 3 or 4 tags.
   */
  private enum SynchronizeElementType {Collections, Commands, Response, Sync}

  private enum ClassType {Tasks, Email, Calendar, Contacts, SMS, Notes}

  private final CalendarApplicationDataEncoder mCalendarApplicationDataEncoder;
  private final TaskApplicationDataEncoder mTaskApplicationDataEncoder;
  private final NoteApplicationDataEncoder mNoteApplicationDataEncoder;
  private final ContactApplicationDataEncoder mContactApplicationDataEncoder;

  private EmailApplicationDataEncoder mEmailApplicationDataEncoder;
  /**
   * Body preference from the most recent CollectionOptionsEvent, null until one is encoded. It
   * goes to the calendar, task, email and contact encoders but not the note encoder, and it stays
   * in effect for later collections until another options event replaces it.
   */
  private BodyPreference mBodyPreference;

  /**
   * Current nesting state. Example: Start, CollectionSync, AddNewEmail, AddResponse, End opens
   * Sync, Collections and Collection, then opens Commands. It closes Commands to open Responses,
   * and End closes Responses, Collection, Collections and Sync.
   */
  private SynchronizeElementType mType;

  public SyncEncoder(
    CalendarApplicationDataEncoder calendarApplicationDataEncoder,
    TaskApplicationDataEncoder taskApplicationDataEncoder,
    EmailApplicationDataEncoder emailApplicationDataEncoder,
    NoteApplicationDataEncoder noteApplicationDataEncoder,
    ContactApplicationDataEncoder contactApplicationDataEncoder
  ) {
    this.mCalendarApplicationDataEncoder = calendarApplicationDataEncoder;
    this.mTaskApplicationDataEncoder = taskApplicationDataEncoder;
    this.mEmailApplicationDataEncoder = emailApplicationDataEncoder;
    this.mNoteApplicationDataEncoder = noteApplicationDataEncoder;
    this.mContactApplicationDataEncoder = contactApplicationDataEncoder;
    // Encoders receive a null preference until a CollectionOptionsEvent has been encoded.
    this.mBodyPreference = null;
  }

  @Override
  public String toString() {
    // Nests each encoder's own description by replacing every newline with a newline plus two
    // spaces, so multi-line descriptions stay indented one level. The order is calendar, task,
    // note, contact, email, which differs from the constructor's parameter order.
    return this.getClass().getSimpleName()+" {\n  "+
      this.mCalendarApplicationDataEncoder.toString().replaceAll("\n", "\n  ")+"\n  "+
      this.mTaskApplicationDataEncoder.toString().replaceAll("\n", "\n  ")+"\n  "+
      this.mNoteApplicationDataEncoder.toString().replaceAll("\n", "\n  ")+"\n  "+
      this.mContactApplicationDataEncoder.toString().replaceAll("\n", "\n  ")+"\n  "+
      this.mEmailApplicationDataEncoder.toString().replaceAll("\n", "\n  ")+"\n"+
      "}";
  }

  @Override
  public void encode(AsWriter writer, CollectionOptionsEvent collectionOptionsEvent) {
    // Writes nothing; it only remembers the preference for the item encodes that follow, so it
    // must come before the items it should affect.
    this.mBodyPreference = collectionOptionsEvent.getBodyPreference();
  }

  @Override
  public void encode(AsWriter writer, StartEvent startEvent) throws IOException {
    // The Sync tag opened here stays open until EndEvent closes it; from here on the state is
    // Sync.
    writer.writeHeader();
    writer.writeTagWithContent(TAG_SYNC);
    this.mType = SynchronizeElementType.Sync;
  }

  @Override
  public void encode(AsWriter writer, GlobalSyncStatusEvent event) throws IOException {
    // mType is neither read nor changed, so the status lands inside whatever tag is currently
    // innermost.
    writer.writeTagWithContent(TAG_STATUS, event.getStatus().getCode());
  }

  /**
   * Writes nothing and leaves mType untouched.
   */
  @Override
  public void encode(AsWriter writer, ItemOperationMailFetchResponse ignored) throws IOException {
  }

  @Override
  public void encode(AsWriter writer, SyncLimitEvent syncLimitEvent) throws IOException {
    // Like the global status, written at the current position without changing mType.
    writer.writeTagWithContent(TAG_LIMIT, syncLimitEvent.getLimit());
  }

  @Override
  public void encode(AsWriter writer, DeleteEvent event) throws IOException {
    // A Delete element carries only the ServerId, and its end tag closes it right away.
    assertInCommands(writer);
    writer.writeTagWithContent(TAG_DELETE);
    writer.writeTagWithContent(TAG_SERVER_ID, event.getServerId());
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, AddNewCalendarEvent event) throws IOException {
    assertInCommands(writer);
    // Add element: ServerId, then an ApplicationData tag filled by the calendar encoder. The two
    // end tags close ApplicationData first, then Add.
    writer.writeTagWithContent(TAG_ADD);
    writer.writeTagWithContent(TAG_SERVER_ID, event.getServerId());
    writer.writeTagWithContent(TAG_APPLICATION_DATA);
    this.mCalendarApplicationDataEncoder.encode(writer, event.getCalendarEventData(), this.mBodyPreference);
    writer.writeEndTag();
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, AddNewNoteEvent event) throws IOException {
    assertInCommands(writer);
    writer.writeTagWithContent(TAG_ADD);
    writer.writeTagWithContent(TAG_SERVER_ID, event.getServerId());
    writer.writeTagWithContent(TAG_APPLICATION_DATA);
    // The note encoder takes no body preference, unlike the other item encoders.
    this.mNoteApplicationDataEncoder.encode(writer, event.getNoteEventData());
    writer.writeEndTag();
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, AddNewTaskEvent event) throws IOException {
    assertInCommands(writer);
    writer.writeTagWithContent(TAG_ADD);
    writer.writeTagWithContent(TAG_SERVER_ID, event.getServerId());
    writer.writeTagWithContent(TAG_APPLICATION_DATA);
    // Same Add shape as calendar, with task data and the current body preference.
    this.mTaskApplicationDataEncoder.encode(writer, event.getTaskEventData(), this.mBodyPreference);
    writer.writeEndTag();
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, AddNewEmailEvent event) throws IOException {
    assertInCommands(writer);
    writer.writeTagWithContent(TAG_ADD);
    writer.writeTagWithContent(TAG_SERVER_ID, event.getServerId());
    writer.writeTagWithContent(TAG_APPLICATION_DATA);
    // Email items use the full encode here, whereas email changes go through
    // encodeChangesIncludeCategories.
    this.mEmailApplicationDataEncoder.encode(writer, event.getEmailEventData(), this.mBodyPreference);
    writer.writeEndTag();
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, AddNewContactEvent event) throws IOException {
    assertInCommands(writer);
    writer.writeTagWithContent(TAG_ADD);
    writer.writeTagWithContent(TAG_SERVER_ID, event.getServerId());
    writer.writeTagWithContent(TAG_APPLICATION_DATA);
    this.mContactApplicationDataEncoder.encode(writer, event.getContactEventData(), this.mBodyPreference);
    writer.writeEndTag();
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, ChangeCalendarEvent event) throws IOException {
    assertInCommands(writer);
    // Change elements mirror the Add layout: ServerId, then ApplicationData, then two end tags.
    writer.writeTagWithContent(TAG_CHANGE);
    writer.writeTagWithContent(TAG_SERVER_ID, event.getServerId());
    writer.writeTagWithContent(TAG_APPLICATION_DATA);
    this.mCalendarApplicationDataEncoder.encode(writer, event.getCalendarEventData(), this.mBodyPreference);
    writer.writeEndTag();
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, ChangeTaskEvent event) throws IOException {
    assertInCommands(writer);
    writer.writeTagWithContent(TAG_CHANGE);
    writer.writeTagWithContent(TAG_SERVER_ID, event.getServerId());
    writer.writeTagWithContent(TAG_APPLICATION_DATA);
    this.mTaskApplicationDataEncoder.encode(writer, event.getTaskEventData(), this.mBodyPreference);
    writer.writeEndTag();
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, ChangeEmailEvent event) throws IOException {
    assertInCommands(writer);
    writer.writeTagWithContent(TAG_CHANGE);
    writer.writeTagWithContent(TAG_SERVER_ID, event.getServerId());
    writer.writeTagWithContent(TAG_APPLICATION_DATA);
    // Full item data is written only for drafts, and optValue(false) treats an absent draft flag
    // as not a draft. The change fields including categories are written in every case, so a draft
    // gets both sets.
    if (event.getEmailEventData().isDraft().optValue(false)) {
      this.mEmailApplicationDataEncoder.encode(writer, event.getEmailEventData(), this.mBodyPreference);
    }
    this.mEmailApplicationDataEncoder.encodeChangesIncludeCategories(writer, event.getEmailEventData(), this.mBodyPreference);
    writer.writeEndTag();
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, ChangeContactEvent event) throws IOException {
    assertInCommands(writer);
    writer.writeTagWithContent(TAG_CHANGE);
    writer.writeTagWithContent(TAG_SERVER_ID, event.getServerId());
    writer.writeTagWithContent(TAG_APPLICATION_DATA);
    // Contact changes write the same full data as contact adds.
    this.mContactApplicationDataEncoder.encode(writer, event.getContactEventData(), this.mBodyPreference);
    writer.writeEndTag();
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, ChangeNoteEvent event) throws IOException {
    assertInCommands(writer);
    writer.writeTagWithContent(TAG_CHANGE);
    writer.writeTagWithContent(TAG_SERVER_ID, event.getServerId());
    writer.writeTagWithContent(TAG_APPLICATION_DATA);
    this.mNoteApplicationDataEncoder.encode(writer, event.getNoteEventData());
    writer.writeEndTag();
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, SoftDeleteEvent event) throws IOException {
    assertInCommands(writer);
    // Same shape as Delete: only the ServerId inside its own element.
    writer.writeTagWithContent(TAG_SOFT_DELETE);
    writer.writeTagWithContent(TAG_SERVER_ID, event.getServerId());
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, ChangeResponseEvent event) throws IOException {
    // Switch to Responses. If Commands is open it is closed first; from Sync or Collections
    // nothing is closed and Responses opens directly. Later response events find the state already
    // Response and write into the same Responses tag.
    if (!this.mType.equals(SynchronizeElementType.Response)) {
      if (this.mType.equals(SynchronizeElementType.Commands)) {
        writer.writeEndTag();
      }

      this.mType = SynchronizeElementType.Response;
      writer.writeTagWithContent(TAG_RESPONSES);
    }

    writer.writeTagWithContent(TAG_CHANGE);
    writer.writeTagWithContent(TAG_SERVER_ID, event.getServerId());

    writer.writeTagWithContent(TAG_STATUS, event.getStatus().getCode());

    // The class type is written only when an item type is present, using its toString form.
    if (event.getItemType().hasValue()) {
      writer.writeTagWithContent(TAG_CLASS_TYPE, event.getItemType().getValue().toString());
    }

    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, AddResponseEvent event) throws IOException {
    if (!this.mType.equals(SynchronizeElementType.Response)) {
      if (this.mType.equals(SynchronizeElementType.Commands)) {
        writer.writeEndTag();
      }

      this.mType = SynchronizeElementType.Response;
      writer.writeTagWithContent(TAG_RESPONSES);
    }

    writer.writeTagWithContent(TAG_ADD);

    // Client id and server id are each optional, while the status is always written.
    if (event.getClientId().hasValue()) {
      writer.writeTagWithContent(TAG_CLIENT_ID, event.getClientId().getValue());
    }

    if (event.getServerId().hasValue()) {
      writer.writeTagWithContent(TAG_SERVER_ID, event.getServerId().getValue());
    }

    writer.writeTagWithContent(TAG_STATUS, event.getStatus().getCode());

    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, DeleteResponseEvent event) throws IOException {
    if (!this.mType.equals(SynchronizeElementType.Response)) {
      if (this.mType.equals(SynchronizeElementType.Commands)) {
        writer.writeEndTag();
      }

      this.mType = SynchronizeElementType.Response;
      writer.writeTagWithContent(TAG_RESPONSES);
    }

    writer.writeTagWithContent(TAG_DELETE);

    // The server id is optional; the status is always written.
    if (event.getServerId().hasValue()) {
      writer.writeTagWithContent(TAG_SERVER_ID, event.getServerId().getValue());
    }

    writer.writeTagWithContent(TAG_STATUS, event.getStatus().getCode());

    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, CalendarFetchResponseEvent event) throws IOException {
    if (!this.mType.equals(SynchronizeElementType.Response)) {
      if (this.mType.equals(SynchronizeElementType.Commands)) {
        writer.writeEndTag();
      }

      this.mType = SynchronizeElementType.Response;
      writer.writeTagWithContent(TAG_RESPONSES);
    }

    writer.writeTagWithContent(TAG_FETCH);
    writer.writeTagWithContent(TAG_SERVER_ID, event.getServerId());
    writer.writeTagWithContent(TAG_STATUS, event.getStatus().getCode());
    // The ApplicationData tag is always opened and closed, so it stays empty when no calendar data
    // is present. Task, contact and note fetches instead omit it entirely.
    writer.writeTagWithContent(TAG_APPLICATION_DATA);
    if (event.getCalendarEventData().hasValue()) {
      this.mCalendarApplicationDataEncoder.encode(writer, event.getCalendarEventData().getValue(),
                                                  this.mBodyPreference
      );
    }
    writer.writeEndTag();
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, TaskFetchResponseEvent event) throws IOException {
    if (!this.mType.equals(SynchronizeElementType.Response)) {
      if (this.mType.equals(SynchronizeElementType.Commands)) {
        writer.writeEndTag();
      }

      this.mType = SynchronizeElementType.Response;
      writer.writeTagWithContent(TAG_RESPONSES);
    }

    writer.writeTagWithContent(TAG_FETCH);
    // Unlike the other fetch responses, the task server id is optional.
    if (event.getServerId().hasValue()) {
      writer.writeTagWithContent(TAG_SERVER_ID, event.getServerId().getValue());
    }

    writer.writeTagWithContent(TAG_STATUS, event.getStatus().getCode());

    // With no task data, ApplicationData is left out rather than written empty.
    if (event.getTaskEventData().hasValue()) {
      writer.writeTagWithContent(TAG_APPLICATION_DATA);

      this.mTaskApplicationDataEncoder.encode(writer, event.getTaskEventData().getValue(), this.mBodyPreference);

      writer.writeEndTag();
    }

    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, MoreAvailableEvent moreAvailableEvent) throws IOException {
    // From Commands or Response, the single end tag closes that container so MoreAvailable lands
    // directly in the Collection. The state becomes Collections, so a following item event reopens
    // Commands or Responses.
    if (!this.mType.equals(SynchronizeElementType.Collections)) {
      this.mType = SynchronizeElementType.Collections;
      writer.writeEndTag();
    }
    // Written with writeTag and not paired with an end tag.
    writer.writeTag(TAG_MORE_AVAILABLE);
  }

  @Override
  public void encode(AsWriter writer, EmailFetchResponseEvent event) throws IOException {

    if (!this.mType.equals(SynchronizeElementType.Response)) {
      if (this.mType.equals(SynchronizeElementType.Commands)) {
        writer.writeEndTag();
      }

      this.mType = SynchronizeElementType.Response;
      writer.writeTagWithContent(TAG_RESPONSES);
    }

    writer.writeTagWithContent(TAG_FETCH);
    writer.writeTagWithContent(TAG_SERVER_ID, event.getServerId());
    writer.writeTagWithContent(TAG_STATUS, event.getStatus().getCode());
    // As with calendar, ApplicationData is always present and is empty when there is no email
    // data.
    writer.writeTagWithContent(TAG_APPLICATION_DATA);
    if (event.getEmailEventData().hasValue()) {
      this.mEmailApplicationDataEncoder.encode(
        writer, event.getEmailEventData().getValue(),
        this.mBodyPreference
      );
    }
    writer.writeEndTag();
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, ContactFetchResponseEvent event) throws IOException {
    if (!this.mType.equals(SynchronizeElementType.Response)) {
      if (this.mType.equals(SynchronizeElementType.Commands)) {
        writer.writeEndTag();
      }

      this.mType = SynchronizeElementType.Response;
      writer.writeTagWithContent(TAG_RESPONSES);
    }

    writer.writeTagWithContent(TAG_FETCH);
    writer.writeTagWithContent(TAG_SERVER_ID, event.getServerId());
    writer.writeTagWithContent(TAG_STATUS, event.getStatus().getCode());
    // The ApplicationData tag is omitted when there is no contact data.
    if (event.getContactEventData().hasValue()) {
      writer.writeTagWithContent(TAG_APPLICATION_DATA);
      this.mContactApplicationDataEncoder.encode(writer, event.getContactEventData().getValue(),
                                                 this.mBodyPreference
      );
      writer.writeEndTag();
    }
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, NoteFetchResponseEvent event) throws IOException {
    if (!this.mType.equals(SynchronizeElementType.Response)) {
      if (this.mType.equals(SynchronizeElementType.Commands)) {
        writer.writeEndTag();
      }

      this.mType = SynchronizeElementType.Response;
      writer.writeTagWithContent(TAG_RESPONSES);
    }

    writer.writeTagWithContent(TAG_FETCH);
    writer.writeTagWithContent(TAG_SERVER_ID, event.getServerId());
    writer.writeTagWithContent(TAG_STATUS, event.getStatus().getCode());
    // The ApplicationData tag is omitted when there is no note data.
    if (event.getNoteEventData().hasValue()) {
      writer.writeTagWithContent(TAG_APPLICATION_DATA);
      this.mNoteApplicationDataEncoder.encode(writer, event.getNoteEventData().getValue());
      writer.writeEndTag();
    }
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, CollectionSyncEvent event) throws IOException {
    // Moves to a fresh Collection. From Sync it opens Collections; from Collections it closes the
    // previous Collection. From Commands or Response it closes that container and then the
    // Collection, for example two end tags before the next Collection opens under the same
    // Collections.
    switch (this.mType) {
      case Sync:
        writer.writeTagWithContent(TAG_COLLECTIONS);
        break;
      case Collections:
        writer.writeEndTag();
        break;
      case Commands:
      case Response:
      default:
        writer.writeEndTag();
        writer.writeEndTag();
    }

    this.mType = SynchronizeElementType.Collections;

    // The Collection stays open, and its sync key, id and status are written before any Commands
    // or Responses that follow.
    writer.writeTagWithContent(TAG_COLLECTION);
    writer.writeTagWithContent(TAG_SYNCKEY, event.getSyncKey());
    writer.writeTagWithContent(TAG_COLLECTION_ID, event.getCollectionId());
    writer.writeTagWithContent(TAG_STATUS, event.getCollectionStatus().getCode());
  }

  @Override
  public void encode(AsWriter writer, InvalidSyncKeyEvent event) throws IOException {
    // Same positioning as CollectionSync, written as if/else. Any state other than Sync or
    // Collections is Commands or Response, so it needs the extra end tag.
    if (this.mType.equals(SynchronizeElementType.Sync)) {
      writer.writeTagWithContent(TAG_COLLECTIONS);
    } else {
      if (!this.mType.equals(SynchronizeElementType.Collections)) {
        writer.writeEndTag();
      }
      writer.writeEndTag();
    }
    this.mType = SynchronizeElementType.Collections;

    writer.writeTagWithContent(TAG_COLLECTION);
    // The sync key is written as 0 alongside the InvalidSyncKey status, whatever key the client
    // sent.
    writer.writeTagWithContent(TAG_SYNCKEY, 0);
    writer.writeTagWithContent(TAG_COLLECTION_ID, event.getCollectionId());
    writer.writeTagWithContent(TAG_STATUS, SyncStatus.InvalidSyncKey.getCode());
  }

  @Override
  public void encode(AsWriter writer, SyncInvalidWaitOrHeartbeatEvent event) throws IOException {
    // Only a status at the current position; mType is unchanged.
    writer.writeTagWithContent(TAG_STATUS, SyncStatus.InvalidWaitOrHeartBeat.getCode());
  }

  @Override
  public void encode(AsWriter writer, SyncRemoteWindowSizeCounterEvent syncRemoteWindowSizeCounterEvent)
  throws IOException {
  }

  /**
   * Makes Commands innermost by closing Responses if it is open, then opening Commands unless it
   * is already open. From Sync or Collections nothing is closed first, and repeated item events
   * reuse the same Commands tag.
   */
  private void assertInCommands(AsWriter writer) throws IOException {
    if (this.mType.equals(SynchronizeElementType.Response)) {
      writer.writeEndTag();
    }
    if (!this.mType.equals(SynchronizeElementType.Commands)) {
      this.mType = SynchronizeElementType.Commands;
      writer.writeTagWithContent(TAG_COMMANDS);
    }
  }

  @Override
  public void encode(AsWriter writer, EndEvent endEvent) throws IOException {
    // Closes tags by depth: 1 for Sync, 3 for Collections (Collection, Collections, Sync), 4 for
    // Commands or Response. mType is not changed here, so only one branch runs.
    if (this.mType.equals(SynchronizeElementType.Sync)){
      writer.writeEndTag();
    }

    if (this.mType.equals(SynchronizeElementType.Collections)) {
      writer.writeEndTag();
      writer.writeEndTag();
      writer.writeEndTag();
    }
    if (this.mType.equals(SynchronizeElementType.Commands)) {
      writer.writeEndTag(); // Commands
      writer.writeEndTag(); // Collection
      writer.writeEndTag(); // Collections
      writer.writeEndTag(); // Sync
    }
    if (this.mType.equals(SynchronizeElementType.Response)) {
      writer.writeEndTag(); // Response
      writer.writeEndTag(); // Collection
      writer.writeEndTag(); // Collections
      writer.writeEndTag(); // Sync
    }
  }

  @Override
  public void encode(AsWriter writer, FolderHierarchyChangedEvent folderHierarchyChangedEvent) throws IOException {
    // A self-contained reply: header, Sync, the folder-hierarchy status, then Sync closed again,
    // all within this one call.
    writer.writeHeader();
    this.mType = SynchronizeElementType.Sync;
    writer.writeTagWithContent(TAG_SYNC);
    writer.writeTagWithContent(TAG_STATUS, STATUS_FOLDER_HIERARCHY_REQUIRED);
    writer.writeEndTag();
  }
}
