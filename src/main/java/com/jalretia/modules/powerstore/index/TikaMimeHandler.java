/*
 * Decides whether an attachment can be indexed and extracts its plain text with Apache Tika. The
 * constructor builds one parser from the component parsers in the tika-config.xml classpath
 * resource. init() then turns off parser families that the server configuration disables, and
 * marks their extensions off in the shared extension map. canHandle() answers from the parser's
 * supported media types and from that map. extractPlainText() either hands the work to remote
 * extraction or runs the local Tika parse under a text-length limit. Because the map is static,
 * toggles made through one instance apply JVM-wide, and they only take effect once init() has run.
 */
package com.jalretia.modules.powerstore.index;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxPair;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.index.remoteextraction.RemoteContentExtraction;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataSource;
import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.exception.WriteLimitReachedException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.CompositeParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.microsoft.OfficeParser;
import org.apache.tika.parser.microsoft.OldExcelParser;
import org.apache.tika.parser.microsoft.ooxml.OOXMLParser;
import org.apache.tika.parser.odf.OpenDocumentParser;
import org.apache.tika.parser.pdf.PDFParser;
import org.apache.tika.parser.pkg.CompressorParser;
import org.apache.tika.parser.pkg.PackageParser;
import org.apache.tika.parser.pkg.RarParser;
import org.apache.tika.parser.microsoft.rtf.RTFParser;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.WriteOutContentHandler;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.TemporaryIndexingError;
import org.openzal.zal.index.Indexer;
import org.xml.sax.SAXException;

/**
 * A single managed instance, but the extension flags it toggles live in a static map, so they are
 * shared beyond this instance.
 */
@Singleton
public class TikaMimeHandler implements Indexer
{
  public static final int sMAX_STRING_LENGTH = 100000;

  /**
   * Keys are (file extension, simple class name of the Tika parser that reads it); the value says
   * whether that extension is currently accepted. updateParserEnabled matches the second element
   * against Class.getSimpleName(), so a new entry must spell the parser's simple name exactly,
   * e.g. ("pdf", "PDFParser") for PDFParser.class. Every entry starts enabled.
   */
  public static final Map<ZxPair<String, String>, Boolean> ACCEPTED_EXT_MAP = new HashMap<ZxPair<String, String>, Boolean>()
  {
    {
      put(new ZxPair<>("rtf", "RTFParser"), true);
      put(new ZxPair<>("pdf", "PDFParser"), true);
      put(new ZxPair<>("pub", "OfficeParser"), true);
      put(new ZxPair<>("xls", "OfficeParser"), true);
      put(new ZxPair<>("xlt", "OfficeParser"), true);
      put(new ZxPair<>("xlw", "OfficeParser"), true);
      put(new ZxPair<>("ppt", "OfficeParser"), true);
      put(new ZxPair<>("pps", "OfficeParser"), true);
      put(new ZxPair<>("mpp", "OfficeParser"), true);
      put(new ZxPair<>("doc", "OfficeParser"), true);
      put(new ZxPair<>("dot", "OfficeParser"), true);
      put(new ZxPair<>("msg", "OfficeParser"), true);
      put(new ZxPair<>("vsd", "OfficeParser"), true);
      put(new ZxPair<>("vst", "OfficeParser"), true);
      put(new ZxPair<>("vss", "OfficeParser"), true);
      put(new ZxPair<>("vsw", "OfficeParser"), true);
      put(new ZxPair<>("xlsm", "OOXMLParser"), true);
      put(new ZxPair<>("pptm", "OOXMLParser"), true);
      put(new ZxPair<>("xltx", "OOXMLParser"), true);
      put(new ZxPair<>("docx", "OOXMLParser"), true);
      put(new ZxPair<>("potx", "OOXMLParser"), true);
      put(new ZxPair<>("xlsx", "OOXMLParser"), true);
      put(new ZxPair<>("pptx", "OOXMLParser"), true);
      put(new ZxPair<>("xlam", "OOXMLParser"), true);
      put(new ZxPair<>("docm", "OOXMLParser"), true);
      put(new ZxPair<>("xltm", "OOXMLParser"), true);
      put(new ZxPair<>("dotx", "OOXMLParser"), true);
      put(new ZxPair<>("ppsm", "OOXMLParser"), true);
      put(new ZxPair<>("ppam", "OOXMLParser"), true);
      put(new ZxPair<>("dotm", "OOXMLParser"), true);
      put(new ZxPair<>("ppsx", "OOXMLParser"), true);
      put(new ZxPair<>("odt", "OpenDocumentParser"), true);
      put(new ZxPair<>("ods", "OpenDocumentParser"), true);
      put(new ZxPair<>("odp", "OpenDocumentParser"), true);
      put(new ZxPair<>("odg", "OpenDocumentParser"), true);
      put(new ZxPair<>("odc", "OpenDocumentParser"), true);
      put(new ZxPair<>("odf", "OpenDocumentParser"), true);
      put(new ZxPair<>("odi", "OpenDocumentParser"), true);
      put(new ZxPair<>("odm", "OpenDocumentParser"), true);
      put(new ZxPair<>("ott", "OpenDocumentParser"), true);
      put(new ZxPair<>("ots", "OpenDocumentParser"), true);
      put(new ZxPair<>("otp", "OpenDocumentParser"), true);
      put(new ZxPair<>("otg", "OpenDocumentParser"), true);
      put(new ZxPair<>("otc", "OpenDocumentParser"), true);
      put(new ZxPair<>("otf", "OpenDocumentParser"), true);
      put(new ZxPair<>("oti", "OpenDocumentParser"), true);
      put(new ZxPair<>("oth", "OpenDocumentParser"), true);
      put(new ZxPair<>("sxw", "OpenDocumentParser"), true);
      put(new ZxPair<>("z", "CompressorParser"), true);
      put(new ZxPair<>("bz", "CompressorParser"), true);
      put(new ZxPair<>("boz", "CompressorParser"), true);
      put(new ZxPair<>("bz2", "CompressorParser"), true);
      put(new ZxPair<>("gz", "CompressorParser"), true);
      put(new ZxPair<>("gzip", "CompressorParser"), true);
      put(new ZxPair<>("xz", "CompressorParser"), true);
      put(new ZxPair<>("tar", "PackageParser"), true);
      put(new ZxPair<>("jar", "PackageParser"), true);
      put(new ZxPair<>("7z", "PackageParser"), true);
      put(new ZxPair<>("cpio", "PackageParser"), true);
      put(new ZxPair<>("zip", "PackageParser"), true);
      put(new ZxPair<>("rar", "RarParser"), true);
    }
  };

