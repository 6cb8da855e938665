/*
 * Loads an SQL script from the classpath and splits it into GenericStatement objects, which
 * callers can iterate. populate must run before iterating, because the list starts out empty.
 * Splitting works line by line on trimmed text, and the statement text does not include the ending
 * semicolon.
 */
package com.jalretia.modules.chat.server.db.sql;

import com.jalretia.lib.Error.SQLScriptError;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * An SQL script read from the classpath and split into statements. Statements end with a semicolon
 * at the end of a line; lines starting with "--" are comments.
 */
public class SqlScriptFromResourceReader implements Iterable<GenericStatement>
{
  private final String                 mResourcePath;
  private final List<GenericStatement> mStatements;

  public SqlScriptFromResourceReader(String resourcePath)
  {
    mResourcePath = resourcePath;
    mStatements = new ArrayList<>();
  }

  /**
   * Throws SQLScriptError when the resource is missing or unreadable.
   */
  public void populate() throws SQLScriptError
  {
    final String script;
    // The path is resolved against the class loader root, not against this class's package.
    try( InputStream inputStream = getClass().getClassLoader().getResourceAsStream(mResourcePath) )
    {
      if( inputStream == null )
      {
        // getResourceAsStream returns null for a missing resource, so that case is turned into the
        // same error as a read failure.
        throw new SQLScriptError();
      }
      script = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
    }
    catch( IOException e )
    {
      throw new SQLScriptError();
    }

    // Clearing first means a second populate replaces the statements instead of adding duplicates.
    mStatements.clear();
    StringBuilder current = new StringBuilder();
    for( String line : script.split("\r?\n") )
    {
      String trimmed = line.trim();
      if( trimmed.isEmpty() || trimmed.startsWith("--") )
      {
        continue;
      }
      // The lines of one statement are joined with newlines, e.g. "CREATE TABLE A (" and "ID
      // INT);" become "CREATE TABLE A (\nID INT)".
      if( current.length() > 0 )
      {
        current.append('\n');
      }
      // Only a semicolon at the end of the trimmed line ends a statement; a semicolon in the
      // middle of a line does not.
      if( trimmed.endsWith(";") )
      {
        current.append(trimmed, 0, trimmed.length() - 1);
        mStatements.add(new GenericStatement(current.toString()));
        current = new StringBuilder();
      }
      else
      {
        current.append(trimmed);
      }
    }
    // Text left after the last semicolon still becomes a final statement.
    if( current.length() > 0 )
    {
      mStatements.add(new GenericStatement(current.toString()));
    }
  }

  @Override
  public Iterator<GenericStatement> iterator()
  {
    return mStatements.iterator();
  }
}
