/*
 * Answers a SOAP request that creates an empty document. First it checks the licence and the file
 * extension. It then resolves the requester and the parent folder and refuses accounts in
 * maintenance. It loads the template from the class path, picks a MIME type and uploads through
 * the accessor chosen for the parent. Failures are not thrown; they are set on the exception
 * container. The template stream is closed in the finally block on every path, including the early
 * returns.
 */
package com.jalretia.modules.docs.document;

import com.google.inject.Inject;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Optional;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.InputStreamReaderFactory;
import com.jalretia.modules.docs.lib.Utils;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveUtils;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.utils.DriveNameConflictStrategy;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.utils.MimeUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.mime.MediaType;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

/**
 * The drive counterpart of DocumentHandler: creates a new empty document, from the template of its
 * extension, in a drive folder ("parentNodeId", the requester's root by default). A name already
 * in the folder gets a new one. The new file is an autosave, so the first real save replaces the
 * empty template.
 */
public class DriveDocumentHandler implements SoapHandler
{
  private final DriveUserFactory         mDriveUserFactory;
  private final DriveAccessorProvider    mDriveAccessorProvider;
  private final InputStreamReaderFactory mInputStreamReaderFactory;
  private final LicenseManager           mLicenseManager;

  @Inject
  public DriveDocumentHandler(
    DriveUserFactory driveUserFactory,
    DriveAccessorProvider driveAccessorProvider,
    InputStreamReaderFactory inputStreamReaderFactory,
    LicenseManager licenseManager
  )
  {
    mDriveUserFactory = driveUserFactory;
    mDriveAccessorProvider = driveAccessorProvider;
    mInputStreamReaderFactory = inputStreamReaderFactory;
    mLicenseManager = licenseManager;
  }

  @Override
  public void handleRequest(
    final ZimbraContext zimbraContext,
    final SoapResponse soapResponse,
    final ZimbraExceptionContainer zimbraExceptionContainer
  )
  {
    // The licence is checked before any parameter is read, so an unlicensed request gets an empty
    // response and an exception on the container.
    if (!mLicenseManager.getLicense().isModuleLicensed(ModuleName.DOCS.getModuleName()))
    {
      ZELog.docs.warn("Docs is not licensed, empty response");
      zimbraExceptionContainer.setException(new Exception("Docs is not licensed"));
      return;
    }

    // With the default name, the extension is "odt" and the template read below is
    // "docs/empty.odt".
    String fileName = zimbraContext.getParameter("fileName", "new_document.odt");
    String contentType = zimbraContext.getParameter("contentType", "");
    String fileExtension = Utils.getExtensionFromName(fileName);
    // The extension becomes part of the class-path resource name below, so a name without an
    // extension, or one whose extension holds a path separator, is refused before any resource is
    // opened.
    if (fileExtension == null || fileExtension.contains("/") || fileExtension.contains("\\"))
    {
      zimbraExceptionContainer.setException(new IllegalArgumentException("Invalid file extension"));
      return;
    }

    InputStream inputStream = null;
    try
    {
      final DriveZimbraAccount requester =
        mDriveUserFactory.createFromZimbraAccountId(zimbraContext.getAuthenticatedAccontId());
      // Without "parentNodeId", the parent is the requester's LOCAL_ROOT, built from the
      // requester's uuid.
      final DriveNodeId parent = DriveNodeId.fromString(
        zimbraContext.getParameter("parentNodeId", DriveNodeId.buildString(requester.getUuid(), "LOCAL_ROOT")),
        mDriveUserFactory
      );
      // The check is made on the owner of the parent, which may not be the requester. It throws
      // DriveAccountInMaintenanceError, which lands in the catch below.
      DriveUtils.isAccountInMaintenanceMode(parent.getOwner().getAccount());

      inputStream = DriveDocumentHandler.class.getClassLoader().getResourceAsStream("docs/empty." + fileExtension);
      // An extension with no bundled template, for example "x.xyz", ends here with an
      // IllegalArgumentException.
      if (inputStream == null)
      {
        zimbraExceptionContainer.setException(new IllegalArgumentException("No empty document of type " + fileExtension));
        return;
      }
      // An empty contentType falls back to detection from the file name, and then to
      // "application/octet-stream".
      String mimeType = contentType.isEmpty()
        ? MimeUtils.detectMimeFromFileNameOrDefault(fileName, "application/octet-stream")
        : contentType;

      // The accessor is chosen for the parent node, so a folder held elsewhere is handled by that
      // accessor.
      DriveNodeId nodeId = mDriveAccessorProvider.get(parent).upload(
        requester,
        parent,
        mInputStreamReaderFactory.create(inputStream),
        fileName,
        MediaType.parse(mimeType),
        Optional.empty(),
        true,
        DriveNameConflictStrategy.Rename
      );

      SoapResponse node = soapResponse.createNode("document");
      node.setValue("nodeId", nodeId.toString());
      // The account id is taken from the new node's owner, so it is the parent's owner rather than
      // the requester when the two differ.
      node.setValue("accountId", nodeId.getOwner().getUuid());
    }
    catch (Exception e)
    {
      zimbraExceptionContainer.setException(e);
    }
    finally
    {
      // A failure while closing the stream is ignored, so it cannot replace the response or the
      // exception already set.
      if (inputStream != null)
      {
        try
        {
          inputStream.close();
        }
        catch (IOException e)
        {
          // nothing to do
        }
      }
    }
  }

  @Override
  public boolean needsAdminAuthentication(final ZimbraContext zimbraContext)
  {
    return false;
  }

  /**
   * Any authenticated user may call this; admin rights are not needed.
   */
  @Override
  public boolean needsAuthentication(final ZimbraContext zimbraContext)
  {
    return true;
  }
}