  /**
   * Accepted MIME types, including compressed and archive formats, text/html and text/plain, and
   * one type that carries a parameter.
   */
  public static final List<String> ACCEPTED_CONTENT_TYPE_LIST = new ArrayList<String>()
  {
    {
      add("application/x-asp");
      add("application/xhtml+xml");
      add("application/vnd.wap.xhtml+xml");
      add("text/html");
      add("application/rtf");
      add("application/pdf");
      add("application/x-mspublisher");
      add("application/x-tika-msoffice");
      add("application/vnd.ms-excel");
      add("application/sldworks");
      add("application/x-tika-msworks-spreadsheet");
      add("application/vnd.ms-powerpoint");
      add("application/x-tika-msoffice-embedded; format=ole10_native");
      add("application/vnd.ms-project");
      add("application/x-tika-ooxml-protected");
      add("application/msword");
      add("application/vnd.ms-outlook");
      add("application/vnd.visio");
      add("application/vnd.ms-excel.sheet.3");
      add("application/vnd.ms-excel.sheet.2");
      add("application/vnd.ms-excel.workspace.3");
      add("application/vnd.ms-excel.workspace.4");
      add("application/vnd.ms-excel.sheet.4");
      add("application/vnd.ms-excel.sheet.macroenabled.12");
      add("application/vnd.ms-powerpoint.presentation.macroenabled.12");
      add("application/vnd.openxmlformats-officedocument.spreadsheetml.template");
      add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
      add("application/vnd.openxmlformats-officedocument.presentationml.template");
      add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
      add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
      add("application/vnd.ms-excel.addin.macroenabled.12");
      add("application/vnd.ms-word.document.macroenabled.12");
      add("application/vnd.ms-excel.template.macroenabled.12");
      add("application/vnd.openxmlformats-officedocument.wordprocessingml.template");
      add("application/vnd.ms-powerpoint.slideshow.macroenabled.12");
      add("application/vnd.ms-powerpoint.addin.macroenabled.12");
      add("application/vnd.ms-word.template.macroenabled.12");
      add("application/x-tika-ooxml");
      add("application/vnd.openxmlformats-officedocument.presentationml.slideshow");
      add("application/x-vnd.oasis.opendocument.graphics-template");
      add("application/vnd.sun.xml.writer");
      add("application/x-vnd.oasis.opendocument.text");
      add("application/x-vnd.oasis.opendocument.text-web");
      add("application/x-vnd.oasis.opendocument.spreadsheet-template");
      add("application/vnd.oasis.opendocument.formula-template");
      add("application/vnd.oasis.opendocument.presentation");
      add("application/vnd.oasis.opendocument.image-template");
      add("application/x-vnd.oasis.opendocument.graphics");
      add("application/vnd.oasis.opendocument.chart-template");
      add("application/vnd.oasis.opendocument.presentation-template");
      add("application/x-vnd.oasis.opendocument.image-template");
      add("application/vnd.oasis.opendocument.formula");
      add("application/x-vnd.oasis.opendocument.image");
      add("application/vnd.oasis.opendocument.spreadsheet-template");
      add("application/x-vnd.oasis.opendocument.chart-template");
      add("application/x-vnd.oasis.opendocument.formula");
      add("application/vnd.oasis.opendocument.spreadsheet");
      add("application/vnd.oasis.opendocument.text-web");
      add("application/vnd.oasis.opendocument.text-template");
      add("application/vnd.oasis.opendocument.text");
      add("application/x-vnd.oasis.opendocument.formula-template");
      add("application/x-vnd.oasis.opendocument.spreadsheet");
      add("application/x-vnd.oasis.opendocument.chart");
      add("application/vnd.oasis.opendocument.text-master");
      add("application/x-vnd.oasis.opendocument.text-master");
      add("application/x-vnd.oasis.opendocument.text-template");
      add("application/vnd.oasis.opendocument.graphics");
      add("application/vnd.oasis.opendocument.graphics-template");
      add("application/x-vnd.oasis.opendocument.presentation");
      add("application/vnd.oasis.opendocument.image");
      add("application/x-vnd.oasis.opendocument.presentation-template");
      add("application/vnd.oasis.opendocument.chart");
      add("application/zlib");
      add("application/x-compress");
      add("application/x-bzip");
      add("application/x-java-pack200");
      add("application/x-bzip2");
      add("application/gzip");
      add("application/x-gzip");
      add("application/x-xz");
      add("application/x-tar");
      add("application/x-tika-unix-dump");
      add("application/java-archive");
      add("application/x-7z-compressed");
      add("application/x-archive");
      add("application/x-cpio");
      add("application/zip");
      add("application/x-rar-compressed");
      add("text/plain");
    }
  };

