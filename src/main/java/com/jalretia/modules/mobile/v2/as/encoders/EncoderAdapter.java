/*
 * Supplies a default for each encode overload of Encoder that throws UnsupportedOperationException
 * without ever touching the writer or the event, so a concrete encoder can extend this class and
 * override only the event types it really serialises. Which overload runs is fixed at compile time
 * by the static type of the event argument, not by its runtime class. An override of one overload
 * therefore changes nothing for the others. No fields exist, so calls share no state, and apart
 * from throwing, the only behaviour is toString reporting the runtime class name.
 */
package com.jalretia.modules.mobile.v2.as.encoders;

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
import com.jalretia.modules.mobile.v2.as.events.CloseSearchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.CollectionCreateEvent;
import com.jalretia.modules.mobile.v2.as.events.CollectionDeleteEvent;
import com.jalretia.modules.mobile.v2.as.events.CollectionEstimateEvent;
import com.jalretia.modules.mobile.v2.as.events.CollectionOptionsEvent;
import com.jalretia.modules.mobile.v2.as.events.CollectionSyncEvent;
import com.jalretia.modules.mobile.v2.as.events.CollectionUpdateResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.CollectionsChangesEvent;
import com.jalretia.modules.mobile.v2.as.events.CollectionsSyncedEvent;
import com.jalretia.modules.mobile.v2.as.events.ContactFetchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.DeleteEvent;
import com.jalretia.modules.mobile.v2.as.events.DeleteResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.EmailFetchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.EndEvent;
import com.jalretia.modules.mobile.v2.as.events.FindResponseEndEvent;
import com.jalretia.modules.mobile.v2.as.events.FindResponseStartEvent;
import com.jalretia.modules.mobile.v2.as.events.FolderHierarchyChangedEvent;
import com.jalretia.modules.mobile.v2.as.events.GetAttachmentEvent;
import com.jalretia.modules.mobile.v2.as.events.GlobalSyncStatusEvent;
import com.jalretia.modules.mobile.v2.as.events.InvalidSyncKeyEvent;
import com.jalretia.modules.mobile.v2.as.events.ItemMovedEvent;
import com.jalretia.modules.mobile.v2.as.events.ItemOperationCalendarFetchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.ItemOperationMailAttachmentFetchResponse;
import com.jalretia.modules.mobile.v2.as.events.ItemOperationMailFetchResponse;
import com.jalretia.modules.mobile.v2.as.events.ItemOperationsFetchResponseEvents;
import com.jalretia.modules.mobile.v2.as.events.ItemOperationsResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.MoreAvailableEvent;
import com.jalretia.modules.mobile.v2.as.events.NoteFetchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.PingStartEvent;
import com.jalretia.modules.mobile.v2.as.events.PingStatusEvent;
import com.jalretia.modules.mobile.v2.as.events.ProvisionStatusResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.RequestAccountOnlyRemoteWipeEvent;
import com.jalretia.modules.mobile.v2.as.events.RequestRemoteWipeEvent;
import com.jalretia.modules.mobile.v2.as.events.ResolveRecipientsAvailabilityEvent;
import com.jalretia.modules.mobile.v2.as.events.ResolveRecipientsCertificatesEvent;
import com.jalretia.modules.mobile.v2.as.events.ResolveRecipientsEvent;
import com.jalretia.modules.mobile.v2.as.events.ResolveRecipientsPictureEvent;
import com.jalretia.modules.mobile.v2.as.events.ResolveRecipientsRecipientEvent;
import com.jalretia.modules.mobile.v2.as.events.ResolveRecipientsResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.ResultMeetingResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.RightManagementInformationEvent;
import com.jalretia.modules.mobile.v2.as.events.RightManagementLicenseEvent;
import com.jalretia.modules.mobile.v2.as.events.RightManagementTemplateEvent;
import com.jalretia.modules.mobile.v2.as.events.RightManagementTemplatesEvent;
import com.jalretia.modules.mobile.v2.as.events.SearchCloseStoreEvent;
import com.jalretia.modules.mobile.v2.as.events.SearchGalPropertyEvent;
import com.jalretia.modules.mobile.v2.as.events.SearchPropertiesEvent;
import com.jalretia.modules.mobile.v2.as.events.SearchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.SearchStoreResultEvent;
import com.jalretia.modules.mobile.v2.as.events.SendPoliciesEvent;
import com.jalretia.modules.mobile.v2.as.events.SettingsDeviceInformationEvent;
import com.jalretia.modules.mobile.v2.as.events.SettingsDevicePasswordEvent;
import com.jalretia.modules.mobile.v2.as.events.SettingsGetOofEvent;
import com.jalretia.modules.mobile.v2.as.events.SettingsSetOofEvent;
import com.jalretia.modules.mobile.v2.as.events.SettingsUserInformationEvent;
import com.jalretia.modules.mobile.v2.as.events.SoftDeleteEvent;
import com.jalretia.modules.mobile.v2.as.events.StartEvent;
import com.jalretia.modules.mobile.v2.as.events.StatusMailEvent;
import com.jalretia.modules.mobile.v2.as.events.SyncInvalidWaitOrHeartbeatEvent;
import com.jalretia.modules.mobile.v2.as.events.SyncLimitEvent;
import com.jalretia.modules.mobile.v2.as.events.SyncRemoteWindowSizeCounterEvent;
import com.jalretia.modules.mobile.v2.as.events.TaskFetchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.WipeAccountOnlyRequestEvent;
import com.jalretia.modules.mobile.v2.as.events.WipeAccountOnlyResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.WipeDeviceRequestEvent;
import com.jalretia.modules.mobile.v2.as.events.WipeDeviceResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.WriteSearchPropertiesEvent;
import com.jalretia.modules.mobile.v2.as.events.data.FindResponseEndData;
import com.jalretia.modules.mobile.v2.as.events.data.FindResponseStartData;
import com.jalretia.modules.mobile.v2.as.events.data.FindResultResponseData;
import com.jalretia.modules.mobile.v2.as.events.utils.EmptyFolderContentsResponse;

