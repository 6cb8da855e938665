/*
 * Holds one injected HA replication action for each auth command: audit logs, credentials, tokens,
 * trusted devices, OTP and static codes. Every action arrives through the single injected
 * constructor and is stored in a final field, so the set is fixed once the object is built. The
 * getters return the same instances on every call. Most getters expose their action as HAAction
 * typed by its command model, so callers can replicate or build messages without knowing the
 * concrete class; the OTP-update and static-code-deletion getters return their concrete classes
 * instead.
 */
package com.jalretia.modules.ha.auth;

import com.jalretia.modules.ha.actions.HAAction;
import com.jalretia.modules.ha.auth.action.ActivateTokenHAAction;
import com.jalretia.modules.ha.auth.action.AddCredentialHAAction;
import com.jalretia.modules.ha.auth.action.AddCredentialsHAAction;
import com.jalretia.modules.ha.auth.action.AddOtpAndStaticCodesHAAction;
import com.jalretia.modules.ha.auth.action.AddTokenHAAction;
import com.jalretia.modules.ha.auth.action.AddTrustedDeviceHAAction;
import com.jalretia.modules.ha.auth.action.AuditLogHAAction;
import com.jalretia.modules.ha.auth.action.DeactivateTokenHAAction;
import com.jalretia.modules.ha.auth.action.DeleteAccountCredentialsHAAction;
import com.jalretia.modules.ha.auth.action.DeleteCredentialHAAction;
import com.jalretia.modules.ha.auth.action.DeleteOtpHAAction;
import com.jalretia.modules.ha.auth.action.DeleteStaticCodesHAAction;
import com.jalretia.modules.ha.auth.action.DeleteTokenHAAction;
import com.jalretia.modules.ha.auth.action.RemoveCredentialsByAccountIdHAAction;
import com.jalretia.modules.ha.auth.action.RemoveTokensByCredentialHAAction;
import com.jalretia.modules.ha.auth.action.RemoveTokensByUserHAAction;
import com.jalretia.modules.ha.auth.action.RemoveTrustedDeviceByAccountIdHAAction;
import com.jalretia.modules.ha.auth.action.RemoveTrustedDeviceByDeviceIdOrAccountIdHAAction;
import com.jalretia.modules.ha.auth.action.UpdateCredentialHAAction;
import com.jalretia.modules.ha.auth.action.UpdateOtpHAAction;
import com.jalretia.modules.ha.auth.action.UpdateTokenActiveHAAction;
import com.jalretia.modules.ha.auth.model.ActivateToken;
import com.jalretia.modules.ha.auth.model.AddCredential;
import com.jalretia.modules.ha.auth.model.AddCredentials;
import com.jalretia.modules.ha.auth.model.AddOtpAndStaticCodesCommand;
import com.jalretia.modules.ha.auth.model.AddToken;
import com.jalretia.modules.ha.auth.model.AddTrustedDevice;
import com.jalretia.modules.ha.auth.model.AuditLog;
import com.jalretia.modules.ha.auth.model.DeactivateToken;
import com.jalretia.modules.ha.auth.model.DeleteAccountCredentials;
import com.jalretia.modules.ha.auth.model.DeleteCredential;
import com.jalretia.modules.ha.auth.model.DeleteOtpCommand;
import com.jalretia.modules.ha.auth.model.DeleteToken;
import com.jalretia.modules.ha.auth.model.RemoveCredentialsByAccountId;
import com.jalretia.modules.ha.auth.model.RemoveTokensByCredential;
import com.jalretia.modules.ha.auth.model.RemoveTokensByUser;
import com.jalretia.modules.ha.auth.model.RemoveTrustedDeviceByAccountId;
import com.jalretia.modules.ha.auth.model.RemoveTrustedDeviceByDeviceIdOrAccountId;
import com.jalretia.modules.ha.auth.model.UpdateCredential;
import com.jalretia.modules.ha.auth.model.UpdateTokenActive;

import javax.inject.Inject;

