/*
 * Turns a whitespace-separated policy query into a list of QueryToken filters, each giving an SQL
 * condition fragment and binding its own parameters. parsePolicy tries each token as a date term,
 * then a size term, then is:anywhere, then a term to skip; any other token voids the whole policy.
 * Date bounds are computed from the injected clock, zone and locale, then passed through the
 * TimeConverter. The TrashFilterProvider may append filters unless is:anywhere was seen. Callers
 * must use sql() and prepareStatement on the tokens in the same order so placeholder indexes line
 * up.
 */
package com.jalretia.modules.powerstore.hsm;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.text.StrTokenizer;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.openzal.zal.lib.Clock;

public class HSMPolicyParser {

  /**
   * Groups: 1 keyword, 2 optional operator, 3 whole value, 4 an absolute date when present, 5 to 7
   * sign, count and unit of a relative offset; with no leading anchor, find() also accepts text
   * before the keyword.
   */
  private static final String DATE_PATTERN = "(date|mdate|day|week|month|year|after|before):([<>=])?(([01][0-9]/[0123][0-9]/[0-9]{4}$)|([+\\-])([0-9]+)(mi|minute|minutes|h|hour|hours|d|day|days|w|week|weeks|m|month|months|y|year|years)$)";
  /**
   * Groups: 1 keyword, 2 operator (may match nothing), 3 number, 4 optional unit.
   */
  private static final String SIZE_PATTERN = "(size|bigger|larger|smaller):([<>=]?)([0-9]+)(b|kb|mb)?$";
  /**
   * Tokens matching this add no filter but, unlike unknown tokens, do not void the policy.
   */
  private static final String TO_IGNORE = "((policy_order|source|destination):([0-9]+))|((accounts):(([\\w+-.%]+@[\\w-.]+\\.[\\w-.]+,?)+))|((domains):(([\\w-.]+\\.[\\w-.]+,?)+))";
  private final Clock mClock;
  private final DateTimeZone mDateTimeZone;
  private final Locale mLocale;
  private final String mDateFieldName;
  private final String mSizeFieldName;
  /**
   * Applied to each non-null date bound when a FilterDate is built.
   */
  private final TimeConverter mTimeConverter;
  private final Pattern mDatePattern;
  private final Pattern mSizePattern;
  private final Pattern mToIgnorePattern;
  private final TrashFilterProvider mTrashFilterProvider;

  /**
   * Uses an identity TimeConverter, so bounds stay in epoch milliseconds as Joda reports them.
   */
  public HSMPolicyParser(
      Clock clock,
      DateTimeZone dateTimeZone,
      Locale locale,
      String dateFieldName,
      String sizeFieldName,
      TrashFilterProvider trashFilterProvider) {
    this(
        clock,
        dateTimeZone,
        locale,
        dateFieldName,
        sizeFieldName,
        time -> time,
        trashFilterProvider);
  }

  /**
   * Only the Clock comes from the injector; the other arguments are supplied through
   * HSMPolicyParserFactory.create. Patterns are compiled case-insensitive, so keywords and units
   * match in any case.
   */
  @Inject
  public HSMPolicyParser(
      Clock clock,
      @Assisted DateTimeZone dateTimeZone,
      @Assisted Locale locale,
      @Assisted("dateFieldName") String dateFieldName,
      @Assisted("sizeFieldName") String sizeFieldName,
      @Assisted TimeConverter timeConverter,
      @Assisted TrashFilterProvider trashFilterProvider) {
    mClock = clock;
    mDateTimeZone = dateTimeZone;
    mLocale = locale;
    mDateFieldName = dateFieldName;
    mSizeFieldName = sizeFieldName;
    mTimeConverter = timeConverter;
    mTrashFilterProvider = trashFilterProvider;
    mDatePattern = Pattern.compile(DATE_PATTERN, Pattern.CASE_INSENSITIVE);
    mSizePattern = Pattern.compile(SIZE_PATTERN, Pattern.CASE_INSENSITIVE);
    mToIgnorePattern = Pattern.compile(TO_IGNORE, Pattern.CASE_INSENSITIVE);
  }

