package com.jalretia.modules.chat.v3.internalApi;

/**
 * The error codes of the move room protocol.
 */
enum MoveErrorType
{
  MIGRATION_NOT_INITIALIZED,
  UNEXPECTED_MESSAGE,
  DATABASE_ERROR
}
