/*
 * Keeps a user's mailbox full-text index in step with drive nodes and builds searches against it.
 * index() removes any earlier document for the node, fills in missing node metadata, extracts
 * plain text from eligible files, and writes one document keyed by ("ZxDrive", node uuid). It then
 * records INDEXED in the database and fires Index_Ready. deleteIndex() removes the same key and
 * records NOT_INDEXED. search() turns user tokens into a boolean query over the content, subject
 * and filename fields, and the index store is looked up through the user's mailbox on every call
 * rather than cached.
 */
package com.jalretia.modules.drive.index;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.annotations.CustomInstanceBinding;
import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ThrowingSupplier;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveNodeType;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.accessor.DriveAccessor;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.exceptions.DriveDbException;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.DriveIndexException;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.modules.drive.server.DriveObserverManager;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.modules.powerstore.index.TikaMimeHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.List;

import javax.activation.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxIndex;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lucene.analysis.Analyzer;
import org.openzal.zal.lucene.analysis.TokenStream;
import org.openzal.zal.lucene.analysis.tokenattributes.CharTermAttribute;
import org.openzal.zal.lucene.document.Document;
import org.openzal.zal.lucene.index.IndexStore;
import org.openzal.zal.lucene.index.Indexer;
import org.openzal.zal.lucene.index.Term;
import org.openzal.zal.lucene.search.BooleanClause;
import org.openzal.zal.lucene.search.BooleanQuery;
import org.openzal.zal.lucene.search.IndexSearcher;
import org.openzal.zal.lucene.search.PhraseQuery;
import org.openzal.zal.lucene.search.Query;
import org.openzal.zal.lucene.search.TopDocs;
import org.openzal.zal.lucene.search.WildcardQuery;

public class DriveIndexAccessor
{
  /**
   * 100 * 1024 * 1024 = 104,857,600 bytes; the size check in index() compares against the server's
   * configured extractor limit, not this constant.
   */
  public static final long FILE_MAX_SIZE = 100 * 1024 * 1024;

  private final DriveUser mUser;
  private final DriveAccessorProvider      mAccessorProvider;
  private final DriveStatements        mStatements;
  private final MailboxManager         mMailboxManager;
  private final TikaMimeHandler        mExtractor;
  private final DriveObserverManager   mDriveObserverManager;
  private final ServerConfig           serverConfig;
  private final Provisioning           provisioning;

  @Inject
  public DriveIndexAccessor(
      @Assisted DriveUser user,
      MailboxManager mailboxManager,
      @CustomInstanceBinding DriveAccessorProvider accessorProvider,
      DriveStatements statements,
      TikaMimeHandler extractor,
      DriveObserverManager driveObserverManager,
      ConfigProvider configProvider,
      Provisioning provisioning
  )
  {
    mUser = user;
    mAccessorProvider = accessorProvider;
    mStatements = statements;
    mMailboxManager = mailboxManager;
    mExtractor = extractor;
    mDriveObserverManager = driveObserverManager;
    this.serverConfig = configProvider.getServerConfig();
    this.provisioning = provisioning;
  }

  /**
   * The drive user's uuid serves as the mailbox account id, and every index operation goes through
   * this lookup.
   */
  private Mailbox getMailbox()
  {
    return mMailboxManager.getMailboxByAccountId(mUser.getUuid());
  }

  private MailboxIndex getMailboxIndex()
  {
    return getMailbox().getIndex();
  }

  public IndexStore getIndexStore()
  {
    return getMailboxIndex().getIndexStore();
  }

