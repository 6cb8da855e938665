package com.jalretia.modules.mobile.v2.engine.actions.remote;

/**
 * The requests a server sends to the server of a shared folder's owner, to serve a device on the
 * folders the owner shares with the device's account.
 */
public enum RemoteActionType
{
  CollectionCreate,
  CollectionUpdate,
  CollectionDelete,
  CollectionEstimate,
  MeetingResponse,
  AbortRemotePing,
  MoveItem,
  Fetch,
  AttachmentFetch,
  GetAttachment,
  SyncCollection,
  SyncEncodeOldKey,
  SyncFetch
}
