/*
 * Builds a JPEG thumbnail for image files. It reads the node's content through the drive accessor,
 * scales it with ImageConverter to the requested size, and returns the result as a new in-memory
 * reader.
 */
package com.jalretia.modules.drive.preview;

import com.google.common.net.MediaType;
import com.google.inject.Inject;
import com.jalretia.annotations.CustomInstanceBinding;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.images.ImageConverter;
import com.jalretia.lib.images.Size;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.lib.vfs.InputStreamReaderFactory;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.accessor.DriveAccessor;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.PreviewGenerationError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DrivePreviewerImage implements Previewer {

    private final InputStreamReaderFactory mInputStreamReaderFactory;
    private final DriveAccessorProvider    mDriveAccessorProvider;
    private final ImageConverter           mImageConverter;

    @Inject
    public DrivePreviewerImage(
            InputStreamReaderFactory inputStreamReaderFactory,
            @CustomInstanceBinding DriveAccessorProvider driveAccessorProvider
    ){
        mInputStreamReaderFactory = inputStreamReaderFactory;
        mDriveAccessorProvider = driveAccessorProvider;
        mImageConverter = new ImageConverter();
    }


    @Override
    public FileStreamReader buildPreview ( DriveNodeId driveNodeId, PreviewSize previewSize ) throws DriveError {

        // Declared outside the try so that finally can close it whether or not conversion
        // succeeds; it is still null if the accessor call fails before assignment.
        InputStream is = null;
        try {
            DriveAccessor accessor = mDriveAccessorProvider.get( driveNodeId );
            final FileStreamReader fileStreamReader = accessor.content( driveNodeId.getOwner(),
                    driveNodeId,
                    Optional.sEmptyInstance
            );
            is = new InputStreamFileReaderWrapper( fileStreamReader );
            // The whole thumbnail is encoded into memory and then copied into a fresh array for
            // the returned reader. The source stream can therefore be closed in finally without
            // affecting the result.
            final ByteArrayOutputStream preview = mImageConverter.generateThumbnail(
                    is,
                    new Size( previewSize.getWidth(), previewSize.getHeight() ),
                    "jpg"
            );
            return mInputStreamReaderFactory.create( new ByteArrayInputStream( preview.toByteArray() ) );
        } catch ( IOException e ) {
            throw new PreviewGenerationError( driveNodeId.getUuid(), e );
        }
        finally {
            ZEUtils.closeQuietly( is );
        }
    }

    @Override
    public boolean canGeneratePreview ( MediaType mediaType ) {
        return mediaType.is( MediaType.ANY_IMAGE_TYPE );
    }


    @Override
    public long maxSize() {
        // 20971520 bytes is 20 MiB, twice the limit of the PDF and document previewers.
        return 20971520L;
    }

}