  /**
   * Built once in the constructor; enableParser/disableParser change it in place, and canHandle
   * and local extraction both read it.
   */
  private final JalretiaParser mJalretiaParser;
  private final Provisioning mProvisioning;
  /**
   * When its flag is on, it takes over extraction completely and the local parser is not used.
   */
  private final RemoteContentExtraction remoteContentExtraction;

  private final ServerConfig mServerConfig;

  /**
   * Never fails because of the Tika config: any exception while loading it falls back to a default
   * parser, and the failure is only logged.
   */
  @Inject
  public TikaMimeHandler(ConfigProvider config,
                         Provisioning provisioning,
                         RemoteContentExtraction remoteContentExtraction ){
    mServerConfig = config.getServerConfig();
    mProvisioning = provisioning;
    this.remoteContentExtraction = remoteContentExtraction;
    JalretiaParser jalretiaParser;
    InputStream inputStream = null;

    try
    {
      // Sets a JVM-wide system property that points the PDF library's font cache at /tmp; it is
      // set before the config is loaded, which creates the parsers.
      System.setProperty("pdfbox.fontcache", "/tmp/");
      // Tika configuration is read from the classpath root; any problem here, including the cast
      // to CompositeParser below, lands in the catch.
      inputStream = getClass().getResourceAsStream("/tika-config.xml");
      final TikaConfig tikaConfig = new TikaConfig(inputStream);
      final CompositeParser parser  = (CompositeParser) tikaConfig.getParser();
      final List<Parser> componentParsers = parser.getAllComponentParsers();
      // Flattens the composite's component parsers into a JalretiaParser, so that individual
      // parser classes can later be switched on and off by class.
      jalretiaParser = new JalretiaParser(componentParsers.toArray(new Parser[componentParsers.size()]));
    }
    catch (Exception e1)
    {
      ZELog.core.warn(ZEUtils.exceptionToString(e1));
      // Without config, indexing still gets a parser instead of the object failing to construct.
      jalretiaParser = new JalretiaParser();
    }
    finally
    {
      // Runs on both paths; the stream may still be null if the failure came before it was opened.
      ZEUtils.closeQuietly(inputStream);
    }

    // Assigned through a local so the final field is set exactly once, whichever branch ran.
    mJalretiaParser = jalretiaParser;
  }

