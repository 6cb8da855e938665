/*
 * Turns redo-log operations into message containers and replays received containers through a
 * single set of injected action handlers. Each build method hands a RedoableOp, or ids taken from
 * it by a caller-supplied extractor, to one handler's buildMessage and returns that Optional
 * unchanged. replicateAction goes the other way: it reads the account id and the action name from
 * a container and opens an account log context. It then resolves the handler by name through
 * retrieveReplicator and calls that handler's replicate. The handlers are held in final fields set
 * once by injection, and the building and replaying paths share them.
 */
package com.jalretia.modules.ha.actions;

import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.ha.HAReplicaProducer;
import com.jalretia.modules.ha.actions.auth.HAAuditData;
import com.jalretia.modules.ha.actions.auth.HAAuthRelatedTables;
import com.jalretia.modules.ha.actions.eas.HAMobileDevices;
import com.jalretia.modules.ha.actions.zimbra.HAAlterItemTag;
import com.jalretia.modules.ha.actions.zimbra.HAColorItem;
import com.jalretia.modules.ha.actions.zimbra.HACreateTag;
import com.jalretia.modules.ha.actions.zimbra.HADataSourceItem;
import com.jalretia.modules.ha.actions.zimbra.HADeleteFromDumpster;
import com.jalretia.modules.ha.actions.zimbra.HADeleteItem;
import com.jalretia.modules.ha.actions.zimbra.HAMailboxWithRelatedTables;
import com.jalretia.modules.ha.actions.zimbra.HAModifySavedSearch;
import com.jalretia.modules.ha.actions.zimbra.HAMultiItem;
import com.jalretia.modules.ha.actions.zimbra.HAPurgeImapDeleted;
import com.jalretia.modules.ha.actions.zimbra.HARenameMailbox;
import com.jalretia.modules.ha.actions.zimbra.HASetFolderUrl;
import com.jalretia.modules.ha.actions.zimbra.HASetItemTags;
import com.jalretia.modules.ha.actions.zimbra.HASetMailboxConfig;
import com.jalretia.modules.ha.actions.zimbra.HASingleItem;
import com.jalretia.modules.ha.actions.zimbra.HAZimbraAction;
import com.jalretia.modules.ha.actions.zimbra.HAZimbraMailItemWithRelatedTables;
import com.jalretia.modules.ha.actions.zimbra.HAZimbraTags;
import com.jalretia.modules.ha.auth.AuthActions;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;

import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.redolog.op.RedoableOp;

public class HAOperationFactory
{
  /**
   * Container key whose String value names the handler; replicateAction reads it and
   * retrieveReplicator matches it case-sensitively against its fixed names.
   */
  public static final String ACTION = "action";

  private final Provisioning                   provisioning;
  private final HAAlterItemTag                 alterItemTag;
  private final HASingleItem                   singleItem;
  private final HAMultiItem                    multiItem;
  private final HACreateTag                    createTagAction;
  private final HAModifySavedSearch            modifySavedSearch;
  private final HAColorItem                    colorItem;
  private final HADeleteItem                   deleteItem;
  private final HADeleteFromDumpster           deleteFromDumpster;
  private final HARenameMailbox                renameMailbox;
  private final HAPurgeImapDeleted             purgeImapDeleted;
  private final HASetFolderUrl                 setFolderUrl;
  private final HASetMailboxConfig             setMailboxConfig;
  private final HASetItemTags                  setItemTags;
  private final HAMobileDevices                mobileDevices;
  private final HADataSourceItem               dataSourceItem;
  private final HAZimbraTags                   zimbraTags;
  private final HAMailboxWithRelatedTables     mailboxWithRelatedTables;
  private final HAZimbraMailItemWithRelatedTables mailItemWithRelatedTables;
  private final HAAuthRelatedTables            authRelatedTables;
  private final HAAuditData                    auditData;
  private final AuthActions                    authActions;