import java.io.IOException;

/**
 * Not declared abstract, so new EncoderAdapter() compiles and yields an encoder that rejects each
 * encode call; with no fields, concurrent calls on one instance have nothing shared between them.
 */
public class EncoderAdapter implements Encoder {

  /**
   * getClass() is resolved on the runtime object, so an instance of a subclass prints that
   * subclass's simple name, without package or enclosing class, rather than the name
   * EncoderAdapter.
   */
  @Override
  public String toString ( ) {
    return this.getClass( ).getSimpleName( );
  }

  /**
   * Neither writer nor event is dereferenced, so passing null for either still yields
   * UnsupportedOperationException rather than NullPointerException; the exception is unchecked and
   * has no message, so it passes through callers that catch only IOException.
   */
  @Override
  public void encode ( AsWriter writer, StartEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * Because the throw happens before any write, this call leaves the output exactly as it was, but
   * events encoded earlier on the same writer by other overrides stay written; a sequence of
   * events stops at the first overload still left at this default.
   */
  @Override
  public void encode ( AsWriter writer, CollectionsSyncedEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, CollectionUpdateResponseEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, CollectionDeleteEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, CollectionCreateEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, SyncLimitEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * Each AddNew overload is a separate method; overriding the email one, for example, leaves
   * calendar, task and note still throwing.
   */
  @Override
  public void encode ( AsWriter writer, AddNewCalendarEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, AddNewTaskEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, AddNewNoteEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, AddNewEmailEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * The Change overloads are distinct from the AddNew ones, so supporting the addition of an item
   * type says nothing about supporting its change.
   */
  @Override
  public void encode ( AsWriter writer, ChangeCalendarEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, ChangeTaskEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, ChangeNoteEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * ChangeResponseEvent has its own overload next to AddResponseEvent and DeleteResponseEvent
   * further down; each response kind needs its own override.
   */
  @Override
  public void encode ( AsWriter writer, ChangeResponseEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * SoftDeleteEvent and DeleteEvent are separate parameter types here, so overriding one does not
   * route the other to it.
   */
  @Override
  public void encode ( AsWriter writer, SoftDeleteEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * The fetch responses for note, email, task, calendar and contact each get a separate overload;
   * the contact one appears much later in the class, which has no effect since overloads are
   * matched by type, not by position.
   */
  @Override
  public void encode ( AsWriter writer, NoteFetchResponseEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, EmailFetchResponseEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, TaskFetchResponseEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, CalendarFetchResponseEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, DeleteResponseEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, AddResponseEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, ChangeEmailEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * An override here is reached only when the argument's static type is
   * ResultMeetingResponseEvent; a reference held through a broader type selects whichever overload
   * matches that type instead.
   */
  @Override
  public void encode ( AsWriter writer, ResultMeetingResponseEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * The search overloads cover the response, GAL property, store result, properties, close-store
   * and close-response types individually, and WriteSearchPropertiesEvent further down is one more
   * unrelated overload.
   */
  @Override
  public void encode ( AsWriter writer, SearchResponseEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, SearchGalPropertyEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, SearchStoreResultEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, SearchPropertiesEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * The four RightManagement overloads are spread across the class, license here, information and
   * templates below, template after the settings group; order has no meaning for overloading.
   */
  @Override
  public void encode ( AsWriter writer, RightManagementLicenseEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, SearchCloseStoreEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, CloseSearchResponseEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, RightManagementInformationEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, RightManagementTemplatesEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * Each Settings overload, password, device information, user information, set and get, throws
   * independently; a subclass supporting get but not set still fails on the set event.
   */
  @Override
  public void encode ( AsWriter writer, SettingsDevicePasswordEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, SettingsDeviceInformationEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, SettingsUserInformationEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, SettingsSetOofEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, SettingsGetOofEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, RightManagementTemplateEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * ItemOperationsResponseEvent, the plural ItemOperationsFetchResponseEvents and the calendar,
   * mail and attachment fetch types are five different parameter types, so each needs its own
   * override.
   */
  @Override
  public void encode ( AsWriter writer, ItemOperationsResponseEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, ItemOperationsFetchResponseEvents event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, ItemOperationCalendarFetchResponseEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * PingStatusEvent is declared before PingStartEvent, but declaration order fixes nothing about
   * the order in which callers pass events.
   */
  @Override
  public void encode ( AsWriter writer, PingStatusEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, PingStartEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * The parameter name startEvent does not match its type StatusMailEvent; names play no part in
   * overloading or overriding, so a subclass may use any name.
   */
  @Override
  public void encode ( AsWriter writer, StatusMailEvent startEvent ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * EndEvent is matched by type alone, just like StartEvent; nothing here pairs the two or checks
   * that a start preceded an end.
   */
  @Override
  public void encode ( AsWriter writer, EndEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, CollectionsChangesEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, CollectionSyncEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, DeleteEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * This overload alone omits throws IOException, so any subclass override of it may not declare
   * IOException either, and a caller using an EncoderAdapter-typed reference need not catch
   * IOException for this call.
   */
  @Override
  public void encode ( AsWriter writer, CollectionOptionsEvent event ) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, MoreAvailableEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, AddNewContactEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, ContactFetchResponseEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, ChangeContactEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, CollectionEstimateEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, ItemMovedEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * EmptyFolderContentsResponse comes from the utils package rather than events, yet it is
   * dispatched exactly like the event types, purely by its declared parameter type.
   */
  @Override
  public void encode ( AsWriter writer, EmptyFolderContentsResponse event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, ItemOperationMailFetchResponse event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * GetAttachmentEvent and ItemOperationMailAttachmentFetchResponse are separate overloads, so
   * supporting one attachment path does not enable the other.
   */
  @Override
  public void encode ( AsWriter writer, GetAttachmentEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, ItemOperationMailAttachmentFetchResponse event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * InvalidSyncKeyEvent throws here like the rest; with the default, a caller expecting an error
   * response to be written receives an exception and no output instead.
   */
  @Override
  public void encode ( AsWriter writer, InvalidSyncKeyEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, WriteSearchPropertiesEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * SendPoliciesEvent, the two RemoteWipe request types and ProvisionStatusResponseEvent are four
   * independent overloads despite their related names.
   */
  @Override
  public void encode ( AsWriter writer, SendPoliciesEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, RequestRemoteWipeEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, RequestAccountOnlyRemoteWipeEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, ProvisionStatusResponseEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * GlobalSyncStatusEvent and SyncInvalidWaitOrHeartbeatEvent are distinct types; overriding the
   * global status does not cover the invalid wait case.
   */
  @Override
  public void encode ( AsWriter writer, GlobalSyncStatusEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, SyncInvalidWaitOrHeartbeatEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * The device-wipe and account-only wipe types each come as request and response, four overloads
   * in all, and they are separate again from the RequestRemoteWipeEvent pair above.
   */
  @Override
  public void encode ( AsWriter writer, WipeDeviceRequestEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, WipeDeviceResponseEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, WipeAccountOnlyRequestEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, WipeAccountOnlyResponseEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * The longer parameter names here, as elsewhere, have no effect on which subclass method
   * overrides this one.
   */
  @Override
  public void encode ( AsWriter writer, FolderHierarchyChangedEvent folderHierarchyChangedEvent ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, SyncRemoteWindowSizeCounterEvent syncRemoteWindowSizeCounterEvent ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * The five ResolveRecipients part overloads, availability, certificates, the event itself,
   * picture and recipient, are separate from ResolveRecipientsResponseEvent at the end of the
   * class.
   */
  @Override
  public void encode ( AsWriter writer, ResolveRecipientsAvailabilityEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, ResolveRecipientsCertificatesEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, ResolveRecipientsEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, ResolveRecipientsPictureEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void encode ( AsWriter writer, ResolveRecipientsRecipientEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * FindResponseStartEvent and FindResponseStartData have separate overloads, so a subclass
   * supporting only the event form still throws when handed the data form, and the reverse.
   */
  @Override
  public void encode ( AsWriter writer, FindResponseStartEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * Accepts a data object rather than an event; a subclass that wants the event overload to reuse
   * this one has to call it itself, as nothing here forwards between them.
   */
  @Override
  public void encode ( AsWriter writer, FindResponseStartData startData ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * FindResultResponseData has no event counterpart among these overloads, so this is the only
   * entry point for a find result.
   */
  @Override
  public void encode ( AsWriter writer, FindResultResponseData eventData ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * The end of a find response again comes as both an event and a data overload, following the
   * same pattern as the start.
   */
  @Override
  public void encode ( AsWriter writer, FindResponseEndEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * Overriding FindResponseEndEvent alone leaves this data form throwing, even though both stand
   * for the end of a find response.
   */
  @Override
  public void encode ( AsWriter writer, FindResponseEndData eventData ) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * The last overload follows the same default; adding a new event type to Encoder needs a
   * matching method here too, or this non-abstract class no longer compiles.
   */
  @Override
  public void encode ( AsWriter writer, ResolveRecipientsResponseEvent event ) throws IOException {
    throw new UnsupportedOperationException();
  }
}
