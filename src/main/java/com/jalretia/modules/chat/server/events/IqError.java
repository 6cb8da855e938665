/*
 * Lists IQ error conditions, each pairing an XML element tag with a namespace. Every constant
 * except NoValidStreams uses the stanza-errors namespace. A static map from tag to constant backs
 * the hasTag and fromTag lookups.
 */
package com.jalretia.modules.chat.server.events;

import java.util.HashMap;
import java.util.Map;

public enum IqError
{
  ServiceUnavailable( "service-unavailable", "urn:ietf:params:xml:ns:xmpp-stanzas" ),
  ResourceConstraint( "resource-constraint", "urn:ietf:params:xml:ns:xmpp-stanzas" ),
  ItemNotFound( "item-not-found", "urn:ietf:params:xml:ns:xmpp-stanzas" ),
  NotAcceptable( "not-acceptable", "urn:ietf:params:xml:ns:xmpp-stanzas" ),
  BadRequest( "bad-request", "urn:ietf:params:xml:ns:xmpp-stanzas" ),
  NoValidStreams( "no-valid-streams", "http://jabber.org/protocol/si" ),
  UnexpectedRequest( "unexpected-request", "urn:ietf:params:xml:ns:xmpp-stanzas" ),
  Forbidden( "forbidden", "urn:ietf:params:xml:ns:xmpp-stanzas" ),
  ;

  private static final Map<String, IqError> mTagToErrorMap = new HashMap<>();

  /**
   * Runs after every constant has been built, because enum constants initialise before the other
   * static fields. The tags are all distinct, so no entry overwrites another.
   */
  static
  {
    for( IqError error: IqError.values() )
    {
      mTagToErrorMap.put( error.getTag(), error );
    }
  }

  private final String mTag;
  private final String mNamespace;

  public String getTag()
  {
    return mTag;
  }

  public String getNamespace()
  {
    return mNamespace;
  }

  IqError( String tag, String namespace )
  {
    mTag = tag;
    mNamespace = namespace;
  }

  public static boolean hasTag( String errorTag )
  {
    return mTagToErrorMap.containsKey( errorTag );
  }

  /**
   * An unknown or null tag fails the hasTag check and throws a message-less RuntimeException.
   * Callers avoid this by checking hasTag first.
   */
  public static IqError fromTag(String errorTag)
  {
    if( hasTag( errorTag ) )
    {
      return mTagToErrorMap.get( errorTag );
    }
    else
    {
      throw new RuntimeException();
    }
  }
}
