/*
 * Holds the value checks that attribute writes go through. Each nested class implements
 * Attribute.Validator, whose validate receives the attribute name, the target object id and a
 * non-null value. It either returns the value to store or throws InvalidValueForAttributeError
 * carrying the attribute name, the offending text and a reason. Most validators return their input
 * unchanged, while the interval validator clamps and the volume validator swaps a name for an id.
 * Instances keep only fixed configuration such as bounds, messages, accepted sets or a
 * Provisioning or StoreManager handle, and none of them reads the object id.
 */
package com.jalretia.lib.provisioning;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Container;
import com.jalretia.lib.EmailValidator;
import com.jalretia.lib.Error.DirectoryNotEmptyError;
import com.jalretia.lib.Error.InvalidAdminLogPathIsNotDirectoryError;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.PathDoesNotExistsAndCannotCreateError;
import com.jalretia.lib.Error.UnableToAccessDirectoryError;
import com.jalretia.lib.Error.UnableToCompleteOperationPathMustBeRadableError;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.modules.auth.cli.policy.Policy2FA;
import com.jalretia.modules.mobile.FeatureSyncStatus;
import com.jalretia.modules.mobile.abq.ABQMode;
import com.jalretia.modules.mobile.easfilter.EasVersion;

import it.sauronsoftware.cron4j.SchedulingPattern;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.openzal.zal.Cos;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreManager;

/**
 * This class contains every {@link com.jalretia.lib.provisioning.Attribute.Validator}
 *
 */
@VisibleForTesting
public class AttributeValidators
{
  /**
   * Pass-through for attributes with no constraint: any non-null value of any type is accepted as
   * given.
   */
  static class DefaultValidator<T> implements Attribute.Validator<T>
  {
    @Override
    public T validate(
      final String attributeName,
      final ObjectId objectId,
      @Nonnull final T value
    ) throws InvalidValueForAttributeError
    {
      return value;
    }
  }

  static class AbQModeValidator implements Attribute.Validator<String>
  {

    @Override
    public String validate(
      final String attributeName,
      final ObjectId objectId,
      @Nonnull final String value
    ) throws InvalidValueForAttributeError
    {
      // The parsed mode is discarded, since parsing only proves the string is a known ABQMode; any
      // exception from fromString becomes the attribute error with its message as the reason.
      try {
        ABQMode.fromString(value);
        return value;
      } catch (final Exception e) {
        throw new InvalidValueForAttributeError(attributeName, value, e.getMessage());
      }
    }
  }

  static class PathIsReadableWritableAndAccessibleValidator implements Attribute.Validator<String>
  {
    @Override
    public String validate(
      final String attributeName,
      final ObjectId objectId,
      @Nonnull final String value
    ) throws InvalidValueForAttributeError
    {
      // Appending a child and taking its parent turns the value into the directory itself with any
      // trailing separator dropped, e.g. "/opt/logs/" becomes "/opt/logs".
      File path = new File(value, "x");
      path = path.getParentFile();

      try {
        // An existing path passes only if it is a directory, writable, listable and empty; a
        // missing path is created with all its parents, so a successful check leaves the directory
        // on disk.
        if (path.exists()) {

          if (!path.isDirectory()) {
            throw new InvalidAdminLogPathIsNotDirectoryError(path.getAbsolutePath());
          }


          if (!path.canWrite()) {
            throw new UnableToCompleteOperationPathMustBeRadableError();
          }

          // list() returns null when the directory cannot be read, which is reported apart from
          // the non-empty case.
          final String[] contents = path.list();

          if (contents == null) {
            throw new UnableToAccessDirectoryError(path.getAbsolutePath());
          }

          if (contents.length != 0) {
            throw new DirectoryNotEmptyError(path.getAbsolutePath());
          }
        } else {
          if (!path.mkdirs()) {
            throw new PathDoesNotExistsAndCannotCreateError(path.getAbsolutePath());
          }
        }

        return value;
      } catch (final Exception e) {
        throw new InvalidValueForAttributeError(attributeName, value, e.getMessage());
      }
    }
  }

  static class BackupDestinationPathValidator implements Attribute.Validator<String>
  {
    private static final String ERROR_MESSAGE_INVALID_PATH = "Invalid path for backup";
    @Override
    public String validate(
      final String attributeName,
      final ObjectId objectId,
      @Nonnull final String value
    ) throws InvalidValueForAttributeError
    {
      // Only the leading slash is checked: "/" and "/any/path" pass, "backups" or "./backups" are
      // rejected, and existence and permissions are not looked at.
      if(!value.startsWith("/")) {
        throw new InvalidValueForAttributeError(attributeName, value, ERROR_MESSAGE_INVALID_PATH);
      }
      return value;
    }
  }

