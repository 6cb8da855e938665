/*
 * Immutable set of options that ItemOperationOptionsParser builds from an Options element, used by
 * both the fetch and empty-folder requests. Each value is an Optional that stays empty when its
 * element never appeared, except the body-preference aggregator, which the parser fills even when
 * no preferences were sent. Move-always is only ever true when present, while the delete-subfolder
 * and rights-management flags carry the value parsed from the element.
 */
package com.jalretia.modules.mobile.v2.as.parsers.itemoperationsutils;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.MimeSupport;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreferenceAggregator;

public class ItemOperationOptions {

  private final Optional<BodyPreferenceAggregator> mBodyPreferenceAggregator;
  private final Optional<String> mUserName;
  private final Optional<String> mPassword;
  private final Optional<Boolean> mMoveAlways;
  private final Optional<Boolean> mDeleteSubFolder;
  private final Optional<Boolean> mRightManagementSupportData;
  private final Optional<MimeSupport> mMimeSupport;

  /**
   * The parser passes arguments in this order; userName and password share a type, as do the three
   * Boolean flags, so a swap would compile unnoticed.
   */
  public ItemOperationOptions(
      Optional<BodyPreferenceAggregator> bodyPreferenceAggregator,
      Optional<String> userName,
      Optional<String> password,
      Optional<Boolean> moveAlways,
      Optional<Boolean> deleteSubFolder,
      Optional<Boolean> rightManagementSupportData,
      Optional<MimeSupport> mimeSupport) {
    mBodyPreferenceAggregator = bodyPreferenceAggregator;
    mUserName = userName;
    mPassword = password;
    mMoveAlways = moveAlways;
    mDeleteSubFolder = deleteSubFolder;
    mRightManagementSupportData = rightManagementSupportData;
    mMimeSupport = mimeSupport;
  }

  public Optional<BodyPreferenceAggregator> getBodyPreferenceAggregator() {
    return mBodyPreferenceAggregator;
  }

  public Optional<String> getUserName() {
    return mUserName;
  }

  public Optional<String> getPassword() {
    return mPassword;
  }

  public Optional<Boolean> getMoveAlways() {
    return mMoveAlways;
  }

  public Optional<Boolean> getDeleteSubFolder() {
    return mDeleteSubFolder;
  }

  public Optional<Boolean> getRightManagementSupportData() {
    return mRightManagementSupportData;
  }

  public Optional<MimeSupport> getMimeSupport() {
    return mMimeSupport;
  }
}
