/*
 * Static helpers shared across the server code: java.time conversion and formatting, tar and gzip
 * archiving and extraction for local files and the VFS, MIME message building and inspection, and
 * Zimbra provisioning lookups that accept a name or an id. Another group converts maps, lists and
 * JSON into Container trees and strips volatile fields from backup metadata states, so consecutive
 * states can be compared and merged. HTTP and network helpers cover plain requests, proxy headers,
 * domain resolution by virtual host and remote addresses. The epoch, Date, Calendar and Clock
 * conversions all end in toZonedDateTime(Calendar, ZoneId), and the name-or-id lookups swallow
 * provisioning exceptions and return null. Apart from one static JSON deserializer, the fields are
 * constants, so calls need no particular order.
 */
package com.jalretia.lib;

import com.jalretia.backport.HttpProxyUtil;
import com.jalretia.lib.Error.BackupTooOldError;
import com.jalretia.lib.Error.ClusterMemberUnreachableError;
import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.InvalidPacketError;
import com.jalretia.lib.Error.NoSuchDomainError;
import com.jalretia.lib.Error.ShuttingDownError;
import com.jalretia.lib.Error.UnableToConnectToServerError;
import com.jalretia.lib.Error.UnableToFindStateInDateError;
import com.jalretia.lib.Error.UnableToReadFileError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.log.ZELogModuleWrapper;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.operations.ZEOperation;
import com.jalretia.lib.provisioning.DomainCOSMaxAccounts;
import com.jalretia.lib.s3.S3BucketConfiguration;
import com.jalretia.lib.s3.S3StoreDescriptor;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.zimbrastore.ZimbraMetadata;
import com.jalretia.modules.config.ConfigEntry;
import com.jalretia.modules.drive.server.BlobCompression;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.utils.DeepCopy;
import com.jalretia.utils.PackageVendor;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.io.TemporaryResources;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.mime.MediaType;
import org.eclipse.jetty.http.HttpHeader;
import org.openzal.zal.Account;
import org.openzal.zal.CacheEntryType;
import org.openzal.zal.CalendarResource;
import org.openzal.zal.Cos;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Domain;
import org.openzal.zal.Group;
import org.openzal.zal.Item;
import org.openzal.zal.LocalConfig;
import org.openzal.zal.MailSession;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.ZimbraDatabase;

final public class ZEUtils
{

   /**
    * Shared UTC zone; the date helpers fall back to it whenever a null zone is passed, and the
    * Calendar-based UTC conversions express their results in it.
    */
   static final public ZoneId    UTC_ZONE_ID                 = ZoneId.of("UTC");
   /**
    * Captured once when the class loads, so a later change of the JVM default time zone is not
    * reflected here.
    */
   static final public ZoneId    SYSTEM_DEFAULT_ZONE_ID      = ZoneId.systemDefault();
   /**
    * Compact basic form: digits only, a literal T between date and time, and an offset whose X
    * letter prints Z for a zero offset; toStringDate with compact=true formats with it and
    * toZonedDateTimeFromCompact parses with it.
    */
   static final public DateTimeFormatter
                                 COMPACT_DATE_PATTERN        = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssX");
   /**
    * Always prints three fraction digits and an offset with a colon, or Z for UTC; getIsoDateUTC
    * and the non-compact toStringDate format with it.
    */
   static final public DateTimeFormatter
                                 ISO_OFFSET_DATE_TIME_WITH_MILLIS
                                                             = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

   /**
    * Month-day text with no year, such as --02-29; when parsing, the year defaults to 1604, which
    * is a leap year, so February 29 still resolves to a valid date.
    */
   static final public DateTimeFormatter
                                 DATE_WITHOUT_YEAR           = new DateTimeFormatterBuilder()
      .appendPattern("--MM-dd")
      .parseDefaulting(ChronoField.YEAR, 1604)
      .toFormatter(Locale.US);
   /**
    * Two-digit hour on the 1 to 12 clock and two-digit minutes; the optional section is never
    * closed, so the seconds and the AM/PM marker belong to it together. Formatting a value at
    * 15:07:09 gives 03:07:09 PM in an English locale, while parsing also accepts a bare 03:07.
    */
   static final public DateTimeFormatter
                                 TWELVE_HOURS_TIME_FORMAT    = new DateTimeFormatterBuilder()
      .appendValue(ChronoField.CLOCK_HOUR_OF_AMPM, 2)
      .appendLiteral(':')
      .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
      .optionalStart()
      .appendLiteral(':')
      .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
      .appendPattern(" a")
      .toFormatter();

   /**
    * Binary units; BYTES_IN_KB is a long, so the chained multiplications run in long arithmetic
    * and BYTES_IN_TB (1024 to the fourth power) does not overflow.
    */
   static final public long BYTES_IN_KB = 1024;
   static final public long BYTES_IN_MB = 1024 * BYTES_IN_KB;
   static final public long BYTES_IN_GB = 1024 * BYTES_IN_MB;
   static final public long BYTES_IN_TB = 1024 * BYTES_IN_GB;

   /**
    * Compare two version in 1.1.1 format
    * -1     if versions is lesser than compare version
    * 0      if versions is equal to compare version
    * 1      if versions is greater than compare version
    *
    * @param version
    * @param compare
    * @return
    */
   @Deprecated
   static public int compareVersions(String version, String compare)
   {
      // Splits both strings on dots and compares the parts numerically, so 1.10 is greater than
      // 1.9. Only the parts both versions have are compared: 1.2 against 1.2.3 returns 0. A
      // non-numeric part makes Integer.parseInt throw NumberFormatException.
      String[] compareSubVersions = compare.split("\\.");
      String[] versionSubVersions = version.split("\\.");

      for(int i = 0; i < Math.min(versionSubVersions.length, compareSubVersions.length); i++)
      {
         int compareSubVersion = Integer.parseInt(compareSubVersions[i]);
         int versionSubVersion = Integer.parseInt(versionSubVersions[i]);

         if(versionSubVersion > compareSubVersion)
         {
            return 1;
         }
         else if(versionSubVersion < compareSubVersion)
         {
            return -1;
         }
      }

      return 0;
   }

   @Nullable
   static public ZonedDateTime toZonedDateTimeUTC(Long timeMsec, ZoneId zoneId)
   {
      // The zone only sets the Calendar's zone; the result goes through the Calendar UTC overload,
      // so it is expressed in UTC for the same instant whatever zoneId is. A null time yields null
      // and a null zone becomes UTC.
      if(Objects.isNull(timeMsec))
      {
         return null;
      }

      if(Objects.isNull(zoneId))
      {
         zoneId = UTC_ZONE_ID;
      }
      Calendar c = Calendar.getInstance(TimeZone.getTimeZone(zoneId));
      c.setTimeInMillis(timeMsec);

      return toZonedDateTimeUTC(c);
   }

   @Nullable
   static public ZonedDateTime toZonedDateTimeUTC(Clock clock)
   {
      // Delegates to the zone overload with UTC; a null clock yields null.
      return toZonedDateTime(clock, UTC_ZONE_ID);
   }

   @Nullable
   static public ZonedDateTime toZonedDateTime(Clock clock, ZoneId zoneId)
   {
      if(Objects.isNull(clock))
      {
         return null;
      }
      // The only shown overload taking a ZoneId second is the Calendar one, so the clock's current
      // time goes through it, which also turns a null zone into UTC.
      return toZonedDateTime(clock.getCurrentTime(), zoneId);
   }

   @Nullable
   static public ZonedDateTime toZonedDateTimeUTC(Calendar calendar)
   {
      return toZonedDateTime(calendar, UTC_ZONE_ID);
   }

   @Nullable
   static public ZonedDateTime toZonedDateTimeUTC(Date date, ZoneId zoneId)
   {
      if(Objects.isNull(date))
      {
         return null;
      }
      // Converts through epoch milliseconds, so like the Long overload the result is in UTC
      // regardless of zoneId.
      return toZonedDateTimeUTC(date.getTime(), zoneId);
   }

   @Nullable
   static public ZonedDateTime toZonedDateTime(Calendar calendar, ZoneId zoneId)
   {
      if(Objects.isNull(calendar))
      {
         return null;
      }
      if(Objects.isNull(zoneId))
      {
         zoneId = UTC_ZONE_ID;
      }
      // Only the calendar's instant is kept; its own time zone is discarded and replaced by
      // zoneId.
      return calendar.toInstant().atZone(zoneId);
   }

   static public String getIsoDateUTC(ZonedDateTime zonedDateTime)
   {
      // The value is formatted in whatever zone it carries; toStringDate moves it into the wanted
      // zone before calling this. Null gives the empty string.
      if(Objects.isNull(zonedDateTime))
      {
         return "";
      }
      return ISO_OFFSET_DATE_TIME_WITH_MILLIS.format(zonedDateTime);
   }

   static public String getIsoLocalDate(ZonedDateTime zonedDateTime)
   {
      // Formats as yyyy-MM-dd in the value's own zone; the formatter call is wrapped in Try so
      // that a failed format falls back to the empty string.
      return Try.of(() -> DateTimeFormatter.ISO_LOCAL_DATE.format(zonedDateTime)).orElse("");
   }

   static public String getTwelveHourClockTime(ZonedDateTime zonedDateTime)
   {
      // Same fallback pattern as getIsoLocalDate, using the twelve-hour formatter; the AM/PM text
      // depends on the default locale.
      return Try.of(() -> TWELVE_HOURS_TIME_FORMAT.format(zonedDateTime)).orElse("");
   }

   /**
    * Write header on ZELinkStream and close the input stream
    *
    * @param zeLinkStream zestream
    * @param header       header to write
    * @param is           stream to write
    * @throws InvalidPacketError exception if stream is invalid
    */
   static public void writeHeaderToZELinkStreamAndClose(ZELinkStream zeLinkStream, JSONObject header, InputStream is)
   throws InvalidPacketError
   {
      // The header is written before any body, and a body only when a stream is given; the finally
      // block closes the stream even if writing throws, and close errors are discarded by
      // closeQuietly.
      try
      {
         zeLinkStream.writeHeader(header);
         if (is != null)
         {
            zeLinkStream.writeStream(0, is);
         }
      }
      finally
      {
         if(is != null)
         {
            closeQuietly(is);
         }
      }
   }

   /**
    * Format local date with the given formatter
    *
    * @param date date to format
    * @return formatted date
    */
   static public String localDateToString(LocalDate date, DateTimeFormatter formatter) {
      // The formatter must be non-null here; unlike toLocalDate there is no default.
      return formatter.format(date);
   }

   /**
    * Parse date from string to LocalDate
    *
    * @param date date to parse
    */
   @Nullable
   static public LocalDate toLocalDate(String date, final DateTimeFormatter formatter) {
      // Null or whitespace-only input gives null instead of a parse error. A null formatter falls
      // back to ISO_DATE; text that does not match throws DateTimeParseException.
      if(Objects.isNull(date) || date.trim().isEmpty()) {
         return null;
      }

      return LocalDate.from((Objects.isNull(formatter) ? DateTimeFormatter.ISO_DATE : formatter).parse(date));
   }

   /**
    * Parse date from string to ZonedDateTime
    *
    * @param date date to parse
    */
   @Nullable
   static public ZonedDateTime toZonedDateTime(String date, final DateTimeFormatter formatter) throws DateTimeException
   {
      if(Objects.isNull(date) || date.trim().isEmpty())
      {
         return null;
      }

      // The default ISO_OFFSET_DATE_TIME requires an offset in the text; ZonedDateTime.from throws
      // DateTimeException when the parsed fields carry no zone or offset.
      return ZonedDateTime.from((Objects.isNull(formatter) ? DateTimeFormatter.ISO_OFFSET_DATE_TIME : formatter).parse(date));
   }