  static class EmailListAttributeValidator implements Attribute.Validator<Collection<String>>
  {
    private static final String ERROR_MESSAGE_INVALID_EMAIL_LIST = "A semicolon separated list or a JSON array of emails is required";

    @Override
    public Collection<String> validate(
      final String attributeName,
      final ObjectId objectId,
      @Nonnull final Collection<String> value
    ) throws InvalidValueForAttributeError
    {
      // Stops at the first address EmailValidator rejects and reports that address as the value;
      // an empty collection passes.
      final EmailValidator emailValidator = new EmailValidator();
      for (final String address : value) {
        if (!emailValidator.validate(address)) {
          throw new InvalidValueForAttributeError(
            attributeName,
            address,
            ERROR_MESSAGE_INVALID_EMAIL_LIST
          );
        }
      }
      return value;
    }
  }

  static class EmailAttributeValidator implements Attribute.Validator<String>
  {
    private static final String ERROR_MESSAGE_INVALID_EMAIL = "A single email address is required";

    @Override
    public String validate(
      final String attributeName,
      final ObjectId objectId,
      @Nonnull final String value
    ) throws InvalidValueForAttributeError
    {
      final EmailValidator emailValidator = new EmailValidator();
      if (!emailValidator.validate(value)) {
        throw new InvalidValueForAttributeError(
          attributeName,
          value,
          ERROR_MESSAGE_INVALID_EMAIL
        );
      }
      return value;
    }
  }

  static class EasVersionValidator implements Attribute.Validator<String>
  {
    private static final String ERROR_MESSAGE_INVALID_EAS_VERSION = "Invalid Eas version";

    @Override
    public String validate(
      final String attributeName,
      final ObjectId objectId,
      @Nonnull final String value
    ) throws InvalidValueForAttributeError
    {
      try {
        // The string is parsed into an EasVersion and must then equal one of
        // EasVersion.ALL_VERSIONS; a parse failure and an unlisted version both end in a message
        // starting with the invalid-version text, a parse failure with the exception's text
        // appended.
        final EasVersion easVersion = new EasVersion(value);
        if (!EasVersion.ALL_VERSIONS.contains(easVersion)) {
          throw new InvalidValueForAttributeError(
            attributeName,
            value,
            ERROR_MESSAGE_INVALID_EAS_VERSION
          );
        }
        return value;
      } catch (final Exception e) {
        throw new InvalidValueForAttributeError(
          attributeName,
          value,
          ERROR_MESSAGE_INVALID_EAS_VERSION + " " + e.getMessage()
        );
      }
    }
  }

  static class FeaturesSyncValidator implements Attribute.Validator<String>
  {
    private static final String ERROR_MESSAGE_INVALID_SYNC_STATUS = "Invalid feature sync status";

    @Override
    public String validate(
      final String attributeName,
      final ObjectId objectId,
      @Nonnull final String value
    ) throws InvalidValueForAttributeError
    {
      try {
        // As with the ABQ mode, the parsed status is discarded. On failure the reason lists every
        // FeatureSyncStatus constant lowercased, so constants X and Y would give "valid values:
        // [x, y]".
        FeatureSyncStatus.toFeatureSyncStatus(value);
        return value;
      } catch (final Exception e) {
        throw new InvalidValueForAttributeError(
          attributeName,
          value,
          ERROR_MESSAGE_INVALID_SYNC_STATUS + " " + e.getMessage() + "\n " +
          String.format("valid values: %s", Arrays.toString(FeatureSyncStatus.values()).toLowerCase())
        );
      }
    }
  }

  /**
   * The check is strict: with lowerBound 0, the value 0 fails and 1 passes. The default message
   * speaks of a positive integer, which fits only a bound of 0; other bounds can pass their own
   * text through the second constructor.
   */
  static class GreaterThenValidator implements Attribute.Validator<Long>
  {
    private static final String ERROR_MESSAGE_DEFAULT = "A positive integer is required";

    private final String mMessageIfError;
    private final long mLowerBound;

    GreaterThenValidator(final long lowerBound)
    {
      this.mMessageIfError = ERROR_MESSAGE_DEFAULT;
      this.mLowerBound = lowerBound;
    }

    GreaterThenValidator(final long lowerBound, final String messageIfErrors)
    {
      this.mMessageIfError = messageIfErrors;
      this.mLowerBound = lowerBound;
    }