  /**
   * A date condition over a half-open range or a single bound; the modifier decides which bound
   * fills the placeholder.
   */
  public static class FilterDate implements QueryToken {

    private final Modifier mModifier;
    private final String mFieldName;
    public Modifier getModifier(){
      return mModifier;
    }
    public Long getLower(){
      return mLower;
    }
    public Long getUpper(){
      return mUpper;
    }

    /**
     * Equality ignores the field name.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      FilterDate that = (FilterDate) o;
      return mModifier == that.mModifier
          && Objects.equals(mLower, that.mLower)
          && Objects.equals(mUpper, that.mUpper);
    }

    @Override
    public int hashCode() {
      return Objects.hash(mModifier, mLower, mUpper);
    }

    private final Long mLower;
    private final Long mUpper;

    FilterDate(Modifier modifier, Long lower, Long upper, String fieldName) {
      this(modifier, lower, upper, fieldName, milliseconds -> milliseconds);
    }
    /**
     * A null bound stays null and never reaches the converter.
     */
    FilterDate(
        Modifier modifier, Long lower, Long upper, String fieldName, TimeConverter converter) {
      mModifier = modifier;
      mFieldName = fieldName;
      if (lower != null) {
        mLower = converter.convert(lower);
      } else {
        mLower = null;
      }
      if (upper != null) {
        mUpper = converter.convert(upper);
      } else {
        mUpper = null;
      }
    }

    @Override
    public String sql() {
      switch (mModifier) {
        case LE:
        case LT:
        case GE:
        case GT: {
          // One placeholder; prepareStatement chooses which bound fills it.
          return mFieldName + " " + mModifier.toString() + " ?";
        }
        case EQ: {
          // The lower end is inclusive and the upper end exclusive, so an item exactly at the lower
          // bound matches.
          if(mLower != null && mUpper != null) {
            return mFieldName + " >= ? AND " + mFieldName + " < ?";
          }
          return mFieldName + " = ?";
        }
      }
      throw new UnsupportedOperationException();
    }

    /**
     * Returns the next free index. LE and GT bind the upper bound, so "date:>X" becomes field >
     * end of day X; LT and GE bind the lower bound, so "date:<X" becomes field < start of day X.
     */
    @Override
    public int prepareStatement(PreparedStatement statement, int idx) throws SQLException {
      ZELog.powerstore.debug("statement parameters 'lower' " + mLower + " 'upper' " + mUpper);
      switch (mModifier) {
        case LE:
        case GT: {
          statement.setLong(idx++, mUpper);
          return idx;
        }
        case LT:
        case GE: {
          statement.setLong(idx++, mLower);
          return idx;
        }
        case EQ: {
          // Binding order matches the ">= ? AND < ?" text built by sql().
          if(mLower != null && mUpper != null){
            statement.setLong(idx++, mLower);
            statement.setLong(idx++, mUpper);
          } else if(mLower != null){
            statement.setLong(idx++, mLower);
          } else {
            statement.setLong(idx++, mUpper);
          }
          return idx;
        }
      }
      throw new UnsupportedOperationException();
    }
  }

  /**
   * A size condition with one placeholder; equality ignores the field name.
   */
  public static class FilterSize implements QueryToken  {

    private final Modifier mModifier;
    private final long mSize;
    private final String mFieldName;

    public FilterSize(Modifier modifier, long size, String fieldName) {
      mModifier = modifier;
      mSize = size;
      mFieldName = fieldName;
    }

    @Override
    public String sql() {
      return mFieldName + " " + mModifier.toString() + " ?";

    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      FilterSize that = (FilterSize) o;
      return mSize == that.mSize && mModifier == that.mModifier;
    }

    @Override
    public int hashCode() {
      return Objects.hash(mModifier, mSize);
    }

    @Override
    public int prepareStatement(PreparedStatement statement, int idx) throws SQLException {
      statement.setLong(idx++, mSize);
      return idx;
    }
  }