   /**
    * Parse date from string to ZonedDateTime
    *
    * @param date date to parse
    */
   @Nullable
   static public ZonedDateTime toZonedDateTimeFromCompact(String date) throws DateTimeException
   {
      // The trailing X in the compact pattern means the text must end with an offset such as Z or
      // +01.
      return toZonedDateTime(date, COMPACT_DATE_PATTERN);
   }

   /**
    * Parse date from string to ZonedDateTime
    *
    * @param date date to parse
    */
   @Nullable
   static public ZonedDateTime toZonedDateTimeFromISO(String date) throws DateTimeException
   {
      return toZonedDateTime(date, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
   }

   /**
    * Convert ZonedDateTime to epoch milliseconds
    *
    * @param date date to parse
    */
   static public long toEpochMillis(ZonedDateTime date)
   {
      // Null maps to 0, which callers cannot tell apart from the epoch itself.
      if(Objects.isNull(date))
      {
         return 0;
      }

      return date.toInstant().toEpochMilli();
   }

   /**
    * Format date to compact or ISO date using the UTC zone
    *
    * @param date date to format
    * @return formatted date
    */
   static public String toStringDate(ZonedDateTime date, boolean compact)
   {
      // UTC overload: the instant is re-expressed in UTC before formatting.
      return toStringDate(date, compact, UTC_ZONE_ID);
   }

   static public String toStringDate(LocalDate date, DateTimeFormatter formatter) {
      // Uses midnight at the start of the date in UTC, so a formatter with time or offset fields
      // prints 00:00 and Z for them.
      return formatter.format(date.atStartOfDay().atZone(UTC_ZONE_ID));
   }

   /**
    * Format date to compact or ISO date in the given zone
    *
    * @param date date to format
    * @return formatted date
    */
   static public String toStringDate(ZonedDateTime date, boolean compact, ZoneId zoneId)
   {
      // A null date gives the empty string and a null zone becomes UTC. Both branches first move
      // the instant into zoneId, so the printed fields and offset belong to that zone, not to the
      // zone the value arrived in.
      if(Objects.isNull(date))
      {
         return "";
      }

      if(Objects.isNull(zoneId))
      {
         zoneId = UTC_ZONE_ID;
      }

      if(compact)
      {
         return COMPACT_DATE_PATTERN.format(date.toInstant().atZone(zoneId));
      }
      return getIsoDateUTC(date.toInstant().atZone(zoneId));
   }

   /**
    * Keys are file or directory paths and values are the name prefix each gets inside the archive;
    * unreadable paths go into fails rather than aborting. Streams are layered file, buffer, gzip,
    * tar, and the finally block calls finish on the tar stream first so its end-of-archive records
    * are written before the layers are closed from the outermost inwards.
    */
   static public void gzipDirectories(Map<String, String> pathsAndPrefixes, String outputFileame, List<File> fails)
   throws IOException
   {
      FileOutputStream fos = null;
      BufferedOutputStream bos = null;
      GzipCompressorOutputStream gcos = null;
      TarArchiveOutputStream taos = null;

      try {
         fos = new FileOutputStream(new File(outputFileame));
         bos = new BufferedOutputStream(fos);
         gcos = new GzipCompressorOutputStream(bos);
         taos = new TarArchiveOutputStream(gcos);

         for(String path : pathsAndPrefixes.keySet()) {
            addFileToTar(taos, path, pathsAndPrefixes.get(path), fails);
         }
      }
      finally
      {
         if (taos != null) {
            taos.finish();
            taos.close();
         }
         if (gcos != null) {
            gcos.close();
         }
         if (bos != null) {
            bos.close();
         }
         if (fos != null) {
            fos.close();
         }
      }
   }

   static public void addFileToTar(TarArchiveOutputStream tOut, String path, String base, List<File> fails) throws IOException
   {
      addFileToTar(tOut, path, base, fails, false);
   }

   static public void addFileToTar(TarArchiveOutputStream tOut, String path, String base, List<File> fails, boolean skipEmptyFiles) throws IOException
   {
      // The entry name is base plus the file's own name: path /data/app with base logs/ gives
      // entry logs/app, and its children become logs/app/x.log. Unreadable files, and empty ones
      // when skipEmptyFiles is set, are added to fails when it is given and produce no entry.
      File f = new File(path);

      if(!f.canRead() || (skipEmptyFiles && f.length() == 0)) {
         if(fails != null) fails.add(f);
         return;
      }

      String entryName = base + f.getName();
      TarArchiveEntry tarEntry = new TarArchiveEntry( f, entryName );
      // GNU long-name mode lets entry names longer than the classic 100-character tar limit be
      // stored instead of failing.
      tOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
      tOut.putArchiveEntry( tarEntry );

      // A regular file's bytes are copied into the open entry, and the entry is closed even if
      // copying fails.
      if( f.isFile() ) {
         try ( FileInputStream in = new FileInputStream( f ) ) {
            IOUtils.copy( in, tOut );
         }
         finally {
            tOut.closeArchiveEntry();
         }
      } else {
         // A directory's entry is closed at once because tar entries cannot nest; its children are
         // then added as separate entries under its name.
         tOut.closeArchiveEntry();
         File[] children = f.listFiles();
         if( children != null ) {
            for( File child : children ) {
               // Children use the four-argument overload, so skipEmptyFiles only applies to the
               // path passed in at the top.
               addFileToTar( tOut, child.getAbsolutePath(), entryName + "/", fails );
            }
         }
      }
   }

   static private String stripPath(AbsolutePath parent, AbsolutePath path) {
      // Drops as many leading characters as the parent path has, so path must start with parent.
      // Parent /a/b and path /a/b/c.txt give /c.txt, keeping the leading slash.
      int parentPathLength = parent.toString().length();
      return path.toString().substring(parentPathLength);
   }

   /**
    * Archive a VFS directory to a TarArchiveOutputStream
    * @param directory  the directory to archive to the TarArchiveOutputStream
    * @param tOut       the TarArchiveOutputStream to write to
    * @param errors     a list of IOException errors
    * @throws IOException  if a file error occurs.
    * @throws VfsError     for a VFS system error.
    */
   static public void addDirectoryToTar(Directory directory, TarArchiveOutputStream tOut, List<IOException> errors)
      throws IOException, VfsError
   {
      // Uses the directory's own path as base, so entry names are relative to it; nothing is
      // excluded and per-file errors go into the caller's list.
      addDirectoryToTar(directory.getPath(), directory, tOut, Collections.emptySet(), errors);
   }

   /**
    * Archive a VFS directory to a TarArchiveOutputStream
    * @param directory  the directory to archive to the TarArchiveOutputStream
    * @param tOut       the TarArchiveOutputStream to write to
    * @throws IOException  if a file error occurs.
    * @throws VfsError     for a VFS system error.
    */
   static public FileOpStatPair addDirectoryToTar(Directory directory, TarArchiveOutputStream tOut)
      throws IOException, VfsError
   {
      // Collects errors into a list the caller never sees, so unreadable files and directories are
      // skipped silently; the returned pair still counts what was written.
      return addDirectoryToTar(directory.getPath(), directory, tOut, Collections.emptySet(), new ArrayList<>());
   }

   /**
    * Add a VFS directory to a TarArchiveOutputStream.
    * @param directory       the directory to add to the file.
    * @param tOut            the TarArchiveOutputStream to write to.
    * @param excludedFolders a set of names to exclude from the archiving.
    * @param errors          a list of IOException errors.
    * @throws IOException    for a file error.
    * @throws VfsError       for a VFS error.
    */
   static public FileOpStatPair addDirectoryToTar(Directory directory, TarArchiveOutputStream tOut, Collection<String> excludedFolders, List<IOException> errors)
   throws IOException, VfsError
   {
      // The directory itself is the base; excludedFolders holds directory names, not paths.
      return addDirectoryToTar(directory.getPath(), directory, tOut, excludedFolders, errors);
   }

   /**
    * Utility method used to recursively add the content and path of a directory to tar
    * @param base  the base path used to strip the absolute path of the directory from the tar file paths.
    * @param directory  the directory to archive to the TarArchiveOutputStream
    * @param tOut       the TarArchiveOutputStream to write to
    * @throws IOException  if a file error occurs.
    * @throws VfsError     for a VFS system error.
    */
   static public FileOpStatPair addDirectoryToTar(
      AbsolutePath base,
      Directory directory,
      TarArchiveOutputStream tOut,
      Collection<String> excludedFolders,
      List<IOException> errors
   )
      throws IOException, VfsError
   {
      // Walks the VFS listing synchronously. Only file entries are written; directories are
      // descended into but get no entry of their own, so an empty directory leaves no trace in the
      // archive. Each written file adds one file and its byte count to the returned
      // FileOpStatPair, and recursive calls add their totals.
      Iterator<Node> nodes = directory.iterator().syncAndGet();
      FileOpStatPair result = new FileOpStatPair();
      while (nodes.hasNext())
      {
         Node node = nodes.next();
         TarArchiveEntry tarEntry = new TarArchiveEntry( node.getName() );
         if (node.isFile())
         {
            com.jalretia.lib.vfs.File file = node.getFile();
            // A missing or unreadable file is reported in errors and skipped instead of failing
            // the whole archive.
            if( (!file.exists().syncAndGet()) || (!file.isReadable().syncAndGet()) )
            {
               errors.add(new IOException("File " + file.getPath() + " is not readable"));
               continue;
            }

            InputStreamFileReaderWrapper reader = null;
            try {
               reader = file.openInputStreamWrapper();
               // Names are taken relative to the top-level base, not the current subdirectory, so
               // nesting is preserved: base /r and file /r/a/b.txt give /a/b.txt.
               tarEntry.setName( stripPath(base, node.getFile().getPath()) );
               // The size must be set before putArchiveEntry because the tar header carries it up
               // front and the tar stream checks the bytes written against it.
               tarEntry.setSize(file.size().syncAndGet());

               tOut.putArchiveEntry( tarEntry );
               long bytesWrote = IOUtils.copy( reader, tOut );
               tOut.flush();
               tOut.closeArchiveEntry();
               result = result.add(FileOpStatPair.of(1, bytesWrote));
            }
            finally
            {
               closeQuietly(reader);
            }
         }
         else
         {
            Directory subDir = node.getDirectory();
            // Exclusion matches by directory name at any depth, so every directory with a listed
            // name is skipped wherever it sits.
            if (excludedFolders.contains(subDir.getName()))
            {
               // skip folder
               continue;
            }

            // An unreadable subdirectory is reported and skipped; recursion keeps the same base,
            // exclusions and error list.
            if( ! subDir.isReadable().syncAndGet() )
            {
               errors.add(new IOException("Directory " + subDir.getPath() + " is not readable"));
               continue;
            }

            result = result.add(
               addDirectoryToTar( base, subDir, tOut, excludedFolders, errors )
            );
         }
      }
      return result;
   }

   static public FileOpStatPair unTarFile(TarArchiveInputStream tis, Directory empty, boolean overwrite)
      throws IOException, VfsError
   {
      // Copy buffer of 0x10000 bytes, reused for every entry.
      byte[] buf256k = new byte[0x10000];
      com.jalretia.lib.vfs.File newFile = null;
      long bytesWrote = 0;
      long files = 0;

      TarArchiveEntry tarEntry;

      // Every entry name passes through checkedEntryName, so a name with a .. segment throws
      // IOException and stops extraction; files written before it stay in place.
      while((tarEntry = tis.getNextTarEntry())!=null)
      {
         // Directory entries only create the directory tree and are not counted.
         if( tarEntry.isDirectory() )
         {
            // NOTE: tarEntry.getName() might or might not contain the drop dir name!
            Directory newDir = empty.resolveDirectory( new RelativePath(checkedEntryName(tarEntry)) );
            newDir.createRecursive().syncAndGet();
            continue;
         }

         newFile = empty.resolveFile( new RelativePath(checkedEntryName(tarEntry)) );

         // An existing file is left untouched unless overwrite is set; its data is not read here
         // and getNextTarEntry skips past it. Only files actually written are counted.
         if( ! newFile.exists().syncAndGet() || overwrite )
         {
            // Parents are created first because an archive may list a file before, or without, its
            // directory entry.
            newFile.getParent().createRecursive().syncAndGet();  // ensure this is create

            files++;

            OutputStream os = null;
            try
            {
               os = newFile.openOutputStreamWrapper();
               int bytes;
               // read returns -1 at the end of the current entry, not of the archive, so this
               // copies exactly one entry's data.
               while ((bytes = tis.read(buf256k, 0, buf256k.length)) != -1)
               {
                  os.write(buf256k, 0, bytes);
                  bytesWrote += bytes;
               }
            }

            finally
            {
               closeQuietly(os);
            }
         }
      }

      return new FileOpStatPair(files, bytesWrote);
   }

   /**
    * Splits on both slash and backslash and rejects any segment that is exactly .., so a/../b
    * throws while a/..b passes.
    */
   private static String checkedEntryName(TarArchiveEntry tarEntry) throws IOException
   {
      String name = tarEntry.getName();
      for (String segment : name.split("[/\\\\]"))
      {
         if ("..".equals(segment))
         {
            throw new IOException("Invalid tar entry name: " + name);
         }
      }
      return name;
   }

   /**
    * Copy a file or a directory recursively to destination
    *
    * @param fileSrc source file
    * @param fileDst destination file
    */
   static public void copyFiles(File fileSrc, File fileDst) throws IOException
   {
      // check files
      if (!fileSrc.exists())
      { throw new IOException("copyFiles: Can not find source: " + fileSrc.getAbsolutePath() + "."); }
      else if (!fileSrc.canRead())
      { throw new IOException("copyFiles: No right to source: " + fileSrc.getAbsolutePath() + "."); }


      // directory copy
      if (fileSrc.isDirectory())
      {
         // create dst directory if it dosn't exists
         if (!fileDst.exists() && !fileDst.mkdirs())
         { throw new IOException("copyFiles: Could not create direcotry: " + fileDst.getAbsolutePath() + "."); }

         // recursice call for each file and directory
         String[] list = fileSrc.list();
         // The destination directory exists at this point, so each child name is copied into the
         // same-named child of the destination, recursing into subdirectories.
         for (int i = 0; i < list.length; i++)
         {
            File dest = new File(fileDst, list[i]);
            File src = new File(fileSrc, list[i]);
            copyFiles(src, dest);
         }
      }
      else
      {
         FileInputStream fin = null;
         FileOutputStream fout = null;
         // Files are copied in 4 KB chunks; FileOutputStream creates or truncates the destination.
         byte[] buffer = new byte[4096];
         int len;
         try
         {
            fin = new FileInputStream(fileSrc);
            fout = new FileOutputStream(fileDst);
            while ((len = fin.read(buffer)) >= 0)
            {
               fout.write(buffer, 0, len);
            }
         }
         catch (java.io.IOException e)
         {
            // Read or write failures are rethrown with both paths in the message, keeping the
            // original as cause and its stack trace.
            IOException io = new IOException("copyFiles: Unable to copy file: " + fileSrc.getAbsolutePath() + "to" + fileDst.getAbsolutePath() + ".");
            io.initCause(e);
            io.setStackTrace(e.getStackTrace());
            throw io;
         }
         finally
         {
            if (fin != null)
            {
               // Both streams are closed in the finally block; a close failure propagates as
               // IOException.
               fin.close();
            }
            if (fout != null)
            {
               fout.close();
            }
         }
      }
   }

   static public void ungzipFile(String compressedFile, String decompressedFile) throws IOException
   {
      // Decompresses in 1 KB chunks into a created or truncated output file; try-with-resources
      // closes all three streams even when a read fails, including on a corrupt gzip header.
      byte[] buffer = new byte[1024];

      try (FileInputStream fileInput = new FileInputStream(compressedFile);
           GZIPInputStream input = new GZIPInputStream(fileInput);
           OutputStream output = new FileOutputStream(decompressedFile))
      {
         int len;
         while ((len = input.read(buffer)) > 0)
         {
            output.write(buffer, 0, len);
         }
      }
   }

   static public String durationToString(long duration)
   {
      String s = "";
      long d = duration;
      // Splits the milliseconds into days, hours, minutes, seconds and leftover milliseconds by
      // successive division: 90061001 gives 1 day, 1 hour, 1 minute, 1 second and 1 millisecond.
      long days = d / (3600 * 24 * 1000);
      d = d - (days * (3600 * 24 * 1000));
      long hours = d / (3600 * 1000);
      d = d - (hours * (3600 * 1000));
      long minutes = d / (60 * 1000);
      d = d - (minutes * (60 * 1000));
      long seconds = d / 1000;
      d = d - (seconds * 1000);
      long milliseconds = d;

      // Only non-zero units are printed, comma-separated and singular for 1. Milliseconds appear
      // only when every larger unit is zero, so 90061001 prints 1 day, 1 hour, 1 minute, 1 second,
      // 0 prints 0 milliseconds and -1500 prints -500 milliseconds.
      if (days > 0)
      {
         s += days + (days == 1 ? " day" : " days");
      }
      if (hours > 0)
      {
         s += (days > 0 ? ", " : "") + hours + (hours == 1 ? " hour" : " hours");
      }
      if (minutes > 0)
      {
         s += (s.isEmpty() ? "" : ", ") + minutes + (minutes == 1 ? " minute" : " minutes");
      }
      if (seconds > 0)
      {
         s += (s.isEmpty() ? "" : ", ") + seconds + (seconds == 1 ? " second" : " seconds");
      }
      if (s.isEmpty())
      {
         s += milliseconds + (milliseconds == 1 ? " millisecond" : " milliseconds");
      }

      return s;
   }

   static private int hashCode(StackTraceElement ste)
   {
      // Combines class, method, file (null-safe through Objects.hashCode) and line number with the
      // usual 31 multiplier, so frames at the same source position hash alike.
      return 31 * (31 * (31 * ste.getClassName().hashCode()
         + ste.getMethodName().hashCode())
         + Objects.hashCode(ste.getFileName()))
         + ste.getLineNumber();
   }

   /**
    * @param ex   Throwable. To which the hash is calculated
    * @return int. Exception hash code. Can be used to classify exceptions.
    */
   static public int getHashcode(Throwable ex)
   {
      StackTraceElement[] ste = ex.getStackTrace();

      // Frame hashes are summed, so the result ignores frame order and wraps on int overflow; each
      // cause in the chain adds its own sum recursively.
      int hashcode = 0;
      for (StackTraceElement elem : ste)
         hashcode += hashCode(elem);

      Throwable cause = ex.getCause();
      if (cause != null)
         hashcode += getHashcode(cause);

      return hashcode;
   }

   /**
    * @param ex   Throwable. To which the hash string is calculated.
    * @return String, Human readable hashcode. Can be used to classify
    *         Throwable depending on position in the code (class, method, line number).
    */
   static public String getHashname(Throwable ex)
   {
      Throwable cause = ex.getCause();
      StackTraceElement element = ex.getStackTrace()[0];
      if (cause != null)
         return getHashname(cause)
            + " => " + element.getClassName() + "."
            + element.getMethodName()
            + ":" + element.getLineNumber();

      return element.getClassName() + "."
         + element.getMethodName()
         + ":" + element.getLineNumber();

   }


   static public MimeMessage createMimeMessage(String from, Set<String> tos, String body,
                                               String subject, Object attachment, String contentType, String attachmentName)
   throws MessagingException, IOException
   {
      // Addresses follow the set's iteration order; a malformed address makes InternetAddress
      // throw AddressException, which is a MessagingException.
      InternetAddress[] addresses = new InternetAddress[tos.size()];
      Iterator<String> it = tos.iterator();

      for(int i = 0; i < tos.size(); i++)
      {
         addresses[i] = new InternetAddress(it.next());
      }

      return createMimeMessage(from, addresses, body, subject, attachment, contentType, attachmentName);
   }

   static public MimeMessage createMimeMessage(String from, String to, String body,
                                               String subject, Object attachment, String contentType, String attachmentName)
   throws MessagingException, IOException
   {
      // Single-recipient form of the InternetAddress array overload.
      return createMimeMessage(from, new InternetAddress[] {new InternetAddress(to)}, body, subject, attachment, contentType, attachmentName);
   }

   /**
    * returns -1 if not found. Never null
    *
    * @param message
    * @return -1 or index of the calendar part starting by 0
    * @throws IOException
    * @throws MessagingException
    */
   public static int getCalendarPartIndex(MimeMessage message) throws IOException, MessagingException {
      // Only the top-level parts of a multipart message are searched, with a case-sensitive prefix
      // test on each content type; any other content returns -1.
      Object content = message.getContent();
      if (content instanceof MimeMultipart) {
         MimeMultipart mimeMultipart = (MimeMultipart) content;
         for (int i = 0; i < mimeMultipart.getCount(); i++) {
            BodyPart bodyPart = mimeMultipart.getBodyPart(i);
            String contentString = bodyPart.getContentType();
            if (contentString.startsWith("text/calendar"))
               return i;
         }
      }
      return -1;
   }

   public static String getCharset(BodyPart bodyPart) throws MessagingException {
      String charsetKey = "charset=";
      String contentTypeString = bodyPart.getContentType();
      // Takes the text after the first charset= up to the next semicolon, keeping any quotes or
      // spaces: text/plain; charset=ISO-8859-1; format=flowed gives ISO-8859-1, while
      // charset="utf-8" keeps its quotes. The search is case-sensitive, so Charset= is not found
      // and UTF-8 is returned.
      int charsetIndex = contentTypeString.indexOf(charsetKey);
      String charset;
      if (charsetIndex != -1) {
         String charsetSubstring = contentTypeString.substring(charsetIndex + charsetKey.length());
         int nextSemicolon = charsetSubstring.indexOf(";");
         charset = nextSemicolon != -1 ? charsetSubstring.substring(0, nextSemicolon) : charsetSubstring;
      } else {
         charset = "UTF-8"; // This might not be correct but will try anyway
      }
      return charset;
   }

   static public MimeMessage createMimeMessage(String from, InternetAddress[] tos, String body,
                                               String subject, Object attachment, String contentType, String attachmentName)
   throws MessagingException, IOException
   {
      // Builds a two-part multipart message, the plain text body first and the attachment second;
      // the message is returned without being sent.
      MimeMessage message = new MimeMessage(MailSession.getSession());

      // build message
      message.setFrom(new InternetAddress(from));
      // The sent date is set to the current time.
      message.setRecipients(Message.RecipientType.TO, tos);
      message.setSubject(subject);
      message.setSentDate(new Date());

      MimeBodyPart messageBodyPart = new MimeBodyPart();
      messageBodyPart.setText(body);

      MimeBodyPart attachementBodyPart = new MimeBodyPart();

      // A File is attached by reading it from disk; any other object becomes the part's content
      // with the given content type. In both cases setFileName then sets the attachment name,
      // replacing the one attachFile took from the file.
      if( attachment instanceof File )
      {
         attachementBodyPart.attachFile((File) attachment);
      }
      else
      {
         attachementBodyPart.setContent(attachment, contentType);
      }

      attachementBodyPart.setFileName(attachmentName);

      // body + attachement
      MimeMultipart multipart = new MimeMultipart();
      multipart.addBodyPart(messageBodyPart);
      multipart.addBodyPart(attachementBodyPart);

      message.setContent(multipart);

      return message;
   }
   /**
    * Generate byte array from hex string
    *
    * @param str Hex string
    */
   static public byte[] hexStringToByteArray(String str)
   {
      // Each pair of characters becomes one byte, high nibble first: 0aFF gives 0x0A and 0xFF. An
      // odd length makes the final charAt(i + 1) throw StringIndexOutOfBoundsException.
      int len = str.length();
      byte[] data = new byte[len / 2];
      for (int i = 0; i < len; i += 2)
      {
         data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
            + Character.digit(str.charAt(i + 1), 16));
      }
      return data;
   }

