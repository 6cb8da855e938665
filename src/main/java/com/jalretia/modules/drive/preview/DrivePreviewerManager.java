/*
 * Keeps a registry of previewers and answers which one handles a media type, optionally within a
 * file-size limit.
 */
package com.jalretia.modules.drive.preview;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.google.common.net.MediaType;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Set;

import javax.annotation.Nonnull;

@Singleton
public class DrivePreviewerManager {

	/**
	 * The registry is a HashSet, so iteration order is unspecified: when several previewers match,
	 * registration order does not decide which one is returned. Registering the same instance
	 * twice keeps one entry.
	 */
	private final Set <Previewer> mPreviewers;

	@Inject
	public DrivePreviewerManager(){
		mPreviewers = Sets.newHashSet();
	}

	public void register ( Previewer previewer ) {
		mPreviewers.add( previewer );
	}

	public void unregister ( Previewer previewer ) {
		mPreviewers.remove( previewer );
	}

	/**
	 * Ignores size and returns any previewer that accepts the type, or null when none does.
	 */
	public Previewer getBestPreviewer ( @Nonnull MediaType mediaType ) {
		for ( Previewer previewer : mPreviewers ) {
			if ( previewer.canGeneratePreview( mediaType ) ) {
				return previewer;
			}
		}
		return null;
	}

	/**
	 * True if some previewer accepts the type and its maxSize is at least size; for example, a 15
	 * MiB image passes the image previewer's 20 MiB limit.
	 */
	public boolean canGenerate ( MediaType mediaType, long size ) {
		for ( Previewer previewer : mPreviewers ) {
			if ( previewer.canGeneratePreview( mediaType ) && previewer.maxSize() >= size ) {
				return true;
			}
		}
		return false;
	}

	@VisibleForTesting
	public int getSize () {
		return mPreviewers.size();
	}
}