  public void index(DriveNodeId nodeId, Container info) throws DriveError
  {
    // A missing indexStatus counts as DO_NOT_INDEX, so a node is skipped unless the caller sets a
    // status; an unknown code makes fromCode throw UnsupportedOperationException.
    switch( DriveIndexStatus.fromCode(info.optInt("indexStatus", DriveIndexStatus.DO_NOT_INDEX.toCode()))  )
    {
      case DO_NOT_INDEX:
        return;

      // Both states drop the old document first, so re-indexing never leaves two documents for one
      // node; deleteIndex also writes NOT_INDEXED, and that status stays if a later step fails.
      case INDEXED:
      case NOT_INDEXED:
        deleteIndex(nodeId);
    }


    DriveAccessor accessor = mAccessorProvider.get(nodeId);
    // Metadata is fetched only when a field used below is missing, and mimeType is required only
    // for File nodes.
    if(!info.has("name") || !info.has("description") || !info.has("nodeType")
        || !info.has("size") || (DriveNodeType.fromString(info.getString("nodeType")) == DriveNodeType.File && !info.has("mimeType"))
    ) {
      Container           missingInfo  = accessor.info(nodeId.getOwner(), nodeId, Optional.empty(), 7, Optional.empty());
      info = ZEUtils.mergeContainers(info, missingInfo);
    }

    DriveNodeType nodeType = DriveNodeType.fromString(info.getString("nodeType"));
    // LocalStore nodes stop here after any old document has already been removed, so they end up
    // unindexed.
    if (nodeType == DriveNodeType.LocalStore) {
      return;
    }
    final String fileName = info.getString("name");
    String mimeType = info.optString("mimeType", "");

    Document document = getIndexStore().createDocument();
    document.add("node_id", nodeId.getUuid());
    document.add("filename", fileName);
    // The description is stored under subject, which search() queries alongside filename and
    // content.
    document.add("subject", info.getString("description"));

    // Text is extracted only for files no larger than the server's extractor limit whose MIME type
    // and name the extractor accepts; other nodes get a document with just id, name and
    // description.
    if (nodeType == DriveNodeType.File
            && info.getLong("size") <= serverConfig.getContentExtractorMaxFileSize(provisioning.getLocalServer())
        && mExtractor.canHandle(mimeType, fileName))
    {
      // The supplier opens drive content only when the extractor reads the data source; DriveError
      // is wrapped in IOException because the supplier may throw only that.
      DataSource dataSource = getDataSource(mimeType, fileName, () -> {
        try {
          FileStreamReader cis = accessor.content(nodeId.getOwner(), nodeId, Optional.empty());
          return new InputStreamFileReaderWrapper(cis);
        } catch (DriveError e) {
          throw new IOException(e);
        }
      });

      String content;
      try {
        content = mExtractor.extractPlainText(dataSource, mimeType, fileName, fileName);
      } catch (Exception e) {
        // Any extraction failure aborts indexing before the document is written, leaving the
        // NOT_INDEXED status set by deleteIndex.
        throw new DriveIndexException(e);
      }

      document.add("l.content", content);
    }

    Indexer indexer = null;
    try {
      indexer = getIndexStore().openIndexer();
      ZELog.drive.debug(String.format("Writing %s index document", nodeId.getUuid()));
      // The key array ("ZxDrive", uuid) must match the one in deleteIndex, or removal will not
      // find this document.
      indexer.addDocument(document, new Object[]{"ZxDrive", nodeId.getUuid()});
    }
    catch (Exception e) {
      throw new DriveIndexException(e);
    }
    finally {
      ZEUtils.closeQuietly(indexer);
    }

    try
    {
      // The status is updated only after the document is written, and the event carries the merged
      // info with indexStatus now INDEXED.
      mStatements.updateIndexStatus(nodeId.getUuid(), DriveIndexStatus.INDEXED.toCode());
      info.putLong("indexStatus", DriveIndexStatus.INDEXED.toCode());
      mDriveObserverManager.fireEvent(Optional.of(nodeId), Optional.empty(), info, DriveEventType.Index_Ready);
    }
    catch (SQLException e)
    {
      throw new DriveDbException(e);
    }
  }

  public void deleteIndex(DriveNodeId nodeId) throws DriveError
  {
    Indexer indexer = null;
    try
    {
      indexer = getIndexStore().openIndexer();
      ZELog.drive.debug(String.format("Removing %s index document", nodeId.getUuid()));
      // Uses the same key array as index().
      indexer.deleteDocument(new Object[]{"ZxDrive", nodeId.getUuid()});
    } catch (Exception e) {
      throw new DriveIndexException(e);
    }
    finally {
      ZEUtils.closeQuietly(indexer);
    }

    try
    {
      mStatements.updateIndexStatus(nodeId.getUuid(), DriveIndexStatus.NOT_INDEXED.toCode());
    }
    catch (SQLException e)
    {
      throw new DriveDbException(e);
    }
  }


  /**
   * For example, tokens ["\"annual report\"", "draft"] require the phrase annual report and a word
   * containing draft, each in any of the three fields.
   */
  public TopDocs search(IndexSearcher indexSearcher, List<String> tokens) throws IOException
  {
    Query query = toLuceneQuery(tokens);
    return search( indexSearcher, query);
  }

