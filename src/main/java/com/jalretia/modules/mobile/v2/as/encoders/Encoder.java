/*
 * Declares the contract for writing response events through an AsWriter: one encode overload per
 * event or data type, with the writer as the destination and the event as the content to write.
 * Because these are overloads rather than one method over a shared supertype, Java picks which one
 * runs at compile time from the declared type of the argument, so a caller holding an event
 * through a broader type needs a cast or its own dispatch to reach the right one. The interface
 * holds no fields, so anything kept between calls lives in the writer or in the implementing
 * class. Every overload except the CollectionOptionsEvent one declares IOException, so write
 * failures reach the caller as checked exceptions.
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
 * Every method here is abstract with no default body, so an implementing class must supply every
 * overload, including ones for events it never sees; adding a new event type here forces a change
 * in each implementation.
 */
public interface Encoder {

  /**
   * The writer comes first in every overload, which lets a caller send several different events
   * into the same AsWriter one after another to build a single output.
   */
  void encode(final AsWriter writer, final StartEvent event) throws IOException;

  /**
   * Collection-level results (synced, update, delete, create) each have their own overload, so an
   * implementation can shape the output differently for each outcome without inspecting a shared
   * type.
   */
  void encode(final AsWriter writer, final CollectionsSyncedEvent event) throws IOException;

  void encode(final AsWriter writer, final CollectionUpdateResponseEvent event) throws IOException;

  void encode(final AsWriter writer, final CollectionDeleteEvent event) throws IOException;

  void encode(final AsWriter writer, final CollectionCreateEvent event) throws IOException;

  void encode(final AsWriter writer, final SyncLimitEvent event) throws IOException;

  /**
   * Adds and changes are split by item kind (calendar, task, note, email, and further down
   * contact), so each kind's fields can be written by its own method.
   */
  void encode(final AsWriter writer, final AddNewCalendarEvent event) throws IOException;

  void encode(final AsWriter writer, final AddNewTaskEvent event) throws IOException;

  void encode(final AsWriter writer, final AddNewNoteEvent event) throws IOException;

  void encode(final AsWriter writer, final AddNewEmailEvent event) throws IOException;

  void encode(final AsWriter writer, final ChangeCalendarEvent event) throws IOException;

  void encode(final AsWriter writer, final ChangeTaskEvent event) throws IOException;

  void encode(final AsWriter writer, final ChangeNoteEvent event) throws IOException;

  void encode(final AsWriter writer, final ChangeResponseEvent event) throws IOException;

  /**
   * Soft deletes have a separate overload from DeleteEvent further down, so the two kinds of
   * removal are encoded independently.
   */
  void encode(final AsWriter writer, final SoftDeleteEvent event) throws IOException;

  /**
   * Fetch responses are also split by item kind, mirroring the add and change overloads above.
   */
  void encode(final AsWriter writer, final NoteFetchResponseEvent content) throws IOException;

  void encode(final AsWriter writer, final EmailFetchResponseEvent event) throws IOException;

  void encode(final AsWriter writer, final TaskFetchResponseEvent event) throws IOException;

  void encode(final AsWriter writer, final CalendarFetchResponseEvent event) throws IOException;

  void encode(final AsWriter writer, final DeleteResponseEvent event) throws IOException;

  void encode(final AsWriter writer, final AddResponseEvent event) throws IOException;

  void encode(final AsWriter writer, final ChangeEmailEvent changeEmailEvent) throws IOException;

  /**
   * Meeting responses get their own overload apart from the generic add, change and delete
   * responses just above.
   */
  void encode(final AsWriter writer, final ResultMeetingResponseEvent responseContent)
      throws IOException;

  /**
   * Search output is spread over several overloads (response, GAL property, store result,
   * properties, close store, close response), so an implementation can emit each piece separately
   * rather than receiving one combined object.
   */
  void encode(final AsWriter writer, final SearchResponseEvent searchResponseEvent)
      throws IOException;

  void encode(final AsWriter writer, final SearchGalPropertyEvent searchGalPropertyEvent)
      throws IOException;

