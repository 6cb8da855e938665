package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.openzal.zal.Connection;
import org.openzal.zal.ZimbraConnectionProvider;

/**
 * Runs work on a connection to the mail server's database, closing it afterwards; the outcome,
 * value or failure, comes back as a Try. Committing is left to the work itself.
 */
@Singleton
public class ZimbraDatabaseHelper
{
  private final ZimbraConnectionProvider mConnectionProvider;

  @Inject
  public ZimbraDatabaseHelper(ZimbraConnectionProvider connectionProvider)
  {
    mConnectionProvider = connectionProvider;
  }

  public <T> Try<T> withConnection(ThrowingFunction<Connection, T, ? extends Exception> work)
  {
    return Try.of(() -> {
      Connection connection = mConnectionProvider.getConnection();
      try
      {
        return work.apply(connection);
      }
      finally
      {
        connection.close();
      }
    });
  }
}
