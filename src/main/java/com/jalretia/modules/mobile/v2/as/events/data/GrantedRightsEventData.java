/*
 * Describes the rights granted on an item: an optional expiry, an owner, a template id, name and
 * description, and ten permission flags. The three non-JSON constructors set only the expiry,
 * owner and template fields, so every flag stays false until its setter is called; callers build
 * the object first and then set flags one by one. The JSON constructor instead receives every
 * field at once. The flags stay mutable after construction, while the other five fields are final.
 */
package com.jalretia.modules.mobile.v2.as.events.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;

public class GrantedRightsEventData {
  private final Optional<Long> mUtcExpireDate;
  private final String mOwner;
  private final String mTemplateDescription;
  private final String mTemplateId;
  private final String mTemplateName;

  /**
   * Each flag starts false; the JSON constructor overwrites all ten, while the other constructors
   * rely on this default until a setter runs.
   */
  private boolean mCanEdit = false;
  private boolean mCanExport = false;
  private boolean mCanExtract = false;
  private boolean mCanForward = false;
  private boolean mCanModifyRecipients = false;
  private boolean mIsOwner = false;
  private boolean mCanPrint = false;
  private boolean mCanAccessProgrammatically = false;
  private boolean mCanReplyAll = false;
  private boolean mCanReply = false;

  /**
   * Builds rights with no expiry by delegating with a no-argument Optional. The parameter order
   * here is owner, templateId, templateName, templateDescription, which differs from the JSON
   * constructor's order of description, id, name; all four are Strings, so a mix-up compiles.
   */
  public GrantedRightsEventData(
      final String owner,
      final String templateId,
      final String templateName,
      final String templateDescription) {
    this(new Optional<>(), owner, templateId, templateName, templateDescription);
  }

  /**
   * The primitive long cannot be null, so every call through this constructor boxes and supplies
   * an expiry value before delegating.
   */
  public GrantedRightsEventData(
      final long utcExpireDate,
      final String owner,
      final String templateId,
      final String templateName,
      final String templateDescription) {
    this(
        new Optional<>(utcExpireDate),
        owner,
        templateId,
        templateName,
        templateDescription);
  }

  /**
   * Common target of the two constructors above; it stores the five final fields and leaves the
   * flags at their defaults.
   */
  public GrantedRightsEventData(
    final Optional<Long> utcExpireDate,
    final String owner,
    final String templateId,
    final String templateName,
    final String templateDescription) {
    this.mOwner = owner;
    this.mTemplateId = templateId;
    this.mTemplateName = templateName;
    this.mTemplateDescription = templateDescription;
    this.mUtcExpireDate = utcExpireDate;
  }

  /**
   * Each setter changes one flag of the instance in place, and the setters may be called in any
   * order.
   */
  public void setCanEdit(final boolean canEdit) {
    this.mCanEdit = canEdit;
  }

  public void setCanExport(final boolean canExport) {
    this.mCanExport = canExport;
  }

  public void setCanExtract(final boolean canExtract) {
    this.mCanExtract = canExtract;
  }

  public void setCanForward(final boolean canForward) {
    this.mCanForward = canForward;
  }

  public void setCanModifyRecipients(final boolean canModifyRecipients) {
    this.mCanModifyRecipients = canModifyRecipients;
  }

  public void setIsOwner(final boolean isOwner) {
    this.mIsOwner = isOwner;
  }

  public void setCanPrint(final boolean canPrint) {
    this.mCanPrint = canPrint;
  }

  public void setCanAccessProgrammatically(final boolean canAccessProgrammatically) {
    this.mCanAccessProgrammatically = canAccessProgrammatically;
  }

  public void setCanReplyAll(final boolean canReplyAll) {
    this.mCanReplyAll = canReplyAll;
  }

  public void setCanReply(final boolean canReply) {
    this.mCanReply = canReply;
  }

  public Optional<Long> getUtcExpireDate() {
    return this.mUtcExpireDate;
  }

  public String getOwner() {
    return this.mOwner;
  }

  public boolean canEdit() {
    return this.mCanEdit;
  }

  public boolean canExport() {
    return this.mCanExport;
  }

  public boolean canExtract() {
    return this.mCanExtract;
  }

  public boolean canForward() {
    return this.mCanForward;
  }

  public boolean canModifyRecipients() {
    return this.mCanModifyRecipients;
  }

  public boolean getIsOwner() {
    return this.mIsOwner;
  }

  public boolean canPrint() {
    return this.mCanPrint;
  }

  public boolean canAccessProgrammatically() {
    return this.mCanAccessProgrammatically;
  }

  public boolean canReplyAll() {
    return this.mCanReplyAll;
  }

  public boolean canReply() {
    return this.mCanReply;
  }

  public String getTemplateDescription() {
    return mTemplateDescription;
  }

  public String getTemplateId() {
    return mTemplateId;
  }

  public String getTemplateName() {
    return mTemplateName;
  }


  /**
   * Jackson's entry point, binding each JSON key to the parameter of the same name. It assigns
   * every field itself instead of delegating, so a new field must be added both here and in the
   * five-argument constructor.
   */
  @JsonCreator
  public GrantedRightsEventData(
    final @JsonProperty("utcExpireDate") Optional<Long> utcExpireDate,
    final @JsonProperty("owner") String owner,
    final @JsonProperty("canEdit") boolean canEdit,
    final @JsonProperty("canExport") boolean canExport,
    final @JsonProperty("canExtract") boolean canExtract,
    final @JsonProperty("canForward") boolean canForward,
    final @JsonProperty("canModifyRecipients") boolean canModifyRecipients,
    final @JsonProperty("isOwner") boolean isOwner,
    final @JsonProperty("canPrint") boolean canPrint,
    final @JsonProperty("canAccessProgrammatically") boolean canAccessProgrammatically,
    final @JsonProperty("canReplyAll") boolean canReplyAll,
    final @JsonProperty("canReply") boolean canReply,
    final @JsonProperty("templateDescription") String templateDescription,
    final @JsonProperty("templateId") String templateId,
    final @JsonProperty("templateName") String templateName
  ) {
    this.mUtcExpireDate = utcExpireDate;
    this.mOwner = owner;
    this.mCanEdit = canEdit;
    this.mCanExport = canExport;
    this.mCanExtract = canExtract;
    this.mCanForward = canForward;
    this.mCanModifyRecipients = canModifyRecipients;
    this.mIsOwner = isOwner;
    this.mCanPrint = canPrint;
    this.mCanAccessProgrammatically = canAccessProgrammatically;
    this.mCanReplyAll = canReplyAll;
    this.mCanReply = canReply;
    this.mTemplateDescription = templateDescription;
    this.mTemplateId = templateId;
    this.mTemplateName = templateName;
  }
}