    @Override
    public Long validate(
      final String attributeName,
      final ObjectId objectId,
      @Nonnull final Long value
    ) throws InvalidValueForAttributeError
    {
      if (value <= mLowerBound) {
        throw new InvalidValueForAttributeError(
          attributeName,
          value.toString(),
          mMessageIfError
        );
      }
      return value;
    }
  }

  static class GreaterOrEqualThenValidator implements Attribute.Validator<Long>
  {
    private static final String ERROR_MESSAGE_DEFAULT = "An integer greater then or equal to %s is required";
    private static final String ERROR_MESSAGE_POSITIVE_DEFAULT = "A positive or null integer is required";

    private final String mMessageIfError;
    private final long mLowerBound;

    /**
     * With bound 0 the message reads "A positive or null integer is required"; any other bound is
     * formatted in, e.g. 5 gives "An integer greater then or equal to 5 is required".
     */
    GreaterOrEqualThenValidator(final long lowerBound)
    {
      this.mMessageIfError = (
        lowerBound == 0L? ERROR_MESSAGE_POSITIVE_DEFAULT : String.format(ERROR_MESSAGE_DEFAULT, lowerBound)
      );
      this.mLowerBound = lowerBound;
    }

    GreaterOrEqualThenValidator(final long lowerBound, final String messageIfErrors)
    {
      this.mMessageIfError = messageIfErrors;
      this.mLowerBound = lowerBound;
    }

    @Override
    public Long validate(
      final String attributeName,
      final ObjectId objectId,
      @Nonnull final Long value
    ) throws InvalidValueForAttributeError
    {
      // The bound itself passes: bound 5 accepts 5 and rejects 4.
      if (value < mLowerBound) {
        throw new InvalidValueForAttributeError(
          attributeName,
          value.toString(),
          mMessageIfError
        );
      }
      return value;
    }
  }


  static class ValueInRangeValidator implements Attribute.Validator<Long>
  {
    private final long mLowerBound;
    private final long mUpperBound;
    private final String mMessageIfError;

    /**
     * Both ends are inclusive: for 1 and 10, the values 1 and 10 pass, while 0 and 11 fail with
     * "Value not in range 1-10". If lowerBound exceeds upperBound, no value can pass.
     */
    ValueInRangeValidator(
      final long lowerBound,
      final long upperBound
    )
    {
      this.mLowerBound = lowerBound;
      this.mUpperBound = upperBound;

      mMessageIfError = "Value not in range " + mLowerBound + "-" + mUpperBound;
    }

    ValueInRangeValidator(
      final long lowerBound,
      final long upperBound,
      final String messageIfError
    )
    {
      this.mLowerBound = lowerBound;
      this.mUpperBound = upperBound;
      this.mMessageIfError = messageIfError;
    }

    @Override
    public Long validate(
      final String attributeName,
      final ObjectId objectId,
      @Nonnull final Long value
    ) throws InvalidValueForAttributeError
    {
      if(mLowerBound <= value && mUpperBound >= value) {
        return value;
      }
      throw new InvalidValueForAttributeError(
        attributeName,
        value.toString(),
        mMessageIfError
      );
    }
  }


  static class SeverityLevelValidator implements Attribute.Validator<Long>
  {
    @Override
    public Long validate(
      final String attributeName,
      final ObjectId objectId,
      @Nonnull final Long value
    ) throws InvalidValueForAttributeError
    {
      try {
        // byteValue keeps only the low eight bits, so 257 is checked as 1 and 128 as -128; the
        // original Long, not the byte, is returned.
        SeverityLevel.fromByte(value.byteValue());
        return value;
      } catch (final Exception e) {
        throw new InvalidValueForAttributeError(
          attributeName,
          value.toString(),
          e.getMessage()
        );
      }
    }
  }

  static class MessageSaveUndeliveredIntervalValidator implements Attribute.Validator<Long>
  {

    public static final long MIN_INTERVAL_MINUTES = 1;
    public static final long MAX_INTERVAL_MINUTES = 43200;

    @Override
    public Long validate(
      final String attributeName,
      final ObjectId objectId,
      @Nonnull final Long value
    ) throws InvalidValueForAttributeError
    {
      // Negatives are rejected, and anything else is clamped into
      // MIN_INTERVAL_MINUTES..MAX_INTERVAL_MINUTES instead of failing, e.g. 0 becomes 1 and 50000
      // becomes 43200; the returned value, not the input, carries the adjustment.
      if (value < 0) {
        throw new InvalidValueForAttributeError(
          attributeName,
          value.toString(),
          "A positive integer is required (the value is expressed in seconds)"
        );
      }
      else if (value < MIN_INTERVAL_MINUTES) {
        return MIN_INTERVAL_MINUTES;
      } else if (value > MAX_INTERVAL_MINUTES) {
        return MAX_INTERVAL_MINUTES;
      }

      return value;
    }
  }

