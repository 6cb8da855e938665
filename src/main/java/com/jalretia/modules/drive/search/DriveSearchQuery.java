/*
 * Turns a raw drive search string into free-text tokens for Lucene and a list of SQL filters, then
 * renders them as a WHERE clause and binds their parameters. Call parse() right after
 * construction, because hasLuceneInteractions, isRemote, getSort, toSQLWhereCondition and
 * setPreparedStatement all read the token and filter lists that only parse() fills. Each SQLFilter
 * supplies a condition fragment, its placeholder values and a preferred sort key.
 * toSQLWhereCondition and setPreparedStatement walk the same filter list in the same order, so
 * each placeholder lines up with its bound value.
 */
package com.jalretia.modules.drive.search;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.modules.drive.DriveConstants;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.accessor.SortBy;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.DriveSearchIncompatibleFieldsError;
import com.jalretia.modules.drive.exceptions.DriveSearchNotRecognizedFieldError;
import com.jalretia.modules.drive.search.filter.AfterFilter;
import com.jalretia.modules.drive.search.filter.BeforeFilter;
import com.jalretia.modules.drive.search.filter.InFilter;
import com.jalretia.modules.drive.search.filter.IsDeletedFilter;
import com.jalretia.modules.drive.search.filter.IsSharedFilter;
import com.jalretia.modules.drive.search.filter.IsStarredFilter;
import com.jalretia.modules.drive.search.filter.LargerFilter;
import com.jalretia.modules.drive.search.filter.NameFilter;
import com.jalretia.modules.drive.search.filter.NodeIdFilter;
import com.jalretia.modules.drive.search.filter.OffsetFilter;
import com.jalretia.modules.drive.search.filter.OwnerFilter;
import com.jalretia.modules.drive.search.filter.RecentlyEditedFilter;
import com.jalretia.modules.drive.search.filter.SQLFilter;
import com.jalretia.modules.drive.search.filter.SharedByMeFilter;
import com.jalretia.modules.drive.search.filter.SharedWithMeFilter;
import com.jalretia.modules.drive.search.filter.SmallerFilter;
import com.jalretia.modules.drive.search.filter.TypeFilter;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.TextUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class DriveSearchQuery {

  private PackageVendor mPackageVendor;
  private final DriveUser           mRequester;
  private final String              mRawQuery;
  private final Provisioning        mProvisioning;
  /**
   * Unboxed in parse and hasLuceneInteractions, so it must not be null; when true, free text is
   * not handed to Lucene and only its first token becomes a name filter.
   */
  private final Boolean             mIgnoreLucene;
  private       List<String>        mLuceneTokens;
  /**
   * Mutable list: parse() appends the name and offset filters after the field tokens have been
   * parsed.
   */
  private       List<SQLFilter>     mSQLFilters;
  private       Container           mOffset;
  private final DateTimeZone      mDateTimeZone;

  @Inject
  public DriveSearchQuery(
    Provisioning provisioning,
    PackageVendor packageVendor,
    @Assisted final DriveUser requester,
    @Assisted final String query,
    @Assisted final Container offset,
    @Assisted final Boolean ignoreLucene
  ) {
    // Date filters built through this injected path use the JVM default time zone.
    this(provisioning, packageVendor, requester, query, DateTimeZone.getDefault(), offset, ignoreLucene);
  }

  public DriveSearchQuery(
    final Provisioning provisioning,
    final PackageVendor packageVendor,
    final DriveUser requester,
    final String query,
    final DateTimeZone dateTimeZone,
    final Container offset,
    final Boolean ignoreLucene
  ) {
    mProvisioning = provisioning;
    mPackageVendor = packageVendor;
    mRequester = requester;
    mRawQuery = query;
    mDateTimeZone = dateTimeZone;
    mOffset = offset;
    mIgnoreLucene = ignoreLucene;
  }

  /**
   * Lucene tokens must be extracted before the SQL filters, because getSQLFilters calls
   * hasLuceneInteractions, which reads mLuceneTokens. For example, "report type:pdf" with
   * ignoreLucene true gives the Lucene tokens [report] and the filter [TypeFilter(pdf)], and then
   * NameFilter(report) is added. Later Lucene tokens are dropped. The name and offset filters are
   * added after the duplicate-field check, so that check does not cover them. The offset filter
   * comes last and takes the sort computed from the filters before it.
   */
  public DriveSearchQuery parse() throws DriveError {
    mLuceneTokens = extractTokens(mRawQuery, "lucene");
    mSQLFilters = getSQLFilters(extractTokens(mRawQuery, "sql"));

    if (mIgnoreLucene && !mLuceneTokens.isEmpty()) {
      mSQLFilters.add(new NameFilter(mLuceneTokens.get(0)));
    }

    if (!mOffset.isEmpty()) {
      mSQLFilters.add(new OffsetFilter(mOffset, getSort()));
    }

    return this;
  }

  public boolean hasLuceneInteractions() {
    return !mIgnoreLucene && !mLuceneTokens.isEmpty();
  }

  /**
   * Returns false for the ZimbraX vendor; otherwise it returns true only if every filter is
   * remote, which includes the case of no filters at all.
   */
  public boolean isRemote() {
    if(mPackageVendor.isZimbraX()) {
      return false;
    }
    boolean remote = true;
    for (SQLFilter filter : mSQLFilters) {
      remote = remote && filter.isRemote();
    }
    return remote;
  }

  public List<SortBy> getSort() {
    // The TreeSet orders entries by the priority comparator and merges any entries the comparator
    // ranks equal, so a sort key added twice appears once.
    final Set<SortBy> sort = new TreeSet<>(new SortBy.PriorityComparator());

    // Name and node id are always present, so there is a sort order even when no filter adds one.
    sort.add(SortBy.nameAsc);
    sort.add(SortBy.nodeIdAsc);

    if (hasLuceneInteractions()) {
      sort.add(SortBy.luceneScoreDesc);
    }

    for (SQLFilter filter : mSQLFilters) {
      sort.add(filter.getSortType());
    }

    return new ArrayList<>(sort);
  }

  /**
   * Binds each filter's values starting at startingIndex and returns the next free index, so the
   * caller can keep binding after it. For example, starting at 3 with a single AfterFilter (node
   * type plus two timestamps) returns 6.
   */
  public int setPreparedStatement(PreparedStatement preparedStatement, int startingIndex) throws SQLException {
    for (SQLFilter mSqlFilter : mSQLFilters) {
      startingIndex = mSqlFilter.setPreparedStatement(preparedStatement, startingIndex);
    }

    return startingIndex;
  }

  public String toSQLWhereCondition() {
    final Iterator<SQLFilter> iterator = mSQLFilters.iterator();
    // The fixed base condition lets every filter be prefixed with " AND "; with no filters the
    // clause is only this base.
    final StringBuilder sb = new StringBuilder("WHERE (folder_id IS NOT NULL AND nodes.owner_id IS NOT NULL)");

    while (iterator.hasNext()) {
      sb.append(" AND ");
      SQLFilter sqlFilter = iterator.next();
      sb.append(sqlFilter.toSQLCondition());
    }

    return sb.toString();
  }

  public List<SQLFilter> getSQLFilters() {
    return mSQLFilters;
  }

  private List<SQLFilter> getSQLFilters(final List<String> tokens) throws DriveError {
    List<SQLFilter> filters = new ArrayList<>();
    for (final String token : tokens) {
      // A token must split into exactly two parts. So `name:"a:b"` (three parts) and `type:` (the
      // trailing empty part is dropped, leaving one) both raise
      // DriveSearchNotRecognizedFieldError.
      final String[] split = token.split(":");

      if (split.length == 2) {
        final SQLFilter filter = parseTerm(
                split[0],
                split[1],
                tokens.size() == 1 && !hasLuceneInteractions()
        );

        // Filters clash when their search-field keys are equal. is:deleted reports "in:deleted",
        // so it can be combined with in:.
        if(containsFilter(filters, filter)) {
          throw new DriveSearchIncompatibleFieldsError(filter.getSearchFiled());
        }

        filters.add(filter);
      } else {
        throw new DriveSearchNotRecognizedFieldError(token);
      }
    }
    return filters;
  }

  private boolean containsFilter(List<SQLFilter> filters, SQLFilter filter) {
    for (SQLFilter f : filters) {
      if(f.getSearchFiled().equals(filter.getSearchFiled())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Re-extracts from the raw query on every call, independent of parse() and of mIgnoreLucene.
   */
  public List<String> toLuceneTokens() {
    return extractTokens(mRawQuery, "lucene");
  }

  private List<String> extractTokens(final String data, final String groupName) {
    // At each position the sql group is tried first: field:"quoted value" (lazy up to the next
    // quote) or field:value, with no quote or space in the field. Otherwise the lucene group takes
    // a quoted phrase or a run of non-spaces. For example, `foo "bar baz" name:"my doc"` gives the
    // lucene tokens foo and "bar baz" (quotes kept) and the sql token name:"my doc".
    final Pattern pattern = Pattern.compile("(?<sql>\\S+:\".*?\"|[^\\s\"]+:\\S*)|(?<lucene>\".*?\"|\\S+)");
    final Matcher matcher = pattern.matcher(data);
    final List<String> tokens = new ArrayList<>();

    while (matcher.find()) {
      String token = matcher.group(groupName);
      if (token != null) {
        tokens.add(token);
      }
    }

    return tokens;
  }

  private SQLFilter parseTerm(String field, String value, boolean firstLevel) throws DriveError {
    // Quotes are removed only when the value both starts and ends with one. Field names are
    // matched case-sensitively.
    value = StringUtils.unwrap(value, '"');

    switch (field) {
      case "name":
        return new NameFilter(value);
      case "type":
        return new TypeFilter(value);
      case "is":
        switch (value) {
          case "deleted":
            return new IsDeletedFilter(firstLevel, mRequester.getUuid());
          case "starred":
            return new IsStarredFilter();
          case "shared":
            return new IsSharedFilter(firstLevel);
        }
        // Unknown is: values are reported with the whole field:value text.
        throw new DriveSearchNotRecognizedFieldError(field + ":" + value);
      case "owner":
        return this.getOwnerFilter(value);
      case "in":
        return createInFilter(value);
      case "larger":
        return new LargerFilter(getSizeToLong(value));
      case "smaller":
        return new SmallerFilter(getSizeToLong(value));
      case "after":
        return new AfterFilter(getTimestampFromDate(value).getMillis());
      case "before":
        // One day is added so the bound includes the whole named day: before:D becomes midnight at
        // the start of the day after D, in mDateTimeZone.
        return new BeforeFilter(getTimestampFromDate(value).plusDays(1).getMillis());
      case "itemid":
        return new NodeIdFilter(value);
      case "recentlyedited":
        return new RecentlyEditedFilter();
      case "sharedwithme":
        return new SharedWithMeFilter(mRequester.getUuid(), mRequester.getInheritedUuids(), firstLevel);
      case "sharedbyme":
        return new SharedByMeFilter(mRequester.getUuid(), firstLevel);
    }

    throw new DriveSearchNotRecognizedFieldError(field);
  }

  /**
   * Strips one leading slash and makes a non-empty path end in "/", then checks its first segment,
   * ignoring case, against the root and chat-root alias lists. The chat aliases depend on the
   * vendor. On a match the segment becomes the canonical key and the rest is re-joined. split
   * drops the trailing empty part, which is why "/" is appended again. Otherwise "/Docs/x" yields
   * InFilter("Docs/x/") with the assumed path "ROOT/Docs/x/".
   */
  private InFilter createInFilter(String originalPath)
  {
    Map<String, String[]> aliasesMap = new HashMap<>(); // translation -> List<of all its aliases>

    aliasesMap.put("ROOT", DriveConstants.ROOT_ALIASES);

    if(mPackageVendor.isSoldByZimbra()){
      aliasesMap.put("CHAT_ROOT", DriveConstants.CHAT_ROOT_ALIASES_CONNECT);
    } else {
      aliasesMap.put("CHAT_ROOT", DriveConstants.CHAT_ROOT_ALIASES_TEAM);
    }



    if (!originalPath.isEmpty() && originalPath.charAt(0) == '/') {
      originalPath = originalPath.substring(1);
    }
    if (!originalPath.isEmpty() && !originalPath.endsWith("/")) {
      originalPath = originalPath + "/";
    }

    String[] pathSplit = originalPath.split("/");

    // HashMap order is unspecified, so if both alias lists held the same word, which key wins
    // would not be fixed.
    Optional<Map.Entry<String, String[]>> translationEntry = aliasesMap.entrySet().stream()
      .filter(entry -> Arrays.stream(entry.getValue()).map(String::toLowerCase).collect(Collectors.toList()).contains(pathSplit[0].toLowerCase()))
      .findFirst();

    if (translationEntry.isPresent()) {
      pathSplit[0] = translationEntry.get().getKey();
      return new InFilter(String.join("/", pathSplit) + "/");
    }

    return new InFilter(originalPath, com.jalretia.lib.Optional.of("ROOT/" + originalPath));
  }

  /**
   * Size text is converted by TextUtils; a ZxError is reported as an unrecognized value, carrying
   * the raw text.
   */
  private long getSizeToLong(String value) throws DriveError {
    try {
      return TextUtils.stringSizeToBytes(value);
    }
    catch (ZxError e) {
      throw new DriveSearchNotRecognizedFieldError(value);
    }
  }

  /**
   * Accepts only yyyy-MM-dd, read as midnight in the configured zone; a parse failure becomes an
   * unrecognized-value error.
   */
  private DateTime getTimestampFromDate(String value) throws DriveError {
    try {
      return DateTimeFormat.forPattern("yyyy-MM-dd")
              .withZone(mDateTimeZone)
              .parseDateTime(value);
    } catch (IllegalArgumentException e) {
      throw new DriveSearchNotRecognizedFieldError(value);
    }
  }

  private SQLFilter getOwnerFilter(final String value) {
    // Only the exact lowercase "me" maps to the requester, who is treated as local; any other
    // value is looked up as an account name.
    if (value.equals("me")) {
      return new OwnerFilter(mRequester.getUuid(), true);
    }

    final Account account = mProvisioning.assertAccountByName(value);

    return new OwnerFilter(account.getId(), account.isLocalAccount());
  }

  public String getRawQuery() {
    return mRawQuery;
  }

  public Container getOffset() {
    return mOffset;
  }
}