  void encode(final AsWriter writer, final SearchStoreResultEvent searchStoreResultEvent)
      throws IOException;

  void encode(final AsWriter writer, final SearchPropertiesEvent searchPropertiesEvent)
      throws IOException;

  /**
   * Rights-management data comes as separate license, information, templates and single-template
   * events, each with its own overload.
   */
  void encode(final AsWriter writer,
      final RightManagementLicenseEvent rightManagementLicenseEvent)
      throws IOException;

  void encode(final AsWriter writer, final SearchCloseStoreEvent searchCloseStoreEvent)
      throws IOException;

  void encode(final AsWriter writer,
      final CloseSearchResponseEvent closeSearchResponseEvent)
      throws IOException;

  void encode(final AsWriter writer,
      final RightManagementInformationEvent rightManagementInformationEvent)
      throws IOException;

  void encode(final AsWriter writer,
      final RightManagementTemplatesEvent rightManagementTemplatesEvent)
      throws IOException;

  /**
   * Settings replies are split into device password, device information, user information and set
   * or get out-of-office, one overload for each.
   */
  void encode(final AsWriter writer,
      final SettingsDevicePasswordEvent settingsDevicePasswordEvent)
      throws IOException;

  void encode(final AsWriter writer,
      final SettingsDeviceInformationEvent settingsDeviceInformationEvent)
      throws IOException;

  void encode(final AsWriter writer,
      final SettingsUserInformationEvent settingsUserInformationEvent)
      throws IOException;

  void encode(final AsWriter writer, final SettingsSetOofEvent settingsSetOofEvent)
      throws IOException;

  void encode(final AsWriter writer, final SettingsGetOofEvent settingsGetOofEvent)
      throws IOException;

  void encode(final AsWriter writer,
      final RightManagementTemplateEvent rightManagementTemplateEvent)
      throws IOException;

  /**
   * Item-operation output has a response event plus fetch variants for generic, calendar, mail and
   * mail-attachment content; the mail and attachment forms are declared further down.
   */
  void encode(final AsWriter writer,
      final ItemOperationsResponseEvent itemOperationsResponseEvent)
      throws IOException;

  void encode(final AsWriter writer,
      final ItemOperationsFetchResponseEvents itemOperationsFetchResponseEvents)
      throws IOException;

  void encode(final AsWriter writer,
      final ItemOperationCalendarFetchResponseEvent itemOperationCalendarFetchResponseEvent)
      throws IOException;

  /**
   * Ping has separate start and status overloads, so an implementation can write the opening of a
   * ping reply and its status through different calls.
   */
  void encode(final AsWriter writer, final PingStatusEvent pingStatusEvent)
      throws IOException;

  void encode(final AsWriter writer, final PingStartEvent pingStartEvent)
      throws IOException;

  void encode(final AsWriter writer, final StatusMailEvent statusMailEvent)
      throws IOException;

  /**
   * EndEvent has its own overload alongside StartEvent, so the closing of the output can be
   * written as its own call.
   */
  void encode(final AsWriter writer, final EndEvent endEvent) throws IOException;

  /**
   * Collection changes, collection sync and item deletes each get a dedicated overload.
   */
  void encode(final AsWriter writer, final CollectionsChangesEvent collectionsChangesEvent)
      throws IOException;

  void encode(final AsWriter writer, final CollectionSyncEvent collectionSyncEvent)
      throws IOException;

  void encode(final AsWriter writer, final DeleteEvent deleteEvent) throws IOException;

  /**
   * Unlike the overloads around it, this one declares no checked exception, so an implementation
   * that writes to the writer here must catch any IOException itself or wrap it in an unchecked
   * exception; callers need no try block or throws clause for this call.
   */
  void encode(final AsWriter writer, final CollectionOptionsEvent event);

  /**
   * MoreAvailableEvent has its own overload, so the more-available signal is written by a separate
   * call rather than as part of another event.
   */
  void encode(final AsWriter writer, final MoreAvailableEvent event) throws IOException;