  /**
   * All handlers arrive through injection and are stored without checks; the parameter order
   * differs from the field order, so match them by name when adding one.
   */
  @Inject
  public HAOperationFactory(
    Provisioning provisioning,
    HAAlterItemTag alterItemTag,
    HASingleItem singleItem,
    HAMultiItem multiItem,
    HACreateTag createTagAction,
    HAModifySavedSearch modifySavedSearch,
    HAColorItem colorItem,
    HADeleteItem deleteItem,
    HASetMailboxConfig setMailboxConfig,
    HADeleteFromDumpster deleteFromDumpster,
    HARenameMailbox renameMailbox,
    HAPurgeImapDeleted purgeImapDeleted,
    HASetFolderUrl setFolderUrl,
    HASetItemTags setItemTags,
    HAMobileDevices mobileDevices,
    HADataSourceItem dataSourceItem,
    HAZimbraTags zimbraTags,
    HAMailboxWithRelatedTables mailboxWithRelatedTables,
    HAZimbraMailItemWithRelatedTables mailItemWithRelatedTables,
    HAAuthRelatedTables authRelatedTables,
    HAAuditData auditData,
    AuthActions authActions
  )
  {
    this.provisioning = provisioning;
    this.alterItemTag = alterItemTag;
    this.singleItem = singleItem;
    this.multiItem = multiItem;
    this.createTagAction = createTagAction;
    this.modifySavedSearch = modifySavedSearch;
    this.colorItem = colorItem;
    this.deleteItem = deleteItem;
    this.setMailboxConfig = setMailboxConfig;
    this.deleteFromDumpster = deleteFromDumpster;
    this.renameMailbox = renameMailbox;
    this.purgeImapDeleted = purgeImapDeleted;
    this.setFolderUrl = setFolderUrl;
    this.setItemTags = setItemTags;
    this.mobileDevices = mobileDevices;
    this.dataSourceItem = dataSourceItem;
    this.zimbraTags = zimbraTags;
    this.mailboxWithRelatedTables = mailboxWithRelatedTables;
    this.mailItemWithRelatedTables = mailItemWithRelatedTables;
    this.authRelatedTables = authRelatedTables;
    this.auditData = auditData;
    this.authActions = authActions;
  }

  public Optional<IContainer> buildAlterItemTagContainer(final RedoableOp op)
  {
    // The handler's Optional is returned unchanged, so an empty result reaches the caller as
    // empty.
    return this.alterItemTag.buildMessage(op);
  }

  public Optional<IContainer> buildGenericSingleItemContainer(
    final RedoableOp op,
    final HAReplicaProducer.ItemIdExtractor extractItemId
  )
  {
    // The extractor is called once, and its item id is paired with the operation's mailbox id, so
    // the handler gets both ids and not the operation itself.
    return this.singleItem.buildMessage(Pair.of(op.getMailboxId(), extractItemId.extract(op)));
  }

  public Optional<IContainer> buildGenericMultiItemContainer(
    final RedoableOp op,
    final HAReplicaProducer.MultiItemIdExtractor extractItemId
  )
  {
    // The extractor's result is passed on as is; unlike the single-item path, no mailbox id is
    // added here.
    return this.multiItem.buildMessage(extractItemId.extract(op));
  }

  public Optional<IContainer> buildCreateTagContainer(
    final RedoableOp op,
    final HAReplicaProducer.ItemIdExtractor extractItemId
  )
  {
    // The whole operation travels with the extracted id, so the tag handler can read more of the
    // operation than the id alone.
    return this.createTagAction.buildMessage(Pair.of(op, extractItemId.extract(op)));
  }


  public Optional<IContainer> buildModifySavedSearchContainer(final RedoableOp op)
  {
    return this.modifySavedSearch.buildMessage(op);
  }

  public Optional<IContainer> buildColorItemContainer(final RedoableOp op)
  {
    return this.colorItem.buildMessage(op);
  }

