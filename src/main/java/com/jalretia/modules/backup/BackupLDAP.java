/*
 * Builds a gzip-compressed tar archive of LDAP content. build makes the backup directory and a
 * temporary subdirectory, and dumpLDAPToLDIF fills that subdirectory with LDIF files. build then
 * packs them into the archive and, in a finally block, deletes the temporary files and directory.
 * The dump runs two passes over the master URLs. The first binds with the configured user DN and
 * writes each host's entries and schema; it fails only if no host succeeds. The second binds as
 * cn=config with ldap_root_password and writes the config tree; its problems only set mWarning.
 * mWarning is never reset after construction, so it carries over to later builds on the same
 * instance.
 */
package com.jalretia.modules.backup;

import com.google.inject.Inject;
import com.jalretia.lib.Error.BackupLDAPException;
import com.jalretia.lib.LDAPClientHelper;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.openzal.zal.LocalConfig;
import org.openzal.zal.exceptions.LdapException;
import org.openzal.zal.ldap.LDAPConnection;
import org.openzal.zal.ldap.LDAPException;
import org.openzal.zal.ldap.LDAPURL;
import org.openzal.zal.ldap.LDIFWriter;
import org.openzal.zal.ldap.LdapServerPool;
import org.openzal.zal.ldap.LdapServerType;
import org.openzal.zal.ldap.ResultCode;
import org.openzal.zal.ldap.Schema;
import org.openzal.zal.ldap.SearchScope;
import org.openzal.zal.ldap.ZalSearchResult;
import org.openzal.zal.ldap.ZalSearchResultEntry;
import org.openzal.zal.ldap.ZimbraLdapConfig;
import org.openzal.zal.lib.Clock;