public class AuthActions {
  private final AuditLogHAAction auditLogAction;
  private final AddCredentialHAAction addCredentialAction;
  private final AddCredentialsHAAction addCredentialsAction;
  /**
   * deleteAccountCredentialsAction and removeCredentialsByAccountIdAction are distinct actions,
   * each bound to its own command model, DeleteAccountCredentials and
   * RemoveCredentialsByAccountId.
   */
  private final DeleteAccountCredentialsHAAction deleteAccountCredentialsAction;
  private final DeleteCredentialHAAction deleteCredentialAction;
  private final UpdateCredentialHAAction updateCredentialAction;
  private final RemoveCredentialsByAccountIdHAAction removeCredentialsByAccountIdAction;
  /**
   * Token removal comes in two scopes, by user and by credential, each with its own action and
   * model.
   */
  private final RemoveTokensByUserHAAction removeTokensByUserAction;
  private final RemoveTokensByCredentialHAAction removeTokensByCredentialAction;
  private final AddTokenHAAction addTokenAction;
  private final DeleteTokenHAAction deleteTokenAction;
  /**
   * Activation and deactivation are separate actions from updateTokenActiveAction, each tied to
   * its own command model.
   */
  private final ActivateTokenHAAction activateTokenAction;
  private final DeactivateTokenHAAction deactivateTokenAction;
  private final UpdateTokenActiveHAAction updateTokenActiveAction;
  private final AddTrustedDeviceHAAction addTrustedDeviceAction;
  /**
   * Trusted-device removal has two actions: one keyed on account id alone, one on device id or
   * account id.
   */
  private final RemoveTrustedDeviceByAccountIdHAAction removeTrustedDeviceByAccountIdAction;
  private final RemoveTrustedDeviceByDeviceIdOrAccountIdHAAction removeTrustedDeviceByDeviceIdOrAccountIdAction;
  /**
   * OTP and static codes are added by one combined command but deleted by separate actions.
   */
  private final AddOtpAndStaticCodesHAAction addOtpAndStaticCodesAction;
  private final DeleteOtpHAAction deleteOtpAction;
  private final UpdateOtpHAAction updateOtpHAAction;
  private final DeleteStaticCodesHAAction deleteStaticCodesHAAction;

  /**
   * A direct call must pass all 21 actions in this order. None is checked for null, so a missing
   * one surfaces only when its getter's result is used.
   */
  @Inject
  public AuthActions(
      AuditLogHAAction auditLogAction,
      AddCredentialHAAction addCredentialAction,
      AddCredentialsHAAction addCredentialsAction,
      DeleteAccountCredentialsHAAction deleteAccountCredentialsAction,
      DeleteCredentialHAAction deleteCredentialAction,
      UpdateCredentialHAAction updateCredentialAction,
      RemoveCredentialsByAccountIdHAAction removeCredentialsByAccountIdAction,
      RemoveTokensByUserHAAction removeTokensByUserAction,
      RemoveTokensByCredentialHAAction removeTokensByCredentialAction,
      AddTokenHAAction addTokenAction,
      DeleteTokenHAAction deleteTokenAction,
      ActivateTokenHAAction activateTokenAction,
      DeactivateTokenHAAction deactivateTokenAction,
      UpdateTokenActiveHAAction updateTokenActiveAction,
      AddTrustedDeviceHAAction addTrustedDeviceAction,
      RemoveTrustedDeviceByAccountIdHAAction removeTrustedDeviceByAccountIdAction,
      RemoveTrustedDeviceByDeviceIdOrAccountIdHAAction removeTrustedDeviceByDeviceIdOrAccountIdAction,
      AddOtpAndStaticCodesHAAction addOtpAndStaticCodesAction,
      DeleteOtpHAAction deleteOtpAction,
      UpdateOtpHAAction updateOtpHAAction,
      DeleteStaticCodesHAAction deleteStaticCodesHAAction) {

    this.auditLogAction = auditLogAction;
    this.addCredentialAction = addCredentialAction;
    this.addCredentialsAction = addCredentialsAction;
    this.deleteAccountCredentialsAction = deleteAccountCredentialsAction;
    this.deleteCredentialAction = deleteCredentialAction;
    this.updateCredentialAction = updateCredentialAction;
    this.removeCredentialsByAccountIdAction = removeCredentialsByAccountIdAction;
    this.removeTokensByUserAction = removeTokensByUserAction;
    this.removeTokensByCredentialAction = removeTokensByCredentialAction;
    this.addTokenAction = addTokenAction;
    this.deleteTokenAction = deleteTokenAction;
    this.activateTokenAction = activateTokenAction;
    this.deactivateTokenAction = deactivateTokenAction;
    this.updateTokenActiveAction = updateTokenActiveAction;
    this.addTrustedDeviceAction = addTrustedDeviceAction;
    this.removeTrustedDeviceByAccountIdAction = removeTrustedDeviceByAccountIdAction;
    this.removeTrustedDeviceByDeviceIdOrAccountIdAction = removeTrustedDeviceByDeviceIdOrAccountIdAction;
    this.addOtpAndStaticCodesAction = addOtpAndStaticCodesAction;
    this.deleteOtpAction = deleteOtpAction;
    this.updateOtpHAAction = updateOtpHAAction;
    this.deleteStaticCodesHAAction = deleteStaticCodesHAAction;
  }

