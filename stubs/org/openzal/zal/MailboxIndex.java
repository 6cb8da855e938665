/*
 * Stand-in for the host mail server's ZAL layer: MailboxIndex, the text index of a mailbox: its
 * analyzer and the index store in the mailbox's directory on its index volume.
 */
package org.openzal.zal;

import org.openzal.zal.lucene.analysis.Analyzer;
import org.openzal.zal.lucene.index.IndexStore;

import java.io.File;

public class MailboxIndex
{
  private final Mailbox mMailbox;

  MailboxIndex(Mailbox mailbox)
  {
    mMailbox = mailbox;
  }

  public Analyzer getAnalyzer()
  {
    return new Analyzer();
  }

  public IndexStore getIndexStore()
  {
    StoreVolume volume = new VolumeManager().getById(String.valueOf(mMailbox.getIndexVolume()));
    return new IndexStore(new File(volume.getMailboxDir(mMailbox.getId(), StoreVolume.TYPE_INDEX)));
  }
}
