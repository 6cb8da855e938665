/*
 * Renders the first page of a PDF at 75 DPI with PDFBox and scales that image to a JPEG thumbnail,
 * which is returned as an in-memory reader. Content comes from the drive accessor. Both the parsed
 * document and the source stream are closed when the call ends, whether it succeeds or fails.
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
import com.jalretia.modules.drive.exceptions.DriveException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class DrivePreviewerPdf implements Previewer {

    private final InputStreamReaderFactory mInputStreamReaderFactory;
    private final DriveAccessorProvider    mDriveAccessorProvider;
    private final ImageConverter           mImageConverter;

    @Inject
    public DrivePreviewerPdf(
            InputStreamReaderFactory inputStreamReaderFactory,
            @CustomInstanceBinding DriveAccessorProvider driveAccessorProvider
    ){
        mInputStreamReaderFactory = inputStreamReaderFactory;
        mDriveAccessorProvider = driveAccessorProvider;
        mImageConverter = new ImageConverter();
    }


    @Override
    public FileStreamReader buildPreview ( DriveNodeId driveNodeId, PreviewSize previewSize ) throws DriveError {

        InputStream is = null;
        // Kept outside the try so that finally can close it. It is closed before the stream it was
        // loaded from.
        PDDocument pddocument = null;
        try {
            DriveAccessor accessor = mDriveAccessorProvider.get( driveNodeId );
            final FileStreamReader fileStreamReader = accessor.content( driveNodeId.getOwner(),
                    driveNodeId,
                    Optional.sEmptyInstance
            );
            is = new InputStreamFileReaderWrapper( fileStreamReader );
            // The temp-file-only setting makes PDFBox buffer the parsed file in temporary files
            // instead of main memory.
            pddocument = PDDocument.load( is, MemoryUsageSetting.setupTempFileOnly() );
            PDFRenderer pdfRenderer = new PDFRenderer( pddocument );
            // Page index 0 is the first page. At 75 DPI a page 8 inches wide renders 600 pixels
            // wide before it is scaled to the preview size.
            final ByteArrayOutputStream preview = mImageConverter.generateThumbnail(
                    pdfRenderer.renderImageWithDPI( 0, 75.0f, ImageType.RGB ),
                    new Size( previewSize.getWidth(), previewSize.getHeight() ),
                    "jpg"
            );
            return mInputStreamReaderFactory.create( new ByteArrayInputStream( preview.toByteArray() ) );
        }
        catch ( IOException e ) {
            // Unlike the image previewer, an IOException here becomes a plain DriveException that
            // wraps only the cause.
            throw new DriveException( e );
        } finally {
            ZEUtils.closeQuietly( pddocument );
            ZEUtils.closeQuietly( is );
        }
    }

    @Override
    public boolean canGeneratePreview ( MediaType mediaType ) {
        // Only application/pdf matches.
        return mediaType.is( MediaType.PDF );
    }


    @Override
    public long maxSize() {
        // 10 MiB, the same cap as the document previewer.
        return 10485760L;
    }

}