  static class CosMappingValidator implements Attribute.Validator<Container>
  {

    private final Provisioning mProvisioning;

    CosMappingValidator(final Provisioning provisioning) {
      mProvisioning = provisioning;
    }

    @Override
    public Container validate(
      final String attributeName,
      final ObjectId objectId,
      @Nonnull final Container value
    ) throws InvalidValueForAttributeError
    {
      // The COS names are fetched from Provisioning on every call, so a COS created just before
      // the write is seen.
      final List<String> allCos = mProvisioning.getAllCos().stream()
        .map(Cos::getName)
        .collect(Collectors.toList());

      final Set<String> cosMappingGroups = value.keySet();
      final StringBuilder errMsg = new StringBuilder().append("\n");
      final StringBuilder invalidValues = new StringBuilder().append("\n");

      for (final String s : cosMappingGroups) {
        // Each key maps to a COS name, which is lowercased before being looked up in that list.
        final String cos = value.getString(s).toLowerCase();
        if (!allCos.contains(cos)) {
          // Unknown entries are collected rather than failing fast, so one error reports every bad
          // key, each as a "key": "name" line.
          invalidValues.append('"').append(s).append("\": \"").append(value.getString(s)).append('"').append("\n");
          errMsg.append("Cos: ").append(s).append(" not exsist on Zimbra\n");
        }
      }

      // Both builders start with a newline, so trimming tells whether anything was appended; they
      // grow together, so the two tests agree.
      if (!errMsg.toString().trim().isEmpty() && !invalidValues.toString().trim().isEmpty()) {
        throw new InvalidValueForAttributeError(
          attributeName,
          invalidValues.toString(),
          errMsg.toString()
        );
      }
      return value;
    }

  }


  static class DistListMappingValidator implements Attribute.Validator<Container>
  {

    private final Provisioning mProvisioning;

    DistListMappingValidator(final Provisioning provisioning) {
      mProvisioning = provisioning;
    }

    @Override
    public Container validate(
      final String attributeName,
      final ObjectId objectId,
      @Nonnull final Container value
    ) throws InvalidValueForAttributeError
    {
      final StringBuilder errMsg = new StringBuilder().append("\n");
      final StringBuilder invalidValues = new StringBuilder().append("\n");
      final Set<String> groups = value.keySet();

      for (final String group : groups) {
        // Each key maps to a list of distribution list names, and every name is looked up on its
        // own; a null result marks it missing.
        final Iterable<String> distListCollection = value.getListString(group);

        for (final String entry : distListCollection) {
          final DistributionList distributionList = mProvisioning.getDistributionListByName(entry);
          if (distributionList == null) {
            invalidValues.append('"').append(group).append("\": \"").append(entry).append('"').append("\n");
            errMsg.append("Distribution list: ").append(entry).append(" not exsist on Zimbra\n");
          }
        }
      }

      // The same collect-then-throw scheme as the COS mapping, so all missing lists arrive in one
      // error.
      if (!errMsg.toString().trim().isEmpty() && !invalidValues.toString().trim().isEmpty()) {
        throw new InvalidValueForAttributeError(
          attributeName,
          invalidValues.toString(),
          errMsg.toString()
        );
      }
      return value;
    }
  }

  static class UrlValidator implements Attribute.Validator<String>
  {

    private static final String ERROR_MESSAGE_INVALID_URL = "Invalid URI value '%s'";
    private static final String ERROR_MESSAGE_NOT_ALLOWED_PROTOCOL = "Invalid protocol. Allowed protocols are %s";
    /**
     * Protocols are compared exactly. java.net.URL lowercases the scheme, so entries need to be
     * lowercase to match. An empty collection allows any protocol.
     */
    private final Collection<String> mAllowedProtocols;

    public UrlValidator(final Collection<String> allowedProtocols)
    {
      this.mAllowedProtocols = allowedProtocols;
    }

    public UrlValidator()
    {
      this(Collections.emptySet());
    }