   static public void writeByteArray(File file, byte[] data) throws IOException
   {
      // Missing parent directories are created; the file itself is created or truncated and closed
      // even if the write fails.
      if (!file.getParentFile().exists())
         file.getParentFile().mkdirs();

      FileOutputStream out = new FileOutputStream(file);
      try
      {
         out.write(data);
      }
      finally
      {
         out.close();
      }
   }

   static public void writeObject(File file, Object object) throws IOException
   {
      FileOutputStream fout = null;
      ObjectOutputStream oos = null;

      try
      {
         // Java serialization: the object and everything it references must be Serializable or
         // writeObject throws NotSerializableException. Close failures in the finally block are
         // swallowed, so only write errors reach the caller.
         fout = new FileOutputStream(file);
         oos = new ObjectOutputStream(fout);
         oos.writeObject(object);
         oos.flush();
      }
      finally
      {
         try
         {
            if (oos != null)
            {
               oos.close();
            }
            if (fout != null)
            {
               fout.close();
            }
         }
         catch (Exception ex)
         {
         }
      }

   }

   static public Object readObject(File file) throws IOException, ClassNotFoundException
   {
      // A missing file gives null rather than an exception; a class not on the classpath makes
      // readObject throw ClassNotFoundException. Close failures are ignored.
      if (file.exists())
      {

         ObjectInputStream ois = null;
         FileInputStream fin = null;
         Object object = null;

         try
         {
            fin = new FileInputStream(file);
            ois = new ObjectInputStream(fin);
            object = ois.readObject();
         }
         finally
         {
            try
            {

               if (ois != null)
               {
                  ois.close();
               }
               if (fin != null)
               {
                  fin.close();
               }
            }
            catch (Exception ex)
            {
            }
         }
         return object;
      }

      return null;
   }

