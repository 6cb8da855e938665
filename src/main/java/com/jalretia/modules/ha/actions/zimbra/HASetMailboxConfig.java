/*
 * Replicates one mailbox metadata section between servers. buildMessage reads the section name and
 * metadata string from a redo-log operation into a container tagged with the "SetConfig" action
 * and the owning account id. internalReplicate applies such a container to the local
 * zimbra.mailbox_metadata table. A non-blank metadata value writes the row for the mailbox and
 * section, while an absent or blank one deletes that section. Failures while building fall back to
 * Optional.empty() through Try's orElse.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.jalretia.lib.Try;
import com.jalretia.lib.ZimbraDatabaseHelper;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.sql.PreparedStatement;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.redolog.RedoLogOutput;
import org.openzal.zal.redolog.op.RedoableOp;

public class HASetMailboxConfig extends HAZimbraAction<RedoableOp> {
  public static final String NAME = "SetConfig";
  private final ZimbraDatabaseHelper zimbraDatabaseHelper;

  /**
   * With REPLACE INTO, a row whose key matches an existing one replaces it instead of raising a
   * duplicate-key error, so replaying the same message is harmless.
   */
  private static final String SET_CONFIG =
      "REPLACE INTO zimbra.mailbox_metadata (mailbox_id,section,metadata) VALUES(?,?,?)";

  private static final String DELETE_CONFIG =
      "DELETE FROM zimbra.mailbox_metadata WHERE mailbox_id = ? AND section = ?";

  @Inject
  public HASetMailboxConfig(
      final MailboxManager mailboxManager,
      final ZimbraDatabaseHelper zimbraDatabaseHelper,
      final Provisioning provisioning) {
    super(mailboxManager, provisioning);
    this.zimbraDatabaseHelper = zimbraDatabaseHelper;
  }

  @Override
  public void internalReplicate(
      final IContainer message,
      final Mailbox mbox) {
    // The id comes from the receiving mailbox, not from the message, so rows are written under
    // this server's mailbox id.
    final int mboxId = mbox.getId();

    zimbraDatabaseHelper.withConnection(
        connection -> {
          // Blank or missing metadata means removal, so an empty metadata string is never stored.
          if (message.has("metadata") && StringUtils.isNotBlank(message.get("metadata"))) {
            try (final PreparedStatement ps = connection.prepareStatement(SET_CONFIG)) {
              ps.setInt(1, mboxId);
              ps.setString(2, message.get("section"));
              ps.setString(3, message.get("metadata"));
              return ps.execute();
            }
          } else {
            try (final PreparedStatement ps = connection.prepareStatement(DELETE_CONFIG)) {
              ps.setInt(1, mboxId);
              ps.setString(2, message.get("section"));
              return ps.execute();
            }
          }
        }
    ).getOrThrow();
  }

  @Override
  public Optional<IContainer> buildMessage(
      final RedoableOp op) {
    return Try.of(
        () -> {
          final int mboxId = op.getMailboxId();
          final IContainer container = new Container();
          container.put("action", IContainer.Value.from(NAME));

          // The mailbox is looked up only to get its account, whose id goes into the message under
          // ACCOUNT_ID.
          final Mailbox mailbox = mailboxManager.getMailboxById(mboxId);
          final Account account = mailbox.getAccount();

          container.put(ACCOUNT_ID, IContainer.Value.from(account.getId()));

          // Both readers ignore the index and cast the value to String; the first registered one
          // fills "section" and the second fills "metadata".
          final RedoLogOutput extractor =
              new RedoLogOutput()
                  .addReader((index, value) -> container.put("section", IContainer.Value.from((String) value)))
                  .addReader((index, value) -> container.put("metadata", IContainer.Value.from((String) value)));
          op.extractData(extractor);
          return Optional.of(container);
        }
    ).orElse(Optional.empty());
  }
}