    @Override
    public String validate(
      final String attributeName,
      final ObjectId objectId,
      @Nonnull final String value
    ) throws InvalidValueForAttributeError
    {
      try {
        // The URL constructor rejects malformed text and unknown schemes; the scheme is then
        // matched against the allowed set unless that set is empty.
        final URL url = new URL(value);
        if (!mAllowedProtocols.isEmpty() && !mAllowedProtocols.contains(url.getProtocol())) {
          throw new InvalidValueForAttributeError(
            attributeName,
            attributeName,
            String.format(ERROR_MESSAGE_NOT_ALLOWED_PROTOCOL, String.join(", ", mAllowedProtocols))
          );
        }
        return value;
      } catch (final InvalidValueForAttributeError e) {
        throw e;
      } catch (final Throwable e) {
        throw new InvalidValueForAttributeError(
          attributeName,
          attributeName,
          String.format(ERROR_MESSAGE_INVALID_URL, value)
        );
      }
    }
  }

  static class StringInSetCaseInsensitiveValidator implements Attribute.Validator<String>
  {

    private static final String ERROR_MESSAGE = "Invalid value '%s'. Acceptd values are %s";

    private final Collection<String> mValuesAccepted;

    public StringInSetCaseInsensitiveValidator(final Collection<String> valuesAccepted)
    {
      // Accepted values are stored lowercased in a set, so entries differing only in case collapse
      // to one, and the error lists them lowercased in no fixed order.
      this.mValuesAccepted =
        valuesAccepted.stream()
          .map(String::toLowerCase)
          .collect(Collectors.toSet());
    }

    @Override
    public String validate(
      final String attributeName,
      final ObjectId objectId,
      @Nonnull final String value
    ) throws InvalidValueForAttributeError
    {
      // The value is lowercased only for the test, and the caller's casing is what is returned:
      // accepted {"Daily"} lets "DAILY" pass unchanged.
      if (mValuesAccepted.contains(value.toLowerCase())) {
        return value;
      } else {
        throw new InvalidValueForAttributeError(
          attributeName,
          attributeName,
          String.format(ERROR_MESSAGE, value, String.join(", ", mValuesAccepted))
        );
      }
    }
  }

  static class VolumeNameOrIdValidator implements Attribute.Validator<String>
  {

    private static final String ERROR_MESSAGE = "Invalid volume name '%s'";

    private final StoreManager mStoreManager;

    public VolumeNameOrIdValidator(final StoreManager storeManager)
    {
      this.mStoreManager = storeManager;
    }

    @Override
    public String validate(
      final String attributeName,
      final ObjectId objectId,
      @Nonnull final String value
    ) throws InvalidValueForAttributeError
    {
      try {
        // A name lookup is tried first, and any exception from it falls back to treating the value
        // as an id. Either way the returned value is the store's volume id, so a name is converted
        // to an id; the attribute error comes only when both lookups fail.
        return mStoreManager.getStoreByName(value).getVolumeId();
      } catch (final Exception e) {
        try {
          return mStoreManager.getStore(value).getVolumeId();
        } catch (final Exception e1) {
          throw new InvalidValueForAttributeError(
            attributeName,
            attributeName,
            String.format(ERROR_MESSAGE, value)
          );
        }
      }
    }
  }

  static class CronSchedulerPatternValidator implements Attribute.Validator<String>
  {

    private static final String ERROR_MESSAGE = "Invalid Cron Scheduler Pattern '%s'";

    @Override
    public String validate(
      final String attributeName,
      final ObjectId objectId,
      @Nonnull final String value
    ) throws InvalidValueForAttributeError
    {
      // Syntax is decided by cron4j's SchedulingPattern.validate, which returns false rather than
      // throwing for a malformed pattern.
      if (SchedulingPattern.validate(value)) {
        return value;
      } else {
        throw new InvalidValueForAttributeError(
          attributeName,
          attributeName,
          String.format(ERROR_MESSAGE, value)
        );
      }
    }
  }

  static class AuthPolicy2FAValidator implements Attribute.Validator<Long>
  {
    @Override
    public Long validate(
      final String attributeName,
      final ObjectId objectId,
      @Nonnull final Long value
    ) throws InvalidValueForAttributeError
    {
      try {
        // intValue truncates to 32 bits before the lookup; any exception from fromValue becomes an
        // error listing Policy2FA.getCommandExample() as the valid values.
        Policy2FA.fromValue(value.intValue());
        return value;
      } catch (final Exception e) {
        throw new InvalidValueForAttributeError(
          attributeName,
          attributeName,
          String.format("Invalid or unknown value %s, valid values: %s", value, Policy2FA.getCommandExample())
        );
      }
    }
  }

}
