/*
 * Immutable holder for the options and collection id read by EmptyFolderContentsParser; the
 * constructor wraps each raw argument in an Optional, and the parser passes null for any child
 * element that never appeared.
 */
package com.jalretia.modules.mobile.v2.as.parsers.itemoperationsutils;

import com.jalretia.lib.Optional;

public class EmptyFolderContents {
    private final Optional<ItemOperationOptions> mOptions;
    private final Optional<String> mCollectionId;

    public EmptyFolderContents(ItemOperationOptions options, String collectionId) {
        mOptions = new Optional<>(options);
        mCollectionId = new Optional<>(collectionId);
    }

    public Optional<ItemOperationOptions> getOptions() {
        return mOptions;
    }

    public Optional<String> getCollectionId() {
        return mCollectionId;
    }
}