   static public long writeStream(InputStream iStream, OutputStream oStream) throws IOException {

      try {
         // Copies in 32 KB chunks and returns the byte total; both streams are closed in the
         // finally block even on failure, so callers must not reuse them afterwards.
         byte[] buffer = new byte[32 * 1024];

         long bytesWrote = 0;
         int bytesRead = 0;

         while ((bytesRead = iStream.read(buffer, 0, buffer.length)) != -1) {
            oStream.write(buffer, 0, bytesRead);
            bytesWrote += bytesRead;
         }
         return bytesWrote;
      }
      finally {
         iStream.close();
         oStream.close();
      }
   }

   static public void dumpStackToLog(Thread thr, ZELogModuleWrapper logger)
   {
      // A null logger falls back to ZELog.core; one debug line names the thread and its id, then
      // each frame gets its own line prefixed by ###.
      if (logger == null)
      {
         logger = ZELog.core;
      }

      logger.debug("Stacktrace of " + thr.getName() + "(" + thr.getId() + ")");
      for (StackTraceElement elem : thr.getStackTrace())
      {
         logger.debug("### " + elem.toString());
      }
   }

   static public boolean emailMatchAccount(Account acc, String email)
   {
      if (acc == null)
      {
         return false;
      }
      // Matches case-insensitively against the primary name, then the canonical address attribute
      // when set, then each alias; a null account never matches.
      if (acc.getName().equalsIgnoreCase(email))
      {
         return true;
      }

      String canonicalAddress = acc.getAttr(ProvisioningImp.A_zimbraMailCanonicalAddress);
      if (canonicalAddress != null && canonicalAddress.equalsIgnoreCase(email))
      {
         return true;
      }

      for (String str : acc.getMailAlias())
      {
         if (str.equalsIgnoreCase(email))
         {
            return true;
         }
      }
      return false;
   }

   public static <T> List<T> toCollection(Iterable<T> iterable)
   {
      // Collects the remaining elements into a new list; the iterator is consumed.
      return toCollection(iterable.iterator());
   }

   public static <T> List<T> toCollection(Iterator<T> iterable)
   {
      return toStream(iterable).collect(Collectors.toList());
   }

   public static <T> Stream<T> toStream(Iterable<T> iterator)
   {
      return toStream(iterator.iterator());
   }

