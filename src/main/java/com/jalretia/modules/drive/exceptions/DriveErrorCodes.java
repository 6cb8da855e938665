/*
 * Every message is a template. Given detail link=abc, DRIVE_LINK_NOT_FOUND renders as "Drive link
 * not found: link abc". The placeholder names must match the keys the error classes pass to
 * setDetail, or the value is not substituted.
 */
package com.jalretia.modules.drive.exceptions;

import com.jalretia.lib.Error.ErrorCode;

/**
 * The codes of the drive module's own errors. The code string is the constant's name; in a
 * message, {name} stands for the error's detail of that name.
 */
public enum DriveErrorCodes implements ErrorCode {
  DRIVE_ACCOUNT_IN_MAINTENANCE("Drive account in maintenance"),
  DRIVE_BRIEFCASE_ITEM_NOT_DELETED("Drive briefcase item not deleted: item {item}, {details}"),
  DRIVE_CANNOT_CHANGE_OWNER("Drive cannot change owner"),
  DRIVE_DB_ERROR("Drive database error: {details}"),
  DRIVE_DELETE_BRIEFCASE_NO_MIGRATION_REPORT_FOUND("Drive delete briefcase: no migration report found"),
  DRIVE_IMPORT_NO_ENOUGH_SPACE("Drive import: not enough space, missing {size}"),
  DRIVE_IMPORT_NO_SUCH_ITEMS("Drive import: no items to import"),
  DRIVE_IMPORT_SHARE_GRANTEE_TYPE_NOT_SUPPORTED("Drive import: share grantee type not supported: folder {folder}, grantee {grantee}, type {type}"),
  DRIVE_INDEX_ERROR("Drive index error: {details}"),
  DRIVE_IO_ERROR("Drive IO error: {details}"),
  DRIVE_LINK_NOT_FOUND("Drive link not found: link {link}"),
  DRIVE_NAME_ALREADY_EXISTS("Drive name already exists: name {name}"),
  DRIVE_QUOTA_EXCEEDED("Drive quota exceeded: account {account}"),
  DRIVE_SEARCH_ERROR("Drive search error: {details}"),
  DRIVE_SEARCH_INCOMPATIBLE_FIELDS("Drive search incompatible fields: field {field}"),
  DRIVE_SEARCH_NOT_RECOGNIZED_FIELD("Drive search field not recognized: field {field}"),
  DRIVE_STORE_NOT_FOUND("Drive store not found: store {store}"),
  DRIVE_UNSUPPORTED_NAME("Drive unsupported name: name {name}"),
  DRIVE_WRITE_ERROR("Drive write error: {details}"),
  /**
   * These last four codes have no DRIVE_ prefix, and since the code string is the name, clients
   * see them without it.
   */
  NO_SUCH_CHAT_ATTACHMENT_ITEM("No such chat attachment item: conversationId {conversationId}, messageId {messageId}"),
  NO_SUCH_DRIVE_ITEM("No such drive item: item {item}"),
  PREVIEW_GENERATION_ERROR("Preview generation error: nodeId {nodeId}, {details}"),
  PREVIEW_NOT_FOUND("Preview not found: nodeId {nodeId}"),
  PREVIEW_UNSUPPORTED_FORMAT("Preview unsupported format: nodeId {nodeId}, format {format}");

  /**
   * The template text only; details are filled in wherever ZxError renders the message.
   */
  private final String mMessage;

  DriveErrorCodes(String message) {
    mMessage = message;
  }

  @Override
  public String getCodeString() {
    // Since name() is the code, renaming or retyping a constant changes the code callers match on.
    return name();
  }

  @Override
  public String getMessage() {
    return mMessage;
  }
}