public class BackupLDAP
  implements BackupArchive
{
  private final LDAPClientHelper mLdapClientHelper;
  private final Clock            mClock;
  private final BackupVFSProvider mBackupVFSProvider;
  /**
   * Text returned by getWarning; set when the config pass is skipped or no host could be dumped in
   * it.
   */
  private       String           mWarning;

  public static final String sPREFIX      = "ldap_";
  public static final String sSUFFIX      = ".tar.gz";
  /**
   * Each %s receives "-" plus the host name, so with a host "h1" this becomes "ldap-h1.ldif" under
   * the temporary path.
   */
  private static final String sLDAP_LDIF        = "ldap%s.ldif";
  private static final String sLDAP_SCHEMA_LDIF = "ldap-schema%s.ldif";
  private static final String sLDAP_CONFIG_LDIF = "ldap-config%s.ldif";
  public static final String  sCN_CONFIG  = "cn=config";

  @Inject
  public BackupLDAP(
    final BackupVFSProvider backupVFSProvider,
    final LDAPClientHelper ldapClientHelper,
    final Clock clock
    )
  {
    mLdapClientHelper = ldapClientHelper;
    mClock = clock;
    mBackupVFSProvider = backupVFSProvider;
    mWarning = "";
  }

  @Override
  public AbsolutePath build() throws VfsError, IOException, BackupLDAPException
  {
    final String customizationsFileName = formatFilename( mClock );
    ZELog.backup.info( "Starting backup ldap." );
    final Directory serverDirectory = mBackupVFSProvider.getBackupVFS()
                                                  .getRoot()
                                                  .resolveDirectory( getDirectory() );

    // Recursive, so missing parent directories are created too.
    serverDirectory.createRecursive().syncAndGet(); // creating backup directory

    // Named "ldap" followed by the current clock millis, giving each build its own scratch
    // directory.
    final Directory tmp = serverDirectory.resolveDirectory(
      "ldap" + mClock.now()
    );
    tmp.create().syncAndGet();

    List<String> files = null;
    TarArchiveOutputStream tarArchiveOutputStream = null;
    try
    {
      files = dumpLDAPToLDIF(
        tmp.getPath().toStringWithTrailingSlash()
      );

      // The finally block still cleans up the temporary directory before this exception leaves.
      if( files.isEmpty() )
      {
        throw new IOException("No files stored into backup");
      }

      final File customizations = serverDirectory.resolveFile( customizationsFileName );

      // The chain is VFS stream, then gzip, then tar. Closing the tar stream closes the whole
      // chain.
      final OutputStream outputStream = customizations.openOutputStreamWrapper();
      final GZIPOutputStream gzipOutputStream = new GZIPOutputStream( outputStream );
      tarArchiveOutputStream = new TarArchiveOutputStream( gzipOutputStream );
      final List<java.io.File> skippedFiles = new ArrayList<>();
      for( final String file : files )
      {
        ZEUtils.addFileToTar(
          tarArchiveOutputStream,
          file,
          "",
          skippedFiles,
          true
        );
      }
      // A skipped file makes the archive incomplete. The stream is closed before the partial
      // archive is removed, a failed removal is ignored, and the error names the first skipped
      // file.
      if( skippedFiles.size() > 0 )
      {
        ZEUtils.closeQuietly( tarArchiveOutputStream );
        try
        {
          customizations.remove().syncAndGet();
        }
        catch( final VfsError ignored )
        {
        }
        throw new IOException("Error reading, or empty file "+ skippedFiles.get( 0 ).toString());
      }
      tarArchiveOutputStream.close();
      return customizations.getPath();
    }finally
    {
      // Closing the tar stream also closes the gzip and VFS streams under it. Close errors are
      // swallowed here; a build that succeeds closed it above, where they fail the build.
      ZEUtils.closeQuietly( tarArchiveOutputStream );
      // removing temporary ldif files
      if( files != null )
      {
        for( final String name : files )
        {
          try
          {
            // Entries in files are local absolute paths, so each is made relative to tmp before it
            // is resolved in the VFS.
            File file = tmp.resolveFile( new AbsolutePath( name ).relativeTo( tmp.getPath() ) );
            file.remove().syncAndGet();
          }
          catch( final VfsError ignored )
          {
          }
        }
      }
      try
      {
        // removeIfEmpty leaves the directory in place if any LDIF file could not be deleted.
        tmp.removeIfEmpty().syncAndGet();
      }
      catch( final VfsError ignored )
      {
      }
    }
  }

  @Override
  public String getName()
  {
    return "DoBackupLDAP";
  }

  @Override
  public String getDesc()
  {
    return "Backup LDAP Server";
  }

  @Override
  public String getPrefix()
  {
    return sPREFIX;
  }

  @Override
  public String getSuffix()
  {
    return sSUFFIX;
  }

  @Override
  public String getWarning()
  {
    return mWarning;
  }

  private List<String> dumpLDAPToLDIF( String path ) throws BackupLDAPException
  {
    final List<String> files = new ArrayList<>();
    // Ensures that the file names built by formatName land inside the directory.
    if( !path.endsWith( "/" ) )
    {
      path += "/";
    }

    final ZimbraLdapConfig ldapConfig = new ZimbraLdapConfig( LdapServerType.MASTER );

    final LdapServerPool ldapServerPool;
    try
    {
      ldapServerPool = new LdapServerPool( ldapConfig );
    }
    catch (LdapException e)
    {
      throw new BackupLDAPException( e, ldapConfig.getLdapURL() );
    }

    // An empty pool is reported with the host placeholder "<Empty>", because there is no URL to
    // blame.
    if( ldapServerPool.getUrls().isEmpty() )
    {
      throw new BackupLDAPException(
        new RuntimeException( "No ldap server found" ),
        "<Empty>"
      );
    }

    // The HashSet drops duplicate URLs, and iteration order over it is unspecified.
    final Set<LDAPURL> masters = new HashSet<>( ldapServerPool.getUrls() );

    dumpLDAPToLDIF(
      path,
      masters,
      ldapConfig,
      files
    );

    return files;
  }

  private static String formatName( final String path, final String host, final String type )
  {
    final String name = "-" + host;
    return String.format( path + type, name );
  }

  private static String formatLdapLdifName( final String path, final String host )
  {
    return formatName( path, host, sLDAP_LDIF );
  }

  private static String formatLdapSchemaLdifName( final String path, final String host )
  {
    return formatName( path, host, sLDAP_SCHEMA_LDIF );
  }

  private static String formatLdapConfigLdifName( final String path, final String host )
  {
    return formatName( path, host, sLDAP_CONFIG_LDIF );
  }

  private void dumpLDAPToLDIF(
    String path,
    final Set<LDAPURL> ldapServerPool,
    final ZimbraLdapConfig ldapConfig,
    final List<String> files
  ) throws BackupLDAPException
  {
    LDIFWriter schemaWriter = null;
    LDIFWriter configWriter = null;
    LDIFWriter ldifWriter = null;

    {
      LDAPConnection connection = null;

      // Stays true until some host completes the data pass. Together with lastException, it
      // decides below whether the whole dump fails.
      boolean isFirst = true;
      String hostException = "";
      Exception lastException = null;

      for( final LDAPURL url : ldapServerPool )
      {
        try
        {
          try
          {
            connection = mLdapClientHelper.connect(
              url.getHost(),
              url.getPort(),
              LocalConfig.get( LocalConfig.zimbra_ldap_userdn ),
              LocalConfig.get( LocalConfig.zimbra_ldap_password ),
              ldapConfig.getConnType(),
              ldapConfig.sslAllowUntrustedCerts()
            );
            // The host name in each file name keeps dumps from different hosts from overwriting
            // one another. Every host that succeeds contributes its own files.
            final String ldifFilename = formatLdapLdifName( path, url.getHost() );
            final String schemaLdifFilename = formatLdapSchemaLdifName( path, url.getHost() );

            ldifWriter = new LDIFWriter( ldifFilename );
            write( connection, ldifWriter, "" );
            files.add( ldifFilename );

            final Schema schema = connection.getSchema();
            if( schema != null )
            {
              schemaWriter = new LDIFWriter( schemaLdifFilename );
              schemaWriter.writeEntry( schema.getSchemaEntry() );
              files.add( schemaLdifFilename );
            }

          }
          catch( final Exception e )
          {
            hostException = url.getHost();
            lastException = e;
            ZEUtils.closeQuietly( ldifWriter, schemaWriter );
            // Deletes only this host's files that were not yet recorded. If the data file was
            // written and added but the schema step failed, the data file is kept and the partial
            // schema file is removed.
            for( final String name : new String[] { formatLdapLdifName( path, url.getHost() ), formatLdapSchemaLdifName( path, url.getHost() ) } )
            {
              if( !files.contains( name ) )
              {
                new java.io.File( name ).delete();
              }
            }
            ZELog.backup.err(
              String.format(
                "LDAP dump Exception on host [%s]\n%s",
                hostException,
                ZEUtils.exceptionToString( lastException )
              )
            );
            // continue still runs the finally block, which closes the connection and writers.
            continue;
          }
          // A success clears the error, and isFirst becomes false, so the throw below happens only
          // when every host failed.
          lastException = null;
          isFirst = false;
        }
        finally
        {
          ZEUtils.closeQuietly( connection );
          ZEUtils.closeQuietly( schemaWriter );
          ZEUtils.closeQuietly( ldifWriter );
        }
      }
      if( isFirst && Objects.nonNull( lastException ) )
      {
          throw new BackupLDAPException(lastException, hostException);
      }
    }

    {
      LDAPConnection connection = null;
      boolean isFirst = true;
      final String passwd =  LocalConfig.get( LocalConfig.ldap_root_password );
      // With no root password the config pass is skipped. The build still archives the data and
      // schema files and reports the warning.
      if( passwd.isEmpty() )
      {
        mWarning = "Unable to backup LDAP config schema: missing ldap_root_password in localconfig";
        ZELog.backup.warn(
          mWarning
        );
        return;
      }

      String hostException = "";
      Exception lastException = null;

      for( final LDAPURL url : ldapServerPool )
      {
        try
        {
          try
          {
            connection = mLdapClientHelper.connect(
              url.getHost(),
              url.getPort(),
              sCN_CONFIG,
              passwd,
              ldapConfig.getConnType(),
              ldapConfig.sslAllowUntrustedCerts()
            );
          }
          catch( final LDAPException e )
          {
            // Bad credentials on one host are only a warning and the loop moves on. Other LDAP
            // errors are rethrown to the outer catch, which logs them and also moves on.
            if( e.getResultCode().equals( ResultCode.INVALID_CREDENTIALS ) )
            {
              hostException = url.getHost();
              lastException = e;
              ZELog.backup.warn(
                "Invalid LDAP credentials for " + url.getHost()
              );
              continue;
            }
            throw e;
          }
          final String configLdifFilename = formatLdapConfigLdifName( path, url.getHost() );
          configWriter = new LDIFWriter( configLdifFilename );
          write( connection, configWriter, sCN_CONFIG );
          files.add( configLdifFilename );
          isFirst = false;
        }
        catch( final Exception e )
        {
          hostException = url.getHost();
          lastException=e;
          ZEUtils.closeQuietly( configWriter );
          // Removes a partial config file for this host unless it was already recorded.
          if( !files.contains( formatLdapConfigLdifName( path, url.getHost() ) ) )
          {
            new java.io.File( formatLdapConfigLdifName( path, url.getHost() ) ).delete();
          }
          ZELog.backup.warn(
            String.format(
              "LDAP dump Exception on host [%s]\n%s",
              hostException,
              ZEUtils.exceptionToString( lastException )
            )
          );
        }
        finally
        {
          ZEUtils.closeQuietly( connection );
          ZEUtils.closeQuietly( configWriter );
        }
      }
      // If no host produced a config dump, the last host and message become the warning rather
      // than an exception.
      if( isFirst && Objects.nonNull( lastException ) )
      {
        mWarning = "["+ hostException + "] " + lastException.getMessage();
        return;
      }
    }
  }

  private void write( LDAPConnection connection, final LDIFWriter writer, final String baseDN )
    throws LDAPException, IOException
  {
    // Requests both operational ("+") and user ("*") attributes of every entry under baseDN. The
    // data pass passes an empty base DN; the config pass passes cn=config.
    final ZalSearchResult configResult =
      connection.search(
        baseDN,
        SearchScope.SUB,
        "(objectClass=*)",
        new String[] { "+", "*" }
      );
    for( final ZalSearchResultEntry entry : configResult.getSearchEntries() )
    {
      writer.writeEntry( entry );
    }
  }

  @Override
  public String formatTime( Clock clock )
  {
    // The pattern is day, month and two-digit year, a literal '#', then hour, minute and second,
    // with underscores between fields. It uses the default time zone and a new formatter on each
    // call.
    return new SimpleDateFormat( "dd_MM_yy'#'HH_mm_ss" ).format( new Date( clock.now() ) );
  }
}