  /**
   * Yields an empty list when any token is unknown, an absolute date fails to parse, or any
   * exception is thrown.
   */
  @VisibleForTesting
  List<QueryToken> parsePolicy(String query) {
    try {
      StrTokenizer tokenizer = new StrTokenizer(query);
      List<QueryToken> filters = new ArrayList<>();

      boolean isAnywherePolicyAdded = false;
      while (tokenizer.hasNext()) {
        String token = tokenizer.next();
        Matcher dateMatch = mDatePattern.matcher(token);
        // Date terms are tried first; a match whose date ends up null falls through to the other
        // checks.
        if (dateMatch.find()) {
          DateTime date = null;
          Modifier modifier = Modifier.EQ;
          // Group 2 is null when no operator is given, leaving EQ.
          if (dateMatch.group(2) != null) {
            modifier = getModifier(dateMatch.group(2));
          }

          // An absolute date is parsed with the locale's short date style in the configured zone;
          // on failure date stays null, the token matches nothing else and the policy is voided.
          if (dateMatch.group(4) != null) {
            try {
              date = DateTimeFormat.shortDate()
                  .withLocale(mLocale)
                  .withZone(mDateTimeZone)
                  .parseDateTime(dateMatch.group(3));
            } catch (Exception e) {
              ZELog.powerstore.warn(ZEUtils.exceptionToString(e));
            }
          } else {
            // A relative offset counts from the clock's now in the zone and keeps its time of day;
            // e.g. "mdate:-7d" gives the range from now minus 7 days to one day later.
            int value = Integer.parseInt(dateMatch.group(6));
            date = new DateTime(mDateTimeZone).withMillis(mClock.now());
            // This switch is case-sensitive, so a unit in other case reaches default and throws,
            // which the outer catch turns into an empty list.
            switch (dateMatch.group(7)) {
              case "mi":
              case "minute":
              case "minutes":
                if ("-".equals(dateMatch.group(5))) {
                  date = date.minusMinutes(value);
                } else {
                  date = date.plusMinutes(value);
                }
                break;
              case "h":
              case "hour":
              case "hours":
                if ("-".equals(dateMatch.group(5))) {
                  date = date.minusHours(value);
                } else {
                  date = date.plusHours(value);
                }
                break;
              case "d":
              case "day":
              case "days":
                if ("-".equals(dateMatch.group(5))) {
                  date = date.minusDays(value);
                } else {
                  date = date.plusDays(value);
                }
                break;
              case "w":
              case "week":
              case "weeks":
                if ("-".equals(dateMatch.group(5))) {
                  date = date.minusWeeks(value);
                } else {
                  date = date.plusWeeks(value);
                }
                break;
              case "m":
              case "month":
              case "months":
                if ("-".equals(dateMatch.group(5))) {
                  date = date.minusMonths(value);
                } else {
                  date = date.plusMonths(value);
                }
                break;
              case "y":
              case "year":
              case "years":
                if ("-".equals(dateMatch.group(5))) {
                  date = date.minusYears(value);
                } else {
                  date = date.plusYears(value);
                }
                break;
              default:
                throw new UnsupportedOperationException(
                    "Unsupported relative date " + token);
            }
          }
          if (date != null) {
            Long lower = null;
            Long upper = null;
            switch (dateMatch.group(1).toLowerCase(Locale.ROOT)) {
              case "day":
              case "date":
              case "mdate": {
                lower = date.getMillis();
                upper = date.plusDays(1).getMillis();
                break;
              }
              case "week": {
                // Joda numbers Monday as 1, so this steps back to Monday keeping the time of day;
                // e.g. Thursday (4) goes back 3 days.
                date = date.minusDays(date.getDayOfWeek() - 1);
                lower = date.getMillis();
                upper = date.plusWeeks(1).getMillis();
                break;
              }
              case "month": {
                // Steps back to the 1st of the month; e.g. the 20th goes back 19 days.
                date = date.minusDays(date.getDayOfMonth() - 1);
                lower = date.getMillis();
                upper = date.plusMonths(1).getMillis();
                break;
              }
              case "year": {
                // Steps back to the first day of the year, keeping the time of day.
                date = date.minusDays(date.getDayOfYear() - 1);
                lower = date.getMillis();
                upper = date.plusYears(1).getMillis();
                break;
              }
              // after and before override any operator: GT binds the upper bound, LT the lower
              // one.
              case "after":
                upper = date.getMillis();
                modifier = Modifier.GT;
                break;
              case "before":
                lower = date.getMillis();
                modifier = Modifier.LT;
                break;
            }
            // The continue skips the size, is:anywhere and skip checks.
            filters.add(new FilterDate(modifier, lower, upper, mDateFieldName, mTimeConverter));
            continue;
          }
        }
        Matcher sizeMatch = mSizePattern.matcher(token);
        if (sizeMatch.find()) {
          // Multiplier for the unit; the megabyte cases fall into the kilobyte case, so each
          // multiplies by 1024 twice.
          long size = 1;
          // a missing unit means bytes
          switch (sizeMatch.group(4) != null ? sizeMatch.group(4) : "b") {
            case "MB":
            case "Mb":
            case "mB":
            case "mb":
              // falls through: a megabyte is 1024 kilobytes
              size *= 1024;
            case "KB":
            case "Kb":
            case "kB":
            case "kb":
              size *= 1024;
              break;
            case "B":
            case "b":
            default:
              size *= 1;
          }
          // E.g. "larger:2mb" gives 1024 * 1024 * 2 = 2097152 with GT.
          size *= Long.parseLong(sizeMatch.group(3));
          Modifier modifier;
          if ("bigger".equalsIgnoreCase(sizeMatch.group(1))) {
            modifier = Modifier.GT;
          } else if ("larger".equalsIgnoreCase(sizeMatch.group(1))) {
            modifier = Modifier.GT;
          } else if ("smaller".equalsIgnoreCase(sizeMatch.group(1))) {
            modifier = Modifier.LT;
          } else {
            // Only the size keyword reads the operator; with none it ends as EQ.
            modifier = getModifier(sizeMatch.group(2));
          }
          filters.add(new FilterSize(modifier, size, mSizeFieldName));
          continue;
        }
        // Compared to the whole token and case-sensitive, unlike the patterns.
        if (token.matches("is:anywhere")) {
          isAnywherePolicyAdded = true;
          filters.add(new QueryToken() {
            @Override
            public String sql() {
              // An always-true condition that binds no parameter.
              return " 1=1";
            }

            @Override
            public int prepareStatement(PreparedStatement statement, int idx) throws SQLException {
              return idx;
            }
          });
          continue;
        }
        Matcher matcher = mToIgnorePattern.matcher(token);
        // One unknown token discards every filter built so far.
        if (!matcher.find()) {
          return Collections.emptyList();
        }
      }
      // Provider filters are appended after the parsed ones, and only when is:anywhere was absent.
      if (!isAnywherePolicyAdded) {
        mTrashFilterProvider.addFilter(filters);
      }
      return filters;
    } catch (Exception e) {
      ZELog.powerstore.warn("Policy \"" + query + "\" does not apply to these items.");
      return Collections.emptyList();
    }
  }

  /**
   * Maps operator text to a Modifier; any other text gives EQ.
   */
  private Modifier getModifier(String modifier) {
    switch (modifier) {
      case "<":
        return Modifier.LT;
      case "<=":
        return Modifier.LE;
      case ">":
        return Modifier.GT;
      case ">=":
        return Modifier.GE;
      default:
        return Modifier.EQ;
    }
  }

  /**
   * Each constant's text is the SQL operator that toString returns and sql() inserts.
   */
  public enum Modifier {
    GT(">"),
    GE(">="),
    LT("<"),
    LE("<="),
    EQ("=");

    private final String mModifier;

    @Override
    public String toString() {
      return mModifier;
    }

    Modifier(String modifier) {
      mModifier = modifier;
    }
  }

  /**
   * Maps an epoch-millisecond bound to the value bound in the statement.
   */
  public interface TimeConverter{
    long convert(long time);
  }
  /**
   * The default implementation adds nothing.
   */
  public interface TrashFilterProvider{
    default void addFilter(Collection<QueryToken> filters){

    }
  }
}
