/*
 * Unchecked wrapper that carries any exception as its cause.
 */
package com.jalretia.modules.chat.v3.server.db.sql;

public class RepositoryException extends RuntimeException
{
  public RepositoryException( final Exception e )
  {
    super( e );
  }
}