  public TopDocs search(IndexSearcher indexSearcher, Query luceneQuery) throws IOException
  {
    return indexSearcher.search(luceneQuery, 5000, "node_id");
  }

  private Query toLuceneQuery(List<String> tokens)
  {
    BooleanQuery.Builder query = new BooleanQuery.Builder();

    for (String token : tokens)
    {
      // A token wrapped in double quotes becomes a phrase; unwrap strips the quotes before
      // analysis.
      boolean    isLiteral    = token.startsWith("\"") && token.endsWith("\"");
      String     unquotedText = StringUtils.unwrap(token, '\"');
      // The text runs through the analyzer supplied by the mailbox index, and a quoted token may
      // yield several words.
      List<String> subTokens  = getAnalyzedTokens(getMailboxIndex().getAnalyzer(), unquotedText);

      if (isLiteral)
      {
        BooleanQuery.Builder wildcard = new BooleanQuery.Builder();
        wildcard.add(generatePhraseQuery("l.content", subTokens), BooleanClause.Occur.SHOULD);
        wildcard.add(generatePhraseQuery("subject", subTokens), BooleanClause.Occur.SHOULD);
        wildcard.add(generatePhraseQuery("filename", subTokens), BooleanClause.Occur.SHOULD);
        // Each token adds a MUST clause, so all tokens must match, while the three fields are
        // SHOULD alternatives within it.
        query.add(wildcard.build(), BooleanClause.Occur.MUST);
      }
      else
      {
        for (String singleWord : subTokens)
        {
          BooleanQuery.Builder wildcard = new BooleanQuery.Builder();
          // Each analyzed word of an unquoted token becomes its own MUST clause and is wrapped as
          // *word*, so it matches anywhere inside a term.
          wildcard.add(new WildcardQuery(new Term("l.content", StringUtils.wrap(singleWord, '*'))), BooleanClause.Occur.SHOULD);
          wildcard.add(new WildcardQuery(new Term("subject", StringUtils.wrap(singleWord, '*'))), BooleanClause.Occur.SHOULD);
          wildcard.add(new WildcardQuery(new Term("filename", StringUtils.wrap(singleWord, '*'))), BooleanClause.Occur.SHOULD);
          query.add(wildcard.build(), BooleanClause.Occur.MUST);
        }
      }
    }

    // only match documents that carry a node id
    query.add(new WildcardQuery(new Term("node_id", "*")), BooleanClause.Occur.MUST);

    return query.build();
  }

  private List<String> getAnalyzedTokens(Analyzer analyzer, String text)
  {
    List<String> terms = Lists.newArrayList();
    // Text is tokenized as the l.content field.
    TokenStream tokenStream = analyzer.tokenStream("l.content", new StringReader(text));
    CharTermAttribute charTermAttribute = tokenStream.addCharTermAttribute();
    try
    {
      // The reset, incrementToken loop and end calls follow the order the token stream requires.
      tokenStream.reset();
      while (tokenStream.incrementToken())
      {
        terms.add(charTermAttribute.toString());
      }
      tokenStream.end();
    }
    catch (IOException e)
    {
      // On IOException the error is logged and the terms collected so far are returned, so the
      // query is built from fewer words.
      ZELog.drive.err("Failed to tokenize text=" + text + " Exception=" + ZEUtils.exceptionToString(e));
    }
    finally
    {
      ZEUtils.closeQuietly(tokenStream);
    }
    return terms;
  }

  private PhraseQuery generatePhraseQuery(String field, List<String> tokens)
  {
    PhraseQuery phraseQuery = new PhraseQuery();
    // Terms are added in list order, so the phrase matches them as consecutive words in that
    // order.
    for (String term : tokens)
    {
      phraseQuery.add(new Term(field, term));
    }
    return phraseQuery;
  }

  private DataSource getDataSource(final String contentType, final String fileName, final ThrowingSupplier<InputStream, IOException> contentStream)
  {
    // The data source is read-only, and each getInputStream call invokes the supplier again,
    // opening a fresh content stream.
    return new DataSource()
    {
      @Override
      public InputStream getInputStream() throws IOException
      {
        return contentStream.get();
      }

      @Override
      public OutputStream getOutputStream() throws IOException
      {
        throw new UnsupportedOperationException();
      }

      @Override
      public String getContentType()
      {
        return contentType;
      }

      @Override
      public String getName()
      {
        return fileName;
      }
    };
  }
}
