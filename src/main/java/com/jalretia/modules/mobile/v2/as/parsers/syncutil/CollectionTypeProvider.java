/*
 * Maps a collection id to the type of item the collection holds, which CollectionsParser needs to
 * parse that collection's commands.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.modules.mobile.v2.as.ItemType;

public interface CollectionTypeProvider
{

  ItemType getTypeForCollectionId(String collectionId);

}