  public Optional<IContainer> buildDeleteItemContainer(final RedoableOp op)
  {
    return this.deleteItem.buildMessage(op);
  }

  public Optional<IContainer> buildDeleteFromDumpsterContainer(
    final RedoableOp op,
    final HAReplicaProducer.MultiItemIdExtractor extractItemId
  )
  {
    // Uses a multi-item extractor, the same as the generic multi-item path, and passes its result
    // straight to the dumpster handler.
    return this.deleteFromDumpster.buildMessage(extractItemId.extract(op));
  }

  public Optional<IContainer> buildRenameMailboxContainer(final RedoableOp op)
  {
    return this.renameMailbox.buildMessage(op);
  }

  public Optional<IContainer> buildPurgeImapDeletedContainer(final RedoableOp op)
  {
    return this.purgeImapDeleted.buildMessage(op);
  }

  public Optional<IContainer> buildSetFolderUrlContainer(final RedoableOp op)
  {
    return this.setFolderUrl.buildMessage(op);
  }

  /**
   * The result is raw-typed because the handlers take different input types; callers may only use
   * replicate, since the input type of buildMessage is unknown here. Several names select handlers
   * that have no build method in this class, for example the ones ending in "ForScan". Because
   * Java switch on a String throws NullPointerException for null, a missing action name fails
   * here.
   */
  public HAAction retrieveReplicator(final String action)
  {
    switch (action)
    {
      case "alterTags":
        return this.alterItemTag;
      case "zimbraSingleItem":
        return this.singleItem;
      case "zimbraMultiItem":
        return this.multiItem;
      case "createTag":
        return this.createTagAction;
      case "modifySavedSearch":
        return this.modifySavedSearch;
      case "colorItem":
        return this.colorItem;
      case "zimbraDeleteItem":
        return this.deleteItem;
      case "SetConfig":
        return this.setMailboxConfig;
      case "deleteFromDumpster":
        return this.deleteFromDumpster;
      case "renameMailbox":
        return this.renameMailbox;
      case "purgeImapDeleted":
        return this.purgeImapDeleted;
      case "setFolderUrl":
        return this.setFolderUrl;
      case "setItemTags":
        return this.setItemTags;
      case "EASDevice":
        return this.mobileDevices;
      case "dataSourceItems":
        return this.dataSourceItem;
      case "zimbraTagForScan":
        return this.zimbraTags;
      case "zimbraMailboxForScan":
        return this.mailboxWithRelatedTables;
      case "zimbraItemForScan":
        return this.mailItemWithRelatedTables;
      case "authRelatedForScan":
        return this.authRelatedTables;
      case "auditRelatedForScan":
        return this.auditData;
      // The auth handlers are not fields; each lookup asks authActions for the handler again.
      case "AuthAuditLog":
        return this.authActions.getAuditLogAction();
      case "AuthAddCredential":
        return this.authActions.getAddCredentialAction();
      case "AuthAddCredentials":
        return this.authActions.getAddCredentialsAction();
      case "AuthDeleteAccountCredentials":
        return this.authActions.getDeleteAccountCredentialsAction();
      case "AuthDeleteCredential":
        return this.authActions.getDeleteCredentialAction();
      case "AuthUpdateCredential":
        return this.authActions.getUpdateCredentialAction();
      case "AuthRemoveCredentialsByAccountId":
        return this.authActions.getRemoveCredentialsByAccountIdAction();
      case "AuthRemoveTokensByUser":
        return this.authActions.getRemoveTokensByUserAction();
      case "AuthRemoveTokensByCredential":
        return this.authActions.getRemoveTokensByCredentialAction();
      case "AuthAddToken":
        return this.authActions.getAddTokenAction();
      case "AuthDeleteToken":
        return this.authActions.getDeleteTokenAction();
      case "AuthActivateToken":
        return this.authActions.getActivateTokenAction();
      case "AuthDeactivateToken":
        return this.authActions.getDeactivateTokenAction();
      case "AuthUpdateTokenActive":
        return this.authActions.getUpdateTokenActiveAction();
      case "AuthAddTrustedDevice":
        return this.authActions.getAddTrustedDeviceAction();
      case "AuthRemoveTrustedDeviceByAccountId":
        return this.authActions.getRemoveTrustedDeviceByAccountIdAction();
      case "AuthRemoveTrustedDeviceByDeviceIdOrAccountId":
        return this.authActions.getRemoveTrustedDeviceByDeviceIdOrAccountIdAction();
      case "AuthAddOtpAndStaticCodes":
        return this.authActions.getAddOtpAndStaticCodesAction();
      case "AuthDeleteOtp":
        return this.authActions.getDeleteOtpAction();
      case "AuthUpdateOTP":
        return this.authActions.getUpdateOtpHAAction();
      case "AuthDeleteStaticCodes":
        return this.authActions.getDeleteStaticCodesHAAction();
      // Any unmatched name, including a different letter case such as "setconfig" instead of
      // "SetConfig", ends up here with no message; replicateAction logs it through the mapError
      // step.
      default:
        throw new UnsupportedOperationException();
    }
  }