  void encode(AsWriter writer, AddNewContactEvent event) throws IOException;

  void encode(AsWriter writer, ContactFetchResponseEvent event) throws IOException;

  void encode(AsWriter writer, ChangeContactEvent event) throws IOException;

  void encode(AsWriter writer, CollectionEstimateEvent event) throws IOException;

  void encode(AsWriter writer, ItemMovedEvent event) throws IOException;

  /**
   * The overload set is not limited to event classes: this one takes a response type from the
   * events utils package.
   */
  void encode(AsWriter writer, EmptyFolderContentsResponse event) throws IOException;

  void encode(AsWriter writer, ItemOperationMailFetchResponse event) throws IOException;

  void encode(AsWriter writer, GetAttachmentEvent event) throws IOException;

  void encode(AsWriter writer, ItemOperationMailAttachmentFetchResponse event)
      throws IOException;

  /**
   * An invalid sync key gets its own overload, so this condition can be encoded apart from
   * GlobalSyncStatusEvent below.
   */
  void encode(AsWriter writer, InvalidSyncKeyEvent event) throws IOException;

  void encode(AsWriter writer, WriteSearchPropertiesEvent event) throws IOException;

  /**
   * Policy sending and the two remote-wipe requests are separate types, so a full-device wipe and
   * an account-only wipe can be written differently.
   */
  void encode(AsWriter writer, SendPoliciesEvent event) throws IOException;

  void encode(AsWriter writer, RequestRemoteWipeEvent event) throws IOException;

  void encode(AsWriter writer, RequestAccountOnlyRemoteWipeEvent event) throws IOException;

  /**
   * Provision status responses are encoded apart from the policy and wipe request events above.
   */
  void encode(AsWriter writer, ProvisionStatusResponseEvent requestItem) throws IOException;

  void encode(AsWriter writer, GlobalSyncStatusEvent event) throws IOException;

  void encode(AsWriter writer, SyncInvalidWaitOrHeartbeatEvent event) throws IOException;

  /**
   * Wipe requests and wipe responses are separate types for both the device and account-only
   * cases, giving four overloads.
   */
  void encode(AsWriter writer, WipeDeviceRequestEvent event) throws IOException;

  void encode(AsWriter writer, WipeDeviceResponseEvent event) throws IOException;

  void encode(AsWriter writer, WipeAccountOnlyRequestEvent event) throws IOException;

  void encode(AsWriter writer, WipeAccountOnlyResponseEvent event) throws IOException;

  /**
   * Folder hierarchy changes and the remote window-size counter each have their own overload.
   */
  void encode(AsWriter writer, FolderHierarchyChangedEvent event) throws IOException;

  void encode(AsWriter writer, SyncRemoteWindowSizeCounterEvent event) throws IOException;

  /**
   * Resolve-recipients output is split into availability, certificates, the overall event, the
   * response, picture and recipient, each with its own overload.
   */
  void encode(AsWriter writer, ResolveRecipientsAvailabilityEvent event) throws IOException;

  void encode(AsWriter writer, ResolveRecipientsCertificatesEvent event) throws IOException;

  void encode(AsWriter writer, ResolveRecipientsEvent event) throws IOException;

  void encode(AsWriter writer, ResolveRecipientsResponseEvent event) throws IOException;

  void encode(AsWriter writer, ResolveRecipientsPictureEvent event) throws IOException;

  void encode(AsWriter writer, ResolveRecipientsRecipientEvent event) throws IOException;

  /**
   * Find output is accepted both as event types (start, end) and as data types from the
   * events.data package (start, result, end), so a caller can pass either form, and each resolves
   * to its own overload at compile time.
   */
  void encode(AsWriter writer, FindResponseStartEvent event) throws IOException;

  void encode(AsWriter writer, FindResponseStartData event) throws IOException;

  void encode(AsWriter writer, FindResultResponseData event) throws IOException;

  void encode(AsWriter writer, FindResponseEndEvent event) throws IOException;

  void encode(AsWriter writer, FindResponseEndData event) throws IOException;
}