  /**
   * Returns the stored instance itself; no getter here builds a new action.
   */
  public HAAction<AuditLog> getAuditLogAction() {
    return auditLogAction;
  }

  public HAAction<AddCredential> getAddCredentialAction() {
    return addCredentialAction;
  }

  public HAAction<AddCredentials> getAddCredentialsAction() {
    return addCredentialsAction;
  }

  public HAAction<DeleteAccountCredentials> getDeleteAccountCredentialsAction() {
    return deleteAccountCredentialsAction;
  }

  public HAAction<DeleteCredential> getDeleteCredentialAction() {
    return deleteCredentialAction;
  }

  public HAAction<UpdateCredential> getUpdateCredentialAction() {
    return updateCredentialAction;
  }

  public HAAction<RemoveCredentialsByAccountId> getRemoveCredentialsByAccountIdAction() {
    return removeCredentialsByAccountIdAction;
  }

  public HAAction<RemoveTokensByUser> getRemoveTokensByUserAction() {
    return removeTokensByUserAction;
  }

  public HAAction<RemoveTokensByCredential> getRemoveTokensByCredentialAction() {
    return removeTokensByCredentialAction;
  }

  public HAAction<AddToken> getAddTokenAction() {
    return addTokenAction;
  }

  public HAAction<DeleteToken> getDeleteTokenAction() {
    return deleteTokenAction;
  }

  public HAAction<ActivateToken> getActivateTokenAction() {
    return activateTokenAction;
  }

  public HAAction<DeactivateToken> getDeactivateTokenAction() {
    return deactivateTokenAction;
  }

  public HAAction<UpdateTokenActive> getUpdateTokenActiveAction() {
    return updateTokenActiveAction;
  }

  public HAAction<AddTrustedDevice> getAddTrustedDeviceAction() {
    return addTrustedDeviceAction;
  }

  public HAAction<RemoveTrustedDeviceByAccountId> getRemoveTrustedDeviceByAccountIdAction() {
    return removeTrustedDeviceByAccountIdAction;
  }

  public HAAction<RemoveTrustedDeviceByDeviceIdOrAccountId> getRemoveTrustedDeviceByDeviceIdOrAccountIdAction() {
    return removeTrustedDeviceByDeviceIdOrAccountIdAction;
  }

  public HAAction<AddOtpAndStaticCodesCommand> getAddOtpAndStaticCodesAction() {
    return addOtpAndStaticCodesAction;
  }

  public HAAction<DeleteOtpCommand> getDeleteOtpAction() {
    return deleteOtpAction;
  }

  /**
   * Unlike the getters above, this returns the concrete UpdateOtpHAAction type rather than only
   * the HAAction view.
   */
  public UpdateOtpHAAction getUpdateOtpHAAction() {
    return updateOtpHAAction;
  }

  /**
   * Also returns its concrete class, as getUpdateOtpHAAction does.
   */
  public DeleteStaticCodesHAAction getDeleteStaticCodesHAAction() {
    return deleteStaticCodesHAAction;
  }
}
