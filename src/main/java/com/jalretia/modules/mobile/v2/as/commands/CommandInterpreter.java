/*
 * Declares one create overload per command class. Each command's create passes this, and the
 * compiler picks the overload from that class's static type. A new command class therefore needs a
 * new overload here, which every implementing interpreter must then provide.
 */
package com.jalretia.modules.mobile.v2.as.commands;

/**
 * Turns each kind of command into a T.
 */
public interface CommandInterpreter<T>
{
  T create(FindCommand command);

  T create(FolderCreateCommand command);

  T create(FolderDeleteCommand command);

  T create(FolderSyncCommand command);

  T create(FolderUpdateCommand command);

  T create(GetItemEstimateCommand command);

  T create(ItemOperationsCommand command);

  T create(MeetingResponseCommand command);

  T create(MoveItemsCommand command);

  T create(PingCommand command);

  T create(ProvisionCommand command);

  T create(SearchCommand command);

  T create(SettingsCommand command);

  T create(SendMailCommand command);

  T create(SmartForwardCommand command);

  T create(SmartReplyCommand command);

  T create(SyncCommand command);

  T create(GetAttachmentCommand command);

  T create(ResolveRecipientsCommand command);
}