   public static <T> Stream<T> toStream(Iterator<T> iterator)
   {
      // Wraps the iterator as an ordered, sequential stream of unknown size; it pulls from the
      // iterator, so it can be traversed only once.
      return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false);
   }

   /**
    * @param accountManager account manager to be used
    * @param accountName    string containing the name or the Id
    * @return an Account based on the accountName and on his type
    */
   public static Account getAccountByNameOrId(Provisioning accountManager, String accountName)
   {
      // Tries the value as a name first and then as an id; exceptions from either lookup are
      // swallowed, so a ZimbraException and a missing account both end as null.
      try
      {
         Account acc = accountManager.getAccountByName(accountName);
         if (acc != null)
         {
            return acc;
         }
      }
      catch (ZimbraException ex)
      {
      }

      try
      {
         Account acc = accountManager.getAccountById(accountName);
         if (acc == null)
         {
            return acc;
         }
         return acc;
      }
      catch (ZimbraException ex)
      {
         return null;
      }
   }

   public static Domain getDomainByNameOrId(Provisioning provisioning, String nameOrId)
   {
      try
      {
         // Same name-then-id order and null-on-error handling as the account lookup.
         Domain domain = provisioning.getDomainByName(nameOrId);
         if (domain != null)
         {
            return domain;
         }
      }
      catch (ZimbraException ex)
      {
      }

      try
      {
         Domain domain = provisioning.getDomainById(nameOrId);
         if (domain == null)
         {
            return domain;
         }
         return domain;
      }
      catch (ZimbraException ex)
      {
         return null;
      }
   }

   public static Domain assertDomainByNameOrId(Provisioning provisioning, String nameOrId) throws NoSuchDomainError {
      // For callers that need a domain: null from the lenient lookup becomes NoSuchDomainError
      // carrying the requested name or id.
      Domain domain = getDomainByNameOrId(provisioning, nameOrId);
      if(Objects.isNull(domain)) {
         throw new NoSuchDomainError(nameOrId);
      }
      return domain;
   }

   public static Cos getCosByNameOrId(Provisioning provisioning, String nameOrId)
   {
      try
      {
         // Same name-then-id order and null-on-error handling as the account lookup.
         Cos cos = provisioning.getCosByName(nameOrId);
         if (cos != null)
         {
            return cos;
         }
      }
      catch (ZimbraException ex)
      {
      }

      try
      {
         Cos cos = provisioning.getCosById(nameOrId);
         if (cos == null)
         {
            return cos;
         }
         return cos;
      }
      catch (ZimbraException ex)
      {
         return null;
      }
   }

   public static Server getServerByNameOrId(Provisioning provisioning, String nameOrId)
   {
      try
      {
         // Same name-then-id order and null-on-error handling as the account lookup.
         Server server = provisioning.getServerByName(nameOrId);
         if (server != null)
         {
            return server;
         }
      }
      catch (ZimbraException ex)
      {
      }

      try
      {
         Server server = provisioning.getServerById(nameOrId);
         if (server == null)
         {
            return server;
         }
         return server;
      }
      catch (ZimbraException ex)
      {
         return null;
      }
   }

   public static CalendarResource getCalendarResourceByNameOrId(Provisioning provisioning, String nameOrId)
   {
      try
      {
         // Same name-then-id order and null-on-error handling as the account lookup.
         CalendarResource resource = provisioning.getCalendarResourceByName(nameOrId);
         if (resource != null)
         {
            return resource;
         }
      }
      catch (ZimbraException ex)
      {
      }

      try
      {
         CalendarResource resource = provisioning.getCalendarResourceById(nameOrId);
         if (resource == null)
         {
            return resource;
         }
         return resource;
      }
      catch (ZimbraException ex)
      {
         return null;
      }
   }

   public static DistributionList getDistributionListByNameOrId(Provisioning provisioning, String nameOrId)
   {
      try
      {
         // Unlike the other lookups, the id is tried before the name.
         DistributionList dl = provisioning.getDistributionListById(nameOrId);
         if (dl != null)
         {
            return dl;
         }
      }
      catch (ZimbraException ex)
      {
      }

      try
      {
         DistributionList dl = provisioning.getDistributionListByName(nameOrId);
         if (dl == null)
         {
            return dl;
         }
         return dl;
      }
      catch (ZimbraException ex)
      {
         return null;
      }
   }

   @Nullable
   public static Group getGroupByNameOrId(Provisioning provisioning, String nameOrId)
   {
      try
      {
         // Id first, then name; a ZimbraException from the id lookup returns null without trying
         // the name.
         Group group = provisioning.getGroupById(nameOrId);
         if (group == null)
         {
            group = provisioning.getGroupByName(nameOrId);
         }
         return group;
      }
      catch (ZimbraException ex)
      {
         return null;
      }
   }

   public static void dumpObjectToFile(Object object, String logDirPath)
   {

      BufferedWriter writer = null;
      try
      {
         // Opens the given path as a file, truncating it, and writes the object's toString plus a
         // newline; every error, including a null object, is ignored.
         FileWriter fw = new FileWriter(logDirPath);
         writer = new BufferedWriter(fw);
         writer.write(object.toString() + "\n");
      }
      catch(Exception ex)
      {
         // ignore
      }
      finally
      {
         if (writer != null)
         {
            try
            {
               writer.close();
            }
            catch (IOException ex1)
            {
               // ignore
            }
         }
      }
   }

   public static boolean isZimbraId(String id)
   {
      // Checks only the shape: five dash-separated groups of 8, 4, 4, 4 and 12 characters, e.g.
      // 12345678-aaaa-bbbb-cccc-123456789012; the characters are not checked to be hex digits.
      String[] sections = id.split("-");

      if(sections.length != 5)
      {
         return false;
      }

      return (sections[0].length() == 8)
         && (sections[1].length() == 4)
         && (sections[2].length() == 4)
         && (sections[3].length() == 4)
         && (sections[4].length() == 12);
   }

   public static boolean isBase64(String string)
   {
      // Only the character set is tested, not padding position or length, so the empty string also
      // matches.
      return string.matches("[A-Za-z0-9/+=]*");
   }

   public static int occurrencesInString(char c, CharSequence str)
   {
      int occurrencies = 0;
      for(int i=0, size=str.length(); i < size; i++)
      {
         if(c == str.charAt(i))
         {
            occurrencies++;
         }
      }

      return occurrencies;
   }

   public static int getMailboxItemsCount(Provisioning provisioning, Mailbox mailbox) throws ZimbraException
   {
      // item type codes 1 to 16, except 7
      byte[] types = {1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16};

      int totalCount = 0;
      // One operation context serves every item type; each getItemList call loads a type's whole
      // list only to take its size.
      OperationContext oc = provisioning.createZContext();

      for (byte type : types) {
         totalCount += mailbox.getItemList(type, oc).size();
      }

      return totalCount;
   }

   public static boolean flushEntriesFromCache(CacheEntryType type, String[] ids, Provisioning provisioning, ZEClientHelper helper)
   {
      boolean status = true;

      // Builds a flushCache request for the ZxCore module; a null id array is sent as null
      // entryIds, and the entry type goes by enum name.
      JSONObject request = new JSONObject();

      request.put("module", "ZxCore");
      request.put("action", "flushCache");
      request.put("zxlink", true);

      if(ids != null)
      {
         request.put("entryIds", new JSONArray(Arrays.asList(ids)));
      }
      else
      {
         request.put("entryIds", null);
      }
      request.put("entryType", type.name());

      List<String> servers = Arrays.asList(ZEConfig.getServerList(provisioning));
      // The request goes to every server ZEConfig lists. A failure on one server is logged and
      // makes the result false but does not stop the loop; with an empty server list the result is
      // true.
      for(String server : servers)
      {
         // Once status is false, the && stops evaluating later answers' ok flag, but the request
         // is still sent to every remaining server.
         ZELinkStream answerStream = null;
         try
         {
            // get answer
            answerStream = helper.sendRequestTo(request, server);
            JSONObject answer = answerStream.getJSON();

            // update status
            status = status && answer.optBoolean("ok", false);
         }
         catch(Exception ex)
         {
            ZELog.core.warn("Unable to communicate with server " + server);
            status = false;
         }
         finally
         {
            if(answerStream != null)
            {
               answerStream.close();
            }
         }
      }

      return status;
   }

   public static boolean isBlank(String str)
   {
      // Null, empty and whitespace-only strings count as blank, testing each character with
      // Character.isWhitespace.
      int strLen;

      // empty check
      if ( (str == null) || ((strLen = str.length()) == 0) )
      {
         return true;
      }

      for (int i = 0; i < strLen; i++)
      {
         if (!Character.isWhitespace(str.charAt(i)))
         {
            return false;
         }
      }
      return true;
   }

   public static byte[] readByteArray(File file) throws IOException
   {
      // Reads the whole file into memory; the buffer starts at 128 bytes and grows as needed, and
      // the input stream is closed in every case.
      InputStream inputStream = new FileInputStream(file);
      try
      {
         ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(128);
         IOUtils.copy(inputStream, byteArrayOutputStream);
         return byteArrayOutputStream.toByteArray();
      }
      finally
      {
         inputStream.close();
      }
   }

   public static String getAnswerFromRequest(CloseableHttpResponse response) throws IOException
   {
      try
      {
         // Any status other than 200 becomes an IOException carrying the code; the response is
         // closed in the finally block either way, so callers must not touch it afterwards.
         if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
         {
            throw new IOException("invalid status code " + response.getStatusLine().getStatusCode());
         }
         InputStream responseStream = response.getEntity().getContent();

         // The charset comes from the entity's content type; UTF-8 is used when that type names no
         // charset.
         ContentType wantedType = ContentType.getOrDefault(response.getEntity());
         Charset wantedCharset = wantedType.getCharset();
         if (wantedCharset == null)
         {
            wantedCharset = StandardCharsets.UTF_8;
         }
         return new String(IOUtils.toByteArray(responseStream), wantedCharset);
      }
      finally
      {
         closeQuietly(response);
      }
   }

   public static String getAccountName(Account account)
   {
      // Prefers the display name and falls back to the account name when it is null or empty.
      String accountName = account.getDisplayName();

      if (accountName == null || accountName.isEmpty())
      {
         accountName = account.getName();
      }
      return accountName;
   }

   public static String getDomainFromAccountName (String accountName)
   {
      // Uses the last @, so x@y@z gives z; without an @ the result is empty.
      int atIndex = accountName.lastIndexOf('@');
      if (atIndex < 0)
      {
         return "";
      }
      return accountName.substring(atIndex + 1);
   }

   public static String delete4ByteCharacters(String text)
   {
      if (text != null)
      {
         // Removes characters outside the Basic Multilingual Plane, which Java stores as a high
         // and low surrogate pair. On finding a low surrogate at i, both i - 1 and i are dropped:
         // for a, high, low, b the low surrogate at index 2 leaves ab.
         for (int i = 0; i < text.length(); i++)
         {
            if (Character.isLowSurrogate(text.charAt(i)))
            {
               text = text.substring(0, (i == 0 ? 0 : i - 1)) + text.substring(i + 1);
               // step back so the character now at i - 1 is checked next
               i -= 2;
            }
         }
      }

      return text;
   }

   public static String rawUpdateRequest(String stringUrl, JSONObject object) throws Exception
   {
      // POSTs the JSON as UTF-8 with a matching Content-Type and reads the reply through
      // getAnswerFromRequest, so a non-200 status throws.
      final HttpPost request = new HttpPost(stringUrl);

      final String charset = "UTF-8";

      request.setHeader("Content-Type", "application/json; charset=" + charset);

      final StringEntity entity = new StringEntity(object.toString(), charset);
      request.setEntity(entity);

      CloseableHttpClient httpClient = HttpClients.createDefault();
      try
      {
         return getAnswerFromRequest(httpClient.execute(request));
      }
      catch(Exception ex1)
      {
         // Any failure of the direct attempt, including a non-200 status, is logged at debug level
         // and retried once through the client HttpProxyUtil builds for the request; a second
         // failure propagates. The finally block closes whichever client is current.
         ZELog.core.debug("rawUpdateRequest Exception:" + exceptionToString(ex1));
         ZELog.core.debug("rawUpdateRequest retrying with proxy");
         httpClient.close();
         httpClient = HttpProxyUtil.configureProxy(request);
         return getAnswerFromRequest(httpClient.execute(request));
      }
      finally
      {
         httpClient.close();
      }
   }

   public static CloseableHttpResponse httpGetRequest(String url, Map<String, String> headers, Map<String, String> parameters) throws Exception
   {
      // Parameters are appended to the query string and headers added to the GET; the response is
      // returned open, so the caller must close it, for instance through getAnswerFromRequest.
      final URIBuilder uriBiulder = new URIBuilder(url);
      parameters.forEach(uriBiulder::addParameter);
      final HttpGet request = new HttpGet(uriBiulder.build());
      headers.forEach(request::addHeader);
      return HttpClients.createDefault().execute(request);
   }

   public static Map filterMapByKey(Map map, String... keys)
   {
      // Keeps only listed keys present in map, including those mapped to null; absent keys are
      // left out rather than added as null.
      Map filteredMap = new HashMap(0);

      for(String key : keys)
      {
         if(map.containsKey(key))
         {
            filteredMap.put(key, map.get(key));
         }
      }

      return filteredMap;
   }

   /*
    * Methods to handle MetadataState
    */

   public static Container getStrippedMetadataForComparison(MetadataState state) {
      // The state's container and each revision are stripped separately, and the stripped
      // revisions are stored under revisions so two whole states compare with a single equals.
      Container container = ZEUtils.getStrippedMetadataForComparison(state.getContainer());
      ContainerListContainer containerListContainer = new ContainerListContainer();
      for (Container revision : state.getRevisions()) {
         containerListContainer.add(getStrippedMetadataForComparison(revision));
      }

      container.putListContainer("revisions", containerListContainer);

      return container;
   }

   private static boolean isOfType(Container container, byte type) {
      // Compares the entry's type string with the name Item gives for the type code; a missing
      // type field is read as the empty string.
      return container.optString("type", "").equals(Item.getNameForType(type));
   }

   private static boolean isConversation(Container container) {
      return isOfType(container, Item.TYPE_CONVERSATION);
   }

   private static boolean isFolder(Container container) {
      return isOfType(container, Item.TYPE_FOLDER);
   }

   private static boolean isTag(Container container) {
      return isOfType(container, Item.TYPE_TAG);
   }

   /**
    * Comparing two different metadata without the relative large field stripped
    * @param container target
    * @return Container target cloned and stripped
    */
   public static Container getStrippedMetadataForComparison(Container container) {
      Container target;
      // Entries with a metadata field must hold it as an encoded string: the clone's metadata is
      // decoded, the comparison fields, folder size and index id are stripped, then tag,
      // conversation or folder fields by kind, and it is re-encoded. Other entries are treated as
      // an attribute map, stripped of the GAL last-sync value and rebuilt.
      if(container.has("metadata")) {
         target = DeepCopy.cloneContainer(container);

         ZimbraMetadata meta = new ZimbraMetadata((String) target.get("metadata"));
         meta.stripMetaForComparison().stripFolderSize().stripIndexId();

         if(ZEUtils.isTag(target)) {
            meta.stripTagMeta().stripUnreadCount();
         } else if (ZEUtils.isConversation(target)) {
            meta.stripUnreadCount().stripFlags().stripTag().forceStripMeta();
         } else if (ZEUtils.isFolder(target)) {
            meta.stripUnreadCount();
         }
         target.putString("metadata", meta.encode());
      } else {
         ZimbraMetadata meta = new ZimbraMetadata(ZEUtils.cloneMap(container));
         meta.stripGalLastSync();
         target = ZEUtils.buildContainer(meta.getMap());
      }

      // Remove date-related information
      target.remove("end_date");
      // Dropping both dates makes states that differ only in their validity window compare equal;
      // removeDuplicatedStates relies on this.
      target.remove("start_date");

      return target;
   }

   public static Container getStrippedDriveMetadataForComparison(Container container) {
      // Drive entries must have a metadata sub-container; its index_status is removed along with
      // the two dates.
      Container target = DeepCopy.cloneContainer(container);

      target.getContainer("metadata").remove("index_status");

      target.remove("end_date");
      target.remove("start_date");

      return target;
   }

   public static Map<String, Object> cloneMap(Container container) {
      // The map is built from DeepCopy.cloneContainer's result rather than from container itself.
      Container target = DeepCopy.cloneContainer(container);
      return extractMap(target);
   }

   public static Map<String, Object> extractMap(Container container) {
      // Copies the top-level entries into a new HashMap with values as they are, unconverted.
      Map<String, Object> targetMap = new HashMap();
      for(Map.Entry<String, Object> entry : container) {
         targetMap.put(entry.getKey(), entry.getValue());
      }
      return targetMap;
   }

   public static Container buildContainer(JSONArray jsonArray, Map<String, Integer> map) {
      // Each map entry names a key and an index into jsonArray: with array a, x, 5 and map name to
      // 0 and size to 2, the container gets name a and size 5, stored as a long.
      Map<String, Object> objectsMap = new HashMap<>();
      for(Map.Entry<String, Integer> entry : map.entrySet()) {
         objectsMap.put(entry.getKey(), jsonArray.get(entry.getValue()));
      }

      return ZEUtils.buildContainer(objectsMap);
   }

   public static <T> Container buildContainer(Map<String, T> map) {

      // Converts each value by runtime type in the order tested: VFS nodes become their name,
      // Integer and Long become longs, Date becomes epoch milliseconds, a Map.Entry becomes a
      // one-key nested container, maps recurse, and lists, string arrays and sets become container
      // lists. Null values are skipped; any other type throws RuntimeException naming the key and
      // class.
      Container container = new ContainerImpl();

      for(String key : map.keySet()) {
         Object value = map.get(key);

         if(value instanceof ZxVFS) {
            container.putString(key, ((ZxVFS)value).getName());
         } else if(value instanceof String) {
            container.putString(key, (String)value);
         } else if(value instanceof Boolean) {
            container.putBoolean(key, (Boolean)value);
         } else if(value instanceof Integer) {
            container.putLong(key, (Integer)value);
         } else if(value instanceof Long) {
            container.putLong(key, (Long)value);
         } else if(value instanceof Map.Entry) {
            Map.Entry<?, ?> mapEntry = (Map.Entry<?, ?>) value;
            container.putContainer(key, buildContainer(Collections.singletonMap(String.valueOf(mapEntry.getKey()), mapEntry.getValue())));
         } else if(value instanceof Map) {
            container.putContainer(key, buildContainer((Map<String, Object>) value));
         } else if(value instanceof List) {
            container.putList(key, buildContainerList((List<Object>)value));
         } else if(value instanceof String[]) {
            container.putListString(key, Arrays.asList((String[])value));
         } else if(value instanceof Set) {
            // The set is first copied to an array, so list order is the set's iteration order.
            container.putList(key, buildContainerList(Arrays.asList(((Set<Object>)value).toArray())));
         } else if(value instanceof Date) {
            container.putLong(key, ((Date)value).getTime());
         } else if(value instanceof ConfigEntry) {
            container.putContainer(key, ((ConfigEntry) value).getContainer());
         } else if(value instanceof DomainCOSMaxAccounts) {
            container.putContainer(key, ((DomainCOSMaxAccounts) value).getContainer());
         } else if(value instanceof Container) {
            container.putContainer(key, (Container) value);
         } else if(value != null) {
            throw new RuntimeException("Cannot handle " + key + " in metadata attrs: " + value.toString() + " - " + value.getClass().toString());
         }
      }

      return container;
   }

   public static ContainerList buildContainerList(List list) {

      // The first element decides the list type and every later element is cast to it, so a mixed
      // list throws ClassCastException; an empty list gives EmptyContainerList and a null first
      // element reaches the unsupported-type exception.
      if(list.isEmpty()) {
         return new EmptyContainerList();
      }

      Object firstItem = list.get(0);
      ContainerList containerList;

      if(firstItem instanceof String) {
         ListIterator<Object> iterator = (ListIterator<Object>)list.listIterator();
         List<String> firstList = new ArrayList<>();

         while(iterator.hasNext()) {
            firstList.add((String) iterator.next());
         }

         containerList = new ContainerListString(firstList);
      } else if (firstItem instanceof Boolean) {
         ListIterator<Object> iterator = (ListIterator<Object>)list.listIterator();
         List<Boolean> firstList = new ArrayList<>();

         while(iterator.hasNext()) {
            firstList.add((Boolean) iterator.next());
         }

         containerList = new ContainerListBoolean(firstList);
      } else if(firstItem instanceof Integer) {
         ListIterator<Object> iterator = (ListIterator<Object>)list.listIterator();
         List<Long> firstList = new ArrayList<>();

         while(iterator.hasNext()) {
            // Integers are unboxed and widened, so Integer and Long lists both end up as
            // ContainerListLong.
            firstList.add((long) (int) iterator.next());
         }

         containerList = new ContainerListLong(firstList);
      } else if(firstItem instanceof Long) {
         ListIterator<Object> iterator = (ListIterator<Object>)list.listIterator();
         List<Long> firstList = new ArrayList<>();

         while(iterator.hasNext()) {
            firstList.add((Long) iterator.next());
         }

         containerList = new ContainerListLong(firstList);
      } else if(firstItem instanceof JSONObject) {
         // JSONObject elements are cast to Map and rebuilt through buildContainer.
         ListIterator<Object> iterator = (ListIterator<Object>)list.listIterator();
         List<Container> listContainer = new ArrayList<>();

         while(iterator.hasNext()) {
            listContainer.add(buildContainer((Map<String, Object>) iterator.next()));
         }

         containerList = new ContainerListContainer(listContainer);
      } else if(firstItem instanceof Container) {
         // A list of containers is wrapped as it is, without converting its elements.
         containerList = new ContainerListContainer((List<Container>)(List<?>)list);
      } else if(firstItem instanceof S3StoreDescriptor) {
         ListIterator<Object> iterator = (ListIterator<Object>)list.listIterator();
         List<Container> listContainer = new ArrayList<>();

         while(iterator.hasNext()) {
            S3StoreDescriptor descriptor = (S3StoreDescriptor) iterator.next();
            listContainer.add(descriptor.toContainer());
         }

         containerList = new ContainerListContainer(listContainer);
      } else if(firstItem instanceof S3BucketConfiguration) {
         ListIterator<Object> iterator = (ListIterator<Object>)list.listIterator();
         List<Container> listContainer = new ArrayList<>();

         while(iterator.hasNext()) {
            S3BucketConfiguration configuration = (S3BucketConfiguration) iterator.next();
            listContainer.add(configuration.toContainer());
         }

         containerList = new ContainerListContainer(listContainer);
      } else {
         throw new RuntimeException("unsupported list type");
      }

      return containerList;
   }
   /**
    * Merge two containers, putting every entry of overrides into a copy of container.
    *
    * @param container original container
    * @param overrides overriding container
    * @return merged container
    */
   public static Container mergeContainers(final Container container, final Container overrides) {

      // Each top-level entry of overrides is written into the clone of container with
      // DeepCopy.put, so on a key clash the override's value is the one put.
      final Container result = DeepCopy.cloneContainer(container);
      for(final Map.Entry<String,Object> entry : overrides) {
         DeepCopy.put(result, entry.getKey(), entry.getValue());
      }
      return result;
   }

   /**
    * Put the string value to container only if not blank
    * @param container target
    * @param key
    * @param value
    */
   public static void putIfNotEmpty(Container container, String key, String value) {
      // StringUtils.isNotBlank skips null, empty and whitespace-only values, so the key stays
      // absent rather than stored empty.
      if(StringUtils.isNotBlank(value)) {
         container.putString(key, value);
      }
   }

   /**
    * Put the container value to target only if not empty
    * @param target
    * @param objectToPut
    */
   public static void putIfNotEmpty(Container target, String key, Container objectToPut) {
      // An empty container is not stored, leaving the key absent.
      if (!objectToPut.isEmpty()) {
         target.putContainer(key, objectToPut);
      }
   }

   public static Optional<String> getAccountNameFromMetadata(final Metadata metadata) {
      // Reads the delivery address attribute from the most recent state's attrs.
      return getAttributeFromMetadata(metadata, ProvisioningImp.A_zimbraMailDeliveryAddress);
   }

   private static Optional<String> getAttributeFromMetadata(final Metadata metadata, final String attribute) {
      // Uses the state chosen by MostRecentDateSelector; the result is empty when no such state
      // exists, when the lookup throws UnableToFindStateInDateError, or when attrs lacks the
      // attribute or holds a blank value.
      final MostRecentDateSelector mostRecentWithThisContainer = new MostRecentDateSelector();
      if(metadata.hasStateOn(mostRecentWithThisContainer)) {
         MetadataState metadataState;
         try {
            metadataState = metadata.get(mostRecentWithThisContainer).get(0);
         } catch(final UnableToFindStateInDateError unableToFindStateInDateError) {
            return Optional.empty();
         }

         final Container container = metadataState.getContainer();
         if(container.has("attrs")) {
            final Container metadataAttrs = container.getContainer("attrs");
            if(metadataAttrs.has(attribute) && StringUtils.isNotBlank(metadataAttrs.getString(attribute))) {
               return Optional.of(metadataAttrs.getString(attribute));
            }
         }
      }

      return Optional.empty();
   }

   static public String extractCalendarDataBody(String data) {
      if(data == null) {
         return null;
      }
      if(data.isEmpty()) {
         return "";
      }

      // Keeps only the text after the first asterisk-tilde separator when present, then trims
      // leading and trailing runs of CR, LF and spaces, leaving tabs. Invite, separator, CRLF, two
      // spaces, Agenda, two spaces, CRLF gives Agenda. Null stays null and empty stays empty.
      final String newLineRegex = "^[\r\n ]*";
      final String endLineRegex = "[\r\n ]*$";
      final String asteriskSquareSeparator = "*~*~*~*~*~*~*~*~*~*";
      final int startingAsteriskSquare = data.indexOf(asteriskSquareSeparator);
      if(startingAsteriskSquare != -1) {
         data = data.substring(startingAsteriskSquare + asteriskSquareSeparator.length());
      }
      return data.replaceAll(newLineRegex, "").replaceAll(endLineRegex, "");
   }

   static public String exceptionToStringStripSensitiveData(Throwable th)
   {
      StringBuilder builder = new StringBuilder(128);

      StackTraceElement[] stackTrace = th.getStackTrace();

      // Rethrowing th lets the catch clauses pick the message by type: a ZxError supplies its
      // stripped message, anything else its toString. Each frame is then printed as class.method (
      // file:line ), marked [native] when so, and causes are appended recursively after Caused
      // by:.
      try
      {
         throw th;
      }
      catch(ZxError zxError)
      {
         builder.append(zxError.getStrippedMessage());
      }
      catch(Throwable throwable)
      {
         builder.append(throwable.toString());
      }

      builder.append("\n");

      for(int index = 0 ; index < stackTrace.length; index++)
      {
         builder.append("        at ");
         builder.append(stackTrace[index].getClassName());
         builder.append(".");
         builder.append(stackTrace[index].getMethodName());
         builder.append(" ( ");
         builder.append(stackTrace[index].getFileName());
         builder.append(":");
         builder.append(stackTrace[index].getLineNumber());
         builder.append(" )");

         if(stackTrace[index].isNativeMethod())
         {
            builder.append(" [native]");
         }

         builder.append("\n");
      }

      Throwable cause = th.getCause();

      if(cause != null)
      {
         builder.append("Caused by: ");
         builder.append(exceptionToStringStripSensitiveData(cause));
      }

      return builder.toString();
   }

   static public String getDefaultDisplayName(Account account){
      // Falls back in order from the from-display preference to the display name, the cn, and
      // finally the part of the account name before @; that last step throws if the name has no @.
      String default_name = account.getPrefFromDisplay();
      if (default_name == null || default_name.isEmpty()){
         default_name = account.getDisplayName();
      }
      if (default_name == null || default_name.isEmpty()){
         default_name = account.getCn();
      }
      if (default_name == null || default_name.isEmpty()){
         default_name = account.getName().substring(0, account.getName().indexOf('@'));
      }
      return default_name;
   }

   static public String getDefaultAddress(Account account){
      // Prefers the from-address preference, otherwise the account name.
      String default_address = account.getPrefFromAddress();
      if (default_address == null || default_address.isEmpty()) default_address = account.getName();
      return default_address;
   }

   static public String getDefaultDisplayName(Group group){
      // Falls back from the displayName attribute to cn and then to the group name.
      String default_name = group.getAttr("displayName", "");
      if (default_name == null || default_name.isEmpty()){
         default_name = group.getAttr("cn", "");
      }
      if (default_name == null || default_name.isEmpty()){
         default_name = group.getName();
      }
      return default_name;
   }

   static public Optional<String> getCOSIdFromMetadata(Metadata metadata) {
      // Same lookup as getAccountNameFromMetadata, reading the COS id attribute instead.
      return getAttributeFromMetadata(metadata, ProvisioningImp.A_zimbraCOSId);
   }

   /**
    * It is useful to avoid clunky nested if-for-if-for loops
    * Usage example:
    * final ZimbraServer foundThisServer = ZEUtils.find(allServers, thisServer ->
    *                                             thisServer.getServerName().startsWith("prod") );
    *
    * @param collection the iterable collection of elements
    * @param predicate the predicate, not be null
    * @param <T> The type of the elements
    * @return the first element meeting the predicate, null if none is found
    */
   public static <T> T find(final Collection<T> collection, final Predicate<T> predicate) {
      // Returns the first match in iteration order. Null comes back when nothing matches, when the
      // collection or predicate is null, and also when the matching element is itself null.
      if (collection != null && predicate != null) {
         for (final T item : collection) {
            if (predicate.evaluate(item)) {
               return item;
            }
         }
      }
      return null;
   }

   /**
    * Simple interface that can be used to easily specify
    * if a condition stands true or false on a T element
    * Useful to implement flexible find() methods
    * @param <T> the type of the element
    */
   public interface Predicate<T> {
      boolean evaluate(T test);
   }

   @Nullable
   static public ZxError buildZxError(JSONObject exception) {
      // Unwraps nested error or exception objects first, error taking precedence, so a reply
      // shaped as error holding code and details is read from the inner object. Without a
      // non-empty code the result is null.
      if(exception != null) {

         if (exception.containsKey("error")) {
            return buildZxError(exception.optJSONObject("error"));
         } else if (exception.containsKey("exception")) {
            return buildZxError(exception.optJSONObject("exception"));
         }

         final String errorCode = exception.optString("code","");
         if(!errorCode.isEmpty()) {
            ErrorCode _errorCode = ErrorCodes.fromString(errorCode);

            final ZxError returningException = new ZxError(_errorCode);
            final JSONObject details = exception.optJSONObject("details");

            // Each detail is stored as a one-element list holding its string value, or N/A when it
            // cannot be read as a string; a details object is expected whenever a code is present.
            for (final String detail : details.keySet()) {
               returningException.setDetail(detail, Collections.singletonList(details.optString(detail, "N/A")));
            }

            return returningException;
         }
      }

      return null;
   }

   static public ZxError buildRemoteException(JSONObject exception, String server) {

      // When no error can be built from the reply, the failure is reported as being unable to
      // connect to the server.
      final ZxError zxError = buildZxError(exception);
      if(zxError != null) {
         return zxError;
      } else {
         return new UnableToConnectToServerError(server);
      }
   }

   static public Collection<String> parseFile(com.jalretia.lib.vfs.File fileNode) throws VfsError, UnableToReadFileError {

      List<String> out = new ArrayList<>();

      // Reads with the platform default charset; lines are trimmed, but the empty test runs before
      // trimming, so whitespace-only lines end up as empty strings. An IOException is logged and
      // rethrown as UnableToReadFileError, and the reader is always closed.
      BufferedReader br = new BufferedReader(new InputStreamReader(fileNode.openInputStreamWrapper()));

      try
      {
         String line;
         while((line = br.readLine()) != null)
         {
            if(!line.isEmpty()) {
               out.add(line.trim());
            }
         }
      }
      catch(IOException ex)
      {
         ZELog.powerstore.warn(ZEUtils.exceptionToString(ex));
         throw new UnableToReadFileError(fileNode.getPath().toString());
      }
      finally
      {
         closeQuietly(br);
      }

      return out;
   }

   /**
    * lastState => curState | nextState
    * we remove the curState if the nextState is the same as it.
    * because in that case the curState wouldn't be restorable.
    * and for us, a restorable element is something important.
    * @param context
    * @param states
    * @return a state list without duplication
    */
   static public <T> List<MetadataState> removeDuplicatedStates(T context, List<MetadataState> states) {
      // Compares each state only with the one before it, after stripping, and merges equal
      // neighbours into a clone of the earlier state whose end_date is the later one's end.
      // Stripping drops end_date, so a merged state still equals a further repeat: A from 1 to 2,
      // A from 2 to 3 and B from 3 to 4 collapse to A from 1 to 3 and B.
      int iDuplicated = 0;
      List<MetadataState> out = new ArrayList<>();
      MetadataState lastState = null;

      for (MetadataState curState : states) {
         if (lastState == null)
         {
            lastState = curState;
            continue;
         }
         Container lastIntermediateState = getStrippedMetadataForComparison(lastState);
         Container curIntermediateState = getStrippedMetadataForComparison(curState);
         if (lastIntermediateState.equals(curIntermediateState)) {
            final MetadataState mergedState = lastState.clone();
            mergedState.getContainer().putLong("end_date", curState.getEnd());
            lastState = mergedState;
            iDuplicated++;
            continue;
         }
         out.add(lastState);
         lastState = curState;
      }

      /* Last ending state is added */
      if (lastState != null) {
         // The last pending state is never followed by a comparison, so it is appended here; an
         // empty input gives an empty list.
         out.add(lastState);
      }

      if(iDuplicated > 0) {
         ZELog.backup.info(iDuplicated + " duplicated states removed in " + context.toString() + ".");
      }

      return out;
   }

   static public void validBackupTrialCheck(
      ZENotifier notifier,
      PackageVendor packageVendor,
      LicenseManager licenseManager,
      ZEOperation operation,
      long checkDate
   ) throws BackupTooOldError {
   }

   public static String detectMimeType(BufferedInputStream bis) {
      return detectMimeType(bis, null);
   }

   /**
    * Only a header sample is examined: up to 8192 bytes are read after marking the stream, then
    * the stream is reset so the caller can still read from the start. The mark limit equals the
    * sample size, which keeps the reset valid. An optional file name is passed to Tika as a
    * resource-name hint.
    */
   public static String detectMimeType(BufferedInputStream bis, @Nullable String fileName) {

      TemporaryResources tmp = null;
      TikaInputStream tikaIS = null;
      DefaultDetector defaultDetector = new DefaultDetector();
      ByteArrayInputStream headerIS = null;

      try
      {
         byte[] headerbuf = new byte[8192];
         bis.mark(8192);
         int headerLen = IOUtils.read(bis, headerbuf);
         bis.reset();
         headerIS = new ByteArrayInputStream(headerbuf, 0, headerLen);

         tmp = new TemporaryResources();
         tikaIS = TikaInputStream.get(headerIS, tmp);
         org.apache.tika.metadata.Metadata metadata = new org.apache.tika.metadata.Metadata();

         if (fileName != null) {
            metadata.add("resourceName", fileName);
         }

         org.apache.tika.mime.MediaType mediaType = defaultDetector.detect(tikaIS, metadata);
         return mediaType.toString();
      }
      catch(IOException ex)
      {
         // On an IOException the error is logged and application/octet-stream is returned.
         ZELog.core.err(ZEUtils.exceptionToString(ex));
      }
      finally
      {
         closeQuietly(tmp, headerIS, tikaIS);
      }

      return MediaType.OCTET_STREAM.toString();
   }

   public static String getRemoteAddress(Channel ch)
   {
      // For a Netty socket channel, getHostName on the remote address may perform a reverse DNS
      // lookup; other channel types return the address's toString.
      if (ch instanceof io.netty.channel.socket.SocketChannel) {
         InetSocketAddress remoteSocketAddr = (InetSocketAddress) ch.remoteAddress();
         return remoteSocketAddr.getAddress().getHostName();
      } else {
         return ch.remoteAddress().toString();
      }
   }

   /**
    * One deserializer instance shared by every call to buildContainer(String).
    */
   private static final JsonDeserializer sJsonDeserializer = new JsonDeserializer();

   public static Container buildContainer(String json) throws JSONException
   {
      return sJsonDeserializer.deserialize(json);
   }

   public static void closeQuietly(AutoCloseable... closeable)
   {
      // Nulls are skipped and every Throwable from close is swallowed, so each resource is tried
      // in argument order even if an earlier one fails.
      for(AutoCloseable obj : closeable)
      {
         if (obj != null)
         {
            try
            {
               obj.close();
            }
            catch (Throwable th) {}
         }
      }
   }

   public static String withoutQueryParameters(String uri) {
      // Cuts at the first question mark; a URI without one is returned unchanged.
      int indexOf = uri.indexOf('?');
      if(indexOf != -1) {
         return uri.substring(0, indexOf);
      }
      return uri;
   }

   public static MediaType getMimeType(HttpHeaders headers, MediaType defaultValue) {
      MediaType type = null;
      try {
         // HttpUtil.getMimeType takes the media type part of Content-Type without its parameters;
         // a missing header parses as the empty string. Any exception or null result gives
         // defaultValue.
         CharSequence mimeType = HttpUtil.getMimeType(headers.getAsString(HttpHeaderNames.CONTENT_TYPE));
         if(mimeType == null) mimeType = "";
         type = MediaType.parse(mimeType.toString());
      } catch (Exception ignore){}
      if(type == null) {
         type = defaultValue;
      }
      return type;
   }

   public static String parseUtfHttpHeaderField(String headerValue, String defaultValue) {
      try {
         int base = 0;
         // Expects the charset''percent-encoded form with an empty language: UTF-8''na%C3%AFve.txt
         // decodes to naïve.txt. An unknown charset falls back to UTF-8; a value with a language
         // tag, no '' at all, or null throws inside the try and yields defaultValue. URLDecoder
         // also turns + into a space.
         String charsetString = headerValue.substring(base, headerValue.indexOf("''", base) - base);
         Charset charset;
         try {
            charset = Charset.forName(charsetString);
         } catch (Exception e) {
            charset = StandardCharsets.UTF_8;
         }
         String encodedString = headerValue.substring(base + charsetString.length() + "''".length());
         return URLDecoder.decode(encodedString, charset.name());
      } catch (RuntimeException | UnsupportedEncodingException e) {
         return defaultValue;
      }
   }

   // A part's file name. The host's JVM leaves RFC 2231 parameters raw (mail.mime.decodeparameters=false),
   // so a name sent only as filename* is decoded here.
   public static String getFileName(javax.mail.Part part) throws MessagingException {
      // part.getFileName is tried first; only when it is null and a Content-Disposition header
      // exists is the filename* parameter of its first value decoded. When that parameter is
      // absent, parseUtfHttpHeaderField receives null and returns its null default.
      String[] disposition = part.getHeader("Content-Disposition");
      String fileName = part.getFileName();
      if (fileName == null && disposition != null) {
         fileName = parseUtfHttpHeaderField(new javax.mail.internet.ContentDisposition(disposition[0]).getParameter("filename*"), null);
      }
      return fileName;
   }

   static public String exceptionToString(@Nonnull Throwable exception) {
      // A null exception throws NullPointerException at once.
      Objects.requireNonNull(exception);

      StringBuilder stringBuilder = new StringBuilder(128);
      Throwable th = exception;

      do
      {
         // Checked for each throwable in the cause chain: a ShuttingDownError yields only its
         // message and a ClusterMemberUnreachableError only the unreachable-server text,
         // discarding anything already appended for outer throwables. Otherwise each throwable's
         // trace is appended, separated by Caused by:.
         if(ShuttingDownError.class.isAssignableFrom(th.getClass()))
         {
            return th.getMessage();
         }
         if(ClusterMemberUnreachableError.class.isAssignableFrom(th.getClass()))
         {
            ClusterMemberUnreachableError clusterMemberUnreachableError = (ClusterMemberUnreachableError)th;
            return  clusterMemberUnreachableError.getDetails().get("server") + " server is unreachable";
         }

         Utils.addStackTraceElements(stringBuilder, th);
         th = th.getCause();

         if(th != null)
         {
            stringBuilder.append("Caused by: ");
         }
      }
      while(th != null);

      return stringBuilder.toString();
   }

   static public boolean validateEmail(final String email)
   {
      // Parses and then validates; an AddressException from either step means false.
      boolean result = true;
      try
      {
         InternetAddress emailAddr = new InternetAddress(email);
         emailAddr.validate();
      }
      catch (AddressException ex)
      {
         result = false;
      }

      return result;
   }

   static public Locale stringToLocale(@Nonnull String stringLocale)
   {
      Locale locale = null;

      String[] localeNames = null;

      // An underscore anywhere makes it the separator, otherwise hyphens are used. en_US gives
      // language en and country US, a third part becomes the variant and further parts are
      // ignored. An empty string gives a locale with an empty language, while input that splits to
      // nothing, such as a lone separator, throws IllegalArgumentException.
      if (stringLocale.indexOf('_') != -1)
      {
         localeNames = stringLocale.split("_");
      }
      else
      {
         localeNames = stringLocale.split("-");
      }

      if (localeNames.length == 1)
      {
         locale = new Locale(localeNames[0]);
      }
      else if (localeNames.length == 2)
      {
         locale = new Locale(localeNames[0], localeNames[1]);
      }
      else if (localeNames.length >= 3)
      {
         locale = new Locale(localeNames[0], localeNames[1], localeNames[2]);
      }
      else
      {
         throw new IllegalArgumentException();
      }

      return locale;

   }

   static public BlobCompression compressionRequired(FileStreamReader source, long knownLength, StoreAccessor storeAccessor)
   {

      // A store without compression never compresses, and a threshold of zero compresses
      // everything.
      if(!storeAccessor.isCompressed())
      {
         return BlobCompression.NO_COMPRESSION;
      }

      long compressionThreadHold = storeAccessor.getCompressionThreshold();

      if(storeAccessor.getCompressionThreshold() == 0)
      {
         return BlobCompression.GZIP;
      }
      else
      {
         // With a known length the threshold is inclusive: with a threshold of 1024, 2000 bytes
         // compress and 500 do not.
         if(knownLength >= 0)
         {
            if(knownLength >= compressionThreadHold)
            {
               return BlobCompression.GZIP;
            }

            return BlobCompression.NO_COMPRESSION;
         }
         else
         {
            // With an unknown (negative) length, up to threshold bytes are read into a buffer and
            // the source is rewound to 0; compression is chosen only when that single read fills
            // the buffer. A VfsError is swallowed and gives no compression.
            ByteBuf first_block = Unpooled.buffer(Long.valueOf(compressionThreadHold).intValue());
            try {
               source.read(first_block).syncAndGet();
               source.seek(0);

               if(first_block.writerIndex() == compressionThreadHold)
               {
                  return BlobCompression.GZIP;
               }
            } catch (VfsError ex) {}
         }
      }

      return BlobCompression.NO_COMPRESSION;

   }

   static public String toString(InputStream is) throws IOException
   {
      // Reads the rest of the stream with the platform default charset; the stream is not closed
      // here.
      return new String(IOUtils.toByteArray(is));
   }

   static public String humanReadableByte(long bytes)
   {
      // Long.MIN_VALUE is mapped to Long.MAX_VALUE so the absolute value cannot overflow. Below
      // 1024 the exact count is printed, e.g. 500 B; above it, each loop step shifts value by 10
      // bits and moves to the next unit letter. 1536 gives 1.5 KB and -2048 gives -2.0 KB, with
      // the decimal separator of the default locale.
      long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
      if (absB < 1024)
      {
         return bytes + " B";
      }
      long value = absB;
      CharacterIterator ci = new StringCharacterIterator("KMGTPE");
      for (int i = 40; i >= 0 && absB > 0xfffccccccccccccL >> i; i -= 10)
      {
         value >>= 10;
         ci.next();
      }
      value *= Long.signum(bytes);
      return String.format("%.1f %cB", value / 1024.0, ci.current());
   }

   /**
    * Since try-catch inside lambda functions reduce readability.<br>
    * And every exception thrown out from callable can be handle in only one point.
    * @param callable some function that can throw
    * @param defaultValue what do we return on exception
    * @param <T> The generic type
    * @return the returning value of the callable
    */
   static public <T> T onExceptionGet(CallableThrowable<T> callable, T defaultValue)
   {
      // Only Exception is caught, so Errors still propagate; a callable that returns null yields
      // null, not the default.
      try {
         return callable.call();
      } catch (Exception ex) {
         return defaultValue;
      }
   }

   /**
    * Like Callable, for use with onExceptionGet: call may throw any checked exception.
    */
   public interface CallableThrowable<T> {
      T call() throws Exception;
   }

   private static Map<String, List<String>> parseMap(String iString,
                                                     String primaryDelimiter,
                                                     String secondaryDelimiter)
   {
      final Map<String, List<String>> map = new HashMap<>();
      // Both delimiters are regular expressions passed to String.split. Parts with fewer than two
      // pieces are dropped, a value containing the secondary delimiter keeps only its first piece,
      // and repeated names collect their values: for=client;proto=http;for=other gives for to
      // client and other, and proto to http.
      final String[] splitted = iString.split(primaryDelimiter);
      for(String part : splitted)
      {
         String[] nameValue = part.trim().split(secondaryDelimiter);
         if(nameValue.length < 2)
         {
            continue;
         }
         if(map.containsKey(nameValue[0]))
         {
            map.get(nameValue[0]).add(nameValue[1]);
         }
         else
         {
            map.put(nameValue[0], new ArrayList<>(Collections.singletonList(nameValue[1])));
         }
      }
      return map;
   }

   static public String retrieveIPRequestFromHeaders(HttpHeaders headers, String defaulValue)
   {
      // A configured header other than X-Forwarded-For or Forwarded is consulted first, and its
      // whole value is returned when non-blank.
      final String customHeaderField = LocalConfig.get("zimbra_http_originating_ip_header");

      if(!(customHeaderField.equalsIgnoreCase(HttpHeader.X_FORWARDED_FOR.toString())
      || (customHeaderField.equalsIgnoreCase(HttpHeader.FORWARDED.toString()))))
      {
         final String requestId = headers.get(customHeaderField);
         if (Objects.nonNull(requestId) && !requestId.trim().isEmpty())
         {
            return requestId;
         }
      }

      // Takes the first comma-separated X-Forwarded-For entry: client, proxy1, proxy2 gives
      // client.
      final String xfowardedFor = headers.get(HttpHeader.X_FORWARDED_FOR.toString());
      if(Objects.nonNull(xfowardedFor) && !xfowardedFor.trim().isEmpty())
      {
         return xfowardedFor.split(",", 2)[0];
      }

      // Only the first Forwarded element is used, lowercased and parsed for its for parameter:
      // For=Client;Proto=https, for=other gives client. Quotes around the value are kept.
      final String forwardedFor = headers.get(HttpHeader.FORWARDED.toString());
      if(Objects.nonNull(forwardedFor) && !forwardedFor.trim().isEmpty())
      {
         Map<String, List<String>> map = parseMap(forwardedFor.toLowerCase().split(",")[0].trim(), ";", "=");

         if(map.containsKey("for"))
            return map.get("for").get(0).trim();
      }

      return defaulValue;
   }

   static public String extractIpFromSocketAddress(SocketAddress socketAddress)
   {
      // InetSocketAddress prints as host/literal:port; the text between the first two slashes is
      // tried first, then between the first slash and the next colon, so name/ADDR:8080 gives
      // ADDR. When neither matches, the whole toString is returned.
      if(socketAddress instanceof InetSocketAddress)
      {
         return Stream.of(
         StringUtils.substringBetween(socketAddress.toString(), "/", "/"),
         StringUtils.substringBetween(socketAddress.toString(), "/", ":"))
            .filter(Objects::nonNull)
            .findFirst().orElse(socketAddress.toString());
      }
      return socketAddress.toString();
   }

   static public Domain resolveDomainByNameOrVirtualHost(Provisioning provision, HttpRequest request)
   {
      // The domain query parameter wins over the Host header: when present, its first value is
      // used even if Host is set, and a Host of zx is ignored. The Host value is passed on as
      // sent, including any port.
      final QueryStringDecoder uriDecoder = new QueryStringDecoder(request.uri());
      final HttpHeaders headers = request.headers();
      String domainLookup = null;
      Map<String, List<String>> params = uriDecoder.parameters();

      if (params.containsKey("domain")) {
         final List<String> domains = params.get("domain");
         if (!domains.isEmpty()) {
            domainLookup = domains.get(0);
         }
      } else if (headers.contains(HttpHeaderNames.HOST)) {
         final String host = headers.getAsString(HttpHeaderNames.HOST);
         if (!"zx".equals(host)) {
            domainLookup = host;
         }
      }

      return resolveDomainByNameOrVirtualHost(provision, domainLookup);
   }

   static public Domain resolveDomainByNameOrVirtualHost(Provisioning provision, String domainNameOrVirtualHost)
   {
      // Searches domains whose virtual hostname equals the value; the visitor overwrites the
      // reference, so with several matches the last one visited wins. Without a match the value is
      // tried as a domain name, and a null input or failed lookup falls back to the configured
      // default domain.
      Domain selectedDomain = null;
      if(Objects.nonNull(domainNameOrVirtualHost)) {
         final AtomicReference<Domain> selectedDomainAtomicReference = new AtomicReference<>();
         final Map<String, String> searchAttribute = new HashMap<>();
         searchAttribute.put(ProvisioningImp.A_zimbraVirtualHostname, domainNameOrVirtualHost);
         provision.visitDomainsWithAttributes(selectedDomainAtomicReference::set, searchAttribute);
         selectedDomain = selectedDomainAtomicReference.get();
         if(Objects.isNull(selectedDomain)) {
            // fallback to name
            selectedDomain = provision.getDomainByName(domainNameOrVirtualHost);
         }
      }

      if(Objects.isNull(selectedDomain)) {
         // default domain
         selectedDomain = provision.getDomainByName(provision.getConfig().getAttr(ProvisioningImp.A_zimbraDefaultDomainName));
      }
      return selectedDomain;
   }

   static public <T> boolean startsWith(List<T> list, List<T> startsWith) {
      // True when every element of startsWith equals the element at the same position in list; an
      // empty prefix always matches and a prefix longer than the list never does.
      Iterator<T> listIterator = list.iterator();
      Iterator<T> startsWithIterator = startsWith.iterator();

      while (listIterator.hasNext() && startsWithIterator.hasNext()) {
         T listItem = listIterator.next();
         T startsWithItem = startsWithIterator.next();

         if (!listItem.equals(startsWithItem)) {
            return false; // Not a matching item
         }
      }

      if (!startsWithIterator.hasNext()) {
         return true; // We've covered all the prefix list
      }

      return false;
   }

   static public int getMboxGroup(int mailboxId) {
      return ZimbraDatabase.getMailboxGroupFromMailboxId(mailboxId);
   }

   /**
    * Check if a server is a local server
    * @param provisioning
    * @param server
    * @return true if server is local false otherwise
    */
   static public boolean isLocalServer(Provisioning provisioning, String server) {
      // A server matches either by exact id or by hostname ignoring case.
      Server localServer = provisioning.getLocalServer();
      return localServer.getId().equals(server) || localServer.getServerHostname().equalsIgnoreCase(server);
   }

   /**
    * Execute onLocalServer if server is also localServer, onRemoteServer otherwise
    * @param server
    * @param onLocalServer
    * @param onRemoteServer
    */
   static public void proxyRequest(String server, Provisioning provisioning, Runnable onLocalServer, Runnable onRemoteServer) {
      // Runs exactly one of the two callbacks, synchronously on the caller's thread.
      if(isLocalServer(provisioning, server)) {
         onLocalServer.run();
      } else {
         onRemoteServer.run();
      }
   }

}
