/*
 * Handles a SOAP request that creates a new, empty document in a mailbox folder and returns its
 * item id and account id in a "document" node. It checks the module license first, then reads
 * fileName, path and contentType, each with a default. It rejects an extension that contains a
 * path separator and builds the content from a bundled docs/empty template chosen by that
 * extension. On a name clash the name is incremented and creation is retried. Any other exception
 * is stored in the exception container instead of being thrown.
 */
package com.jalretia.modules.docs.document;

import com.google.inject.Inject;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.names.FilenameConflictResolver;
import com.jalretia.modules.docs.lib.Utils;

import java.io.IOException;
import java.io.InputStream;

import org.openzal.zal.Account;
import org.openzal.zal.Document;
import org.openzal.zal.Folder;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.ParsedDocument;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.AlreadyExistsException;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

public class DocumentHandler implements SoapHandler
{

  private final Provisioning      mProvisioning;
  private final MailboxManager    mMailboxManager;
  private final LicenseManager    mLicenseManager;
  private final Clock mClock;

  @Inject
  public DocumentHandler(
      Provisioning provisioning,
      MailboxManager mailboxManager,
      LicenseManager licenseManager,
      Clock clock)
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mLicenseManager = licenseManager;
    mClock = clock;
  }

  @Override
  public void handleRequest(
      final ZimbraContext zimbraContext,
      final SoapResponse soapResponse,
      final ZimbraExceptionContainer zimbraExceptionContainer)
  {
    // Unlicensed requests get an exception in the container and no response node.
    if (!mLicenseManager.getLicense().isModuleLicensed(ModuleName.DOCS.getModuleName()))
    {
      ZELog.docs.warn("Docs is not licensed, empty response");
      zimbraExceptionContainer.setException(new Exception("Docs is not licensed"));
      return;
    }

    String fileName = zimbraContext.getParameter("fileName", "new_document.odt");
    String path = zimbraContext.getParameter("path", "/Briefcase");
    String contentType = zimbraContext.getParameter("contentType", "");
    String fileExtension = Utils.getExtensionFromName(fileName);
    // The extension becomes part of a classpath resource name, so a slash or backslash could point
    // the lookup outside the docs/empty templates.
    if (fileExtension != null && (fileExtension.contains("/") || fileExtension.contains("\\")))
    {
      zimbraExceptionContainer.setException(new IllegalArgumentException("Invalid file extension"));
      return;
    }


    // The target account owns the mailbox, while the authenticated account's context performs the
    // folder lookup and the creation.
    final Account authenticatedAccount = mProvisioning.assertAccountById(
        zimbraContext.getAuthenticatedAccontId());
    final Account account = mProvisioning.assertAccountById(
        zimbraContext.getTargetAccountId());

    final Mailbox mailbox = mMailboxManager.getMailboxByAccount(account);

    InputStream inputStream = null;
    try
    {
      OperationContext operationContext = new OperationContext(authenticatedAccount);

      Folder folder = mailbox.getFolderByPath(operationContext, path);

      // Each AlreadyExistsException swaps in the name from FilenameConflictResolver and tries
      // again; for example, a clash on new_document.odt leads to another attempt under the
      // incremented name. The template stream is reopened on each pass because the previous one
      // was read and closed.
      while (true) {
        try {
          inputStream = DocumentHandler.class.getClassLoader()
              .getResourceAsStream("docs/empty."+fileExtension);

          ParsedDocument parsedDocument = new ParsedDocument(
              inputStream,
              fileName,
              contentType,
              mClock.now(),
              authenticatedAccount.getDisplayName(),
              ""
          );

          Document newDocument = mailbox.createDocument(
              operationContext,
              folder.getId(),
              parsedDocument,
              (byte) 8,
              0
          );

          // Uses the same section and key that the briefcase accessor reads, so the new empty
          // document starts flagged as an autosave. Its first real save then adds a revision and
          // deletes this one.
          Item.CustomMetadata customMetadata = new Item.CustomMetadata("zimbra_docs");
          customMetadata.put("is_autosave", String.valueOf(true));

          mailbox.setCustomData(
              operationContext,
              newDocument.getId(),
              newDocument.getType(),
              customMetadata
          );

          SoapResponse node = soapResponse.createNode("document");
          node.setValue("itemId", newDocument.getId());
          node.setValue("accountId", account.getId());
          break;
        } catch (AlreadyExistsException ignore) {
          fileName = FilenameConflictResolver.increamentFileName(fileName);
        } finally {
          if (inputStream != null) {
            try {
              inputStream.close();
            } catch (IOException ignore) {
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      zimbraExceptionContainer.setException(e);
    }
    finally
    {
      if (inputStream != null)
      {
        try
        {
          inputStream.close();
        }
        catch (IOException e)
        {
          // do nothing
        }
      }
    }
  }

  /**
   * Needs an authenticated user but no admin rights.
   */
  @Override
  public boolean needsAdminAuthentication(final ZimbraContext zimbraContext)
  {
    return false;
  }

  @Override
  public boolean needsAuthentication(final ZimbraContext zimbraContext)
  {
    return true;
  }
}