  /**
   * Reads the flags for the local server and only ever disables parsers. A family disabled by an
   * earlier call stays off until updateParserEnabled(clazz, true) is called, even if the config
   * later allows it. Remote extraction is initialised last, after the local parser setup.
   */
  public void init(){
    Server server = mProvisioning.getLocalServer();

    if(!mServerConfig.isPdfParsingEnabled(server))
    {
      updateParserEnabled(PDFParser.class, false);
    }
    if(!mServerConfig.isOdfParsingEnabled(server))
    {
      updateParserEnabled(OpenDocumentParser.class, false);
    }
    if(!mServerConfig.isMicrosoftParsingEnabled(server))
    {
      updateParserEnabled(OfficeParser.class, false);
      updateParserEnabled(OOXMLParser.class, false);
      updateParserEnabled(OldExcelParser.class, false);
    }
    if(!mServerConfig.isArchivesParsingEnabled(server))
    {
      updateParserEnabled(CompressorParser.class, false);
      updateParserEnabled(PackageParser.class, false);
      updateParserEnabled(RarParser.class, false);
    }
    if(!mServerConfig.isRtfParsingEnabled(server))
    {
      updateParserEnabled(RTFParser.class, false);
    }
    remoteContentExtraction.init();
  }

  /**
   * Content type is tried first, then extension. For example, "application/pdf; name=a.pdf" is
   * accepted by content type when the parser reports application/pdf. "report.PDF" with a null
   * content type is accepted through the extension "PDF" only while ("pdf", "PDFParser") is true.
   * It returns false when both inputs are null, or when the extension is empty and the type does
   * not match.
   */
  @Override
  public boolean canHandle(final String contentType, final String fileExtension)
  {
    if (contentType != null)
    {
      // Asks the live parser on every call, so answers follow any parser enable/disable made
      // since.
      Set<MediaType> supportedTypes = mJalretiaParser.getSupportedTypes(new ParseContext());
      for (final MediaType supportedType : supportedTypes)
      {
        String supType = supportedType.toString();
        // Substring test on the lowercased content type, so parameters such as "; charset=utf-8"
        // after a supported type still match.
        if (contentType.toLowerCase().contains(supType))
        {
          return true;
        }
      }
    }
    if (fileExtension != null && !fileExtension.isEmpty())
    {
      Iterator<Map.Entry<ZxPair<String, String>, Boolean>> iter = TikaMimeHandler.ACCEPTED_EXT_MAP.entrySet().iterator();
      while (iter.hasNext())
      {
        Map.Entry<ZxPair<String, String>, Boolean> next = iter.next();
        // An extension whose parser was disabled stays in the map but is skipped here because its
        // flag is false.
        if (next.getValue() && fileExtension.equalsIgnoreCase(next.getKey().first()))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Catches every Throwable, including Errors, logs it and returns "". Callers therefore cannot
   * tell a failed parse from a document with no text, and this path never throws.
   */
  private String localExtractPlainText(DataSource dataSource, String contentType, String fileExtension, String fileName)
  {
    try
    {
      return extractPlainTextWithException(dataSource, contentType, fileExtension);
    }
    catch (Throwable t)
    {
      ZELog.core.warn(ZEUtils.exceptionToString(t));
      String errorMessage = t.getMessage();
      errorMessage = errorMessage == null ? "" : errorMessage.toLowerCase();
    }
    return "";
  }

  /**
   * The remote flag is checked on each call. Only the remote path can surface
   * TemporaryIndexingError; the local path reports failures as an empty string.
   */
  @Nonnull
  @Override
  public String extractPlainText(DataSource dataSource, String contentType, String fileExtension, String fileName) throws TemporaryIndexingError
  {

    if( remoteContentExtraction.isRemoteExtractionEnabled() )
    {
      return remoteContentExtraction.extractPlainText( dataSource, contentType, fileExtension, fileName);
    }
    return localExtractPlainText(dataSource, contentType, fileExtension, fileName);

  }

  /**
   * Returns "" for a null data source. The content type and extension are not passed to the
   * parser; it receives an empty Metadata, so the format has to be worked out from the stream
   * itself. Only the body text collected by the handler is returned; the metadata is discarded.
   */
  @VisibleForTesting
  public String extractPlainTextWithException(final DataSource dataSource, final String contentType, final String fileExtension) throws IOException, TikaException, SAXException
  {
    String result = "";
    if (dataSource != null)
    {
      InputStream inputStream = dataSource.getInputStream();
      // The limit is read from the local server's config on every call. When text goes past it,
      // the handler raises a SAXException, which is handled below.
      final WriteOutContentHandler contentHandler = new WriteOutContentHandler(mServerConfig.getContentExtractionParsedTextMaxLength(mProvisioning.getLocalServer()).intValue());
      // BodyContentHandler forwards only the document body text into the length-limited writer.
      final BodyContentHandler handler = new BodyContentHandler(contentHandler);
      Metadata metadata = new Metadata();

      try
      {
        mJalretiaParser.parse(inputStream, handler, metadata);
      }
      catch (SAXException e)
      {
        // Hitting the length limit is treated as success and keeps the text gathered so far. For
        // example, with a limit of 1000 and a 5000-character document, the first 1000 characters
        // are returned.
        if(!WriteLimitReachedException.isWriteLimitReached(e))
        {
          // Any other SAX failure is rethrown as a TikaException, which the local caller then
          // turns into "".
          throw new TikaException("Unexpected SAX processing failure", e);
        }
      }
      finally
      {
        // Closes the stream whether parsing succeeded, hit the limit or failed.
        ZEUtils.closeQuietly(inputStream);
      }
      result = handler.toString();
    }
    return result;
  }

  /**
   * Picks the enable or disable action from a two-entry map keyed by the Boolean. A null value
   * finds no action, and the exec call throws NullPointerException. Both actions change the parser
   * first and then every map entry whose parser name equals the class's simple name, ignoring
   * case. For example, OfficeParser.class flips all 14 of its extensions, from pub through vsw.
   */
  public void updateParserEnabled(final Class clazz, Boolean value)
  {
    final Map<Boolean, Command> business = new HashMap<>(2);
    business.put(true, new Command() {
      @Override
      public void exec() {
        mJalretiaParser.enableParser(clazz);
        final String nameClass = clazz.getSimpleName();
        Iterator<Map.Entry<ZxPair<String, String>, Boolean>> entryIterator = TikaMimeHandler.ACCEPTED_EXT_MAP.entrySet().iterator();
        while (entryIterator.hasNext()) {
          Map.Entry<ZxPair<String, String>, Boolean> item = entryIterator.next();
          // Entry.setValue during iteration is allowed for a HashMap because it changes no
          // structure; removing entries here would need the iterator's remove.
          if (item.getKey().second().equalsIgnoreCase(nameClass)) {
            item.setValue(true);
          }
        }
      }
    });
    business.put(false, new Command() {
      @Override
      public void exec()
      {
        mJalretiaParser.disableParser(clazz);
        final String nameClass = clazz.getSimpleName();
        Iterator<Map.Entry<ZxPair<String, String>, Boolean>> entryIterator = TikaMimeHandler.ACCEPTED_EXT_MAP.entrySet().iterator();
        while( entryIterator.hasNext() )
        {
          Map.Entry<ZxPair<String, String>, Boolean> item = entryIterator.next();
          // This is the same match as the enable branch, so toggling a class back and forth
          // restores exactly the same set of entries.
          if( item.getKey().second().equalsIgnoreCase(nameClass) )
          {
            item.setValue(false);
          }
        }
      }
    });
    business.get(value).exec();
  }

  /**
   * A single no-argument action, used so updateParserEnabled can look up its behaviour by the
   * Boolean instead of branching on it.
   */
  interface Command
  {
    void exec();
  }

}