  public void replicateAction(final IContainer action)
  {
    // A value that is not a String throws ClassCastException here, before the try block, so it
    // goes to the caller.
    final String accountId = (String) action.get(HAZimbraAction.ACCOUNT_ID);

    // This lookup and the context setup below run outside the try block, so whatever they throw
    // reaches the caller and the finally block never runs for them.
    final Account account = this.provisioning.assertAccountById(accountId);
    // Freezing the context tags every log line written during replication with this account and
    // the operation name "replica" until end() is called.
    CurrentZeLogContext.begin().setAccount(account).setOperationName("replica").freeze();

    final String actionName = (String) action.get(ACTION);

    try
    {
      // The handler lookup is wrapped so that an unknown name becomes an error value. mapError
      // logs it and returns the same error, flatMap calls replicate with the original container,
      // and ifFailure logs the replication error. The final Try is discarded, so a caller only
      // learns of a failure from the logs.
      Try.<HAAction<?>>of(() -> this.retrieveReplicator(actionName))
          .mapError(
              e -> {
                ZELog.ha.err("Unable to retrieve replicator for action " + actionName);
                return e;
              }
          ).flatMap(
            replicator ->
              replicator.replicate(accountId, action)
          ).ifFailure(
            e -> ZELog.ha.err("Unable to replicate action " + actionName + " " + ZEUtils.exceptionToString(e))
          );
    }
    finally
    {
      // Closes the context opened above on both success and failure, so that later log lines on
      // this thread do not carry this account.
      CurrentZeLogContext.end();
    }
  }

  public Optional<IContainer> buildSetMailboxConfigMessage(final RedoableOp op)
  {
    // Reached on the replay side through the name "SetConfig", while this method builds the
    // outgoing container from the redo operation.
    return this.setMailboxConfig.buildMessage(op);
  }

  public Optional<IContainer> buildSetItemTagsContainer(final RedoableOp op)
  {
    return this.setItemTags.buildMessage(op);
  }

  public Optional<IContainer> buildDbDeviceMessage(final byte insert, final IContainer container)
  {
    // The byte flag and the device container are passed through together, untouched; this class
    // does not read either of them.
    return this.mobileDevices.buildMessage(Pair.of(insert, container));
  }

  public Optional<IContainer> buildDataSourceItem(
    final String accountId,
    final IContainerList<IContainer> dataSourceItems
  )
  {
    // Unlike the other build methods, no RedoableOp is involved: the caller supplies the account
    // id and the item list, and they are paired for the handler as given.
    return dataSourceItem.buildMessage(Pair.of(accountId, dataSourceItems));
  }
}
