package com.jalretia.modules.chat.v3.server.session.firebase;

/**
 * The status of an error entry in the push relay's answer. A status this code doesn't know reads
 * as UNKNOWN.
 */
enum FirebaseError
{
  INVALID_ARGUMENT,
  UNAUTHENTICATED,
  PERMISSION_DENIED,
  NOT_FOUND,
  RESOURCE_EXHAUSTED,
  UNAVAILABLE,
  INTERNAL,
  UNKNOWN;

  static FirebaseError fromString(String status)
  {
    for( FirebaseError error : values() )
    {
      if( error.name().equals(status) )
      {
        return error;
      }
    }
    return UNKNOWN;
  }
}
