/*
 * Carries a saved-search metadata change from one node to another. On the sending side,
 * buildMessage pulls the item id out of a redo operation, loads that item's full info and packs
 * its metadata and default fields into a message. On the receiving side, internalReplicate writes
 * that metadata, mod_metadata and change_date straight into the item's row in the mailbox group's
 * mail_item table and commits.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZimbraDatabaseHelper;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.openzal.zal.Connection;
import org.openzal.zal.FullItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.ZimbraDatabase;
import org.openzal.zal.redolog.RedoLogOutput;
import org.openzal.zal.redolog.op.RedoableOp;

public class HAModifySavedSearch extends HAZimbraAction<RedoableOp>
{
    public static final String NAME = "modifySavedSearch";
    private static final String METADATA_FIELD = "metadata";
    /**
     * The %s is filled with the group number derived from the mailbox id. The WHERE clause limits
     * the update to one item of one mailbox, and when no row matches, nothing changes and no error
     * is raised.
     */
    private static final String UPDATE_MAIL_ITEM = "UPDATE mboxgroup%s.mail_item SET metadata = ?, mod_metadata = ?, change_date = ? WHERE mailbox_id = ? AND id = ?";

    private final ZimbraDatabaseHelper zimbraDatabaseHelper;
    private final DatabaseAccessor databaseAccessor;

    @Inject
    public HAModifySavedSearch(
        final MailboxManager mailboxManager,
        final ZimbraDatabaseHelper zimbraDatabaseHelper,
        final DatabaseAccessor databaseAccessor,
        final Provisioning provisioning
    )
    {
        super(mailboxManager, provisioning);
        this.zimbraDatabaseHelper = zimbraDatabaseHelper;
        this.databaseAccessor = databaseAccessor;
    }

    @Override
    protected void internalReplicate(IContainer message, Mailbox mbox)
    {
        final int itemId = ((Long) message.get(ITEM_ID)).intValue();
        final int modMetadata = ((Long) message.get(MOD_METADATA)).intValue();
        // A message without a change date writes 0 into change_date.
        final long changeDate = message.getOrDefault(CHANGE_DATE, 0L).longValue();
        final int mboxId = mbox.getId();
        final String metadata = (String) message.get(METADATA_FIELD);

        zimbraDatabaseHelper.withConnection( connection -> {
            final PreparedStatement updateMailItemStatement = connection.prepareStatement(
                String.format(
                    UPDATE_MAIL_ITEM, ZimbraDatabase.getMailboxGroupFromMailboxId(mboxId)
                )
            );
            updateMailItemStatement.setString(1, metadata);
            updateMailItemStatement.setInt(2, modMetadata);
            updateMailItemStatement.setLong(3, changeDate);
            updateMailItemStatement.setInt(4, mboxId);
            updateMailItemStatement.setInt(5, itemId);
            updateMailItemStatement.execute();
            connection.commit();
            return null;
        }).getOrThrow();
    }

    @Override
    public Optional<IContainer> buildMessage(final RedoableOp replicateObject) {
        final IContainer container = new Container();
        container.put("action", IContainer.Value.from(NAME));
        // Starts at -1. The reader overwrites it with each value it reads, so the last value read
        // during extractData is the id used for the lookup.
        final AtomicInteger itemId = new AtomicInteger(-1);
        final RedoLogOutput redoLogOutput = new RedoLogOutput()
        .addReader((ignored, read) -> itemId.set((Integer) read));
        final Mailbox mailbox = mailboxManager.getMailboxById(replicateObject.getMailboxId());

        // A failure inside the block ends in an empty Optional rather than a partial message.
        return Try.of(
            () -> {
                replicateObject.extractData(redoLogOutput);
                // Only one id is requested, so next() takes that item's info.
                final FullItemInfo itemInfo = databaseAccessor.buildFullItemInfo(
                    mailbox, Collections.singletonList(itemId.get())
                ).next();
                container.put(METADATA_FIELD, IContainer.Value.from(itemInfo.metadata));
                addDefaultData(container, mailbox.getAccount(), itemInfo);
                return Optional.of(container);
            }
        ).orElse(Optional.empty());
    }
}
