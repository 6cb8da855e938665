/*
 * Turns an HSM policy's query into SQL filter tokens for one table, either mail_item or revision,
 * or their dumpster counterparts. Each call builds a parser configured with fully qualified date
 * and size column names. It uses a milliseconds-to-seconds conversion and a trash rule that
 * depends on the dumpster flag. The time zone and locale given at construction, or the JVM
 * defaults, shape how the parser reads dates.
 */
package com.jalretia.modules.powerstore.hsm;

import com.google.inject.Inject;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeZone;

public class HSMPolicyHandler
{
  private static final String DATE_FIELD_NAME = "date";
  private static final String SIZE_FIELD_NAME = "size";

  private final DateTimeZone mDateTimeZone;
  private final Locale mLocale;
  private final HSMPolicyParserFactory mHsmPolicyParserFactory;

  public enum Table {
    MAIL_ITEMS,
    REVISIONS
  }


  public HSMPolicyHandler(
    DateTimeZone dateTimeZone,
    Locale locale,
    HSMPolicyParserFactory hsmPolicyParserFactory
  )
  {
    mDateTimeZone = dateTimeZone;
    mLocale = locale;
    mHsmPolicyParserFactory = hsmPolicyParserFactory;
  }

  @Inject
  public HSMPolicyHandler(
    HSMPolicyParserFactory hsmPolicyParserFactory
  )
  {
    this(
      DateTimeZone.getDefault(),
      Locale.getDefault(),
      hsmPolicyParserFactory
    );
  }

  List<QueryToken> getFilters(HSMPolicy hsmPolicy, Table table, boolean dumpster)
  {
    // The custom settings are stripped first, so only search terms reach the parser.
    String query = hsmPolicy.stripCustomPolicies();
    final HSMPolicyParser policyParser = mHsmPolicyParserFactory.create(
      mDateTimeZone,
      mLocale,
      /* date field name */
      getFieldNameWithTableName(DATE_FIELD_NAME, table, dumpster),
      /* size field name */
      getFieldNameWithTableName(SIZE_FIELD_NAME, table, dumpster),
      TimeUnit.MILLISECONDS::toSeconds,
      new HSMPolicyParser.TrashFilterProvider ()
        {
          @Override
          public void addFilter(Collection<QueryToken> filters)
          {
            // For dumpster tables, every filter collected so far is discarded when the parser
            // invokes this. Otherwise a token is added that excludes folders 3 and 4.
            if(dumpster)
            {
              filters.clear();
            }
            else
            {
              filters.add(new QueryToken() {

                @Override
                public String sql()
                {
                  return " mail_item.folder_id NOT IN (3, 4) "; //3 -> trash, 4 -> spam
                }

                @Override
                public int prepareStatement(PreparedStatement statement, int idx) throws SQLException
                {
                  // The token binds no parameters, so the statement index is returned unchanged
                  // for the next token.
                  return idx;
                }
              });
            }
          }
        }
    );

    return policyParser.parsePolicy(query);
  }

  private String tableStringName(Table table)
  {
    switch (table) {
      case REVISIONS:
        return "revision";
      case MAIL_ITEMS:
        return "mail_item";
      default:
        throw new RuntimeException("Cannot create query for table "+table.toString());
    }
  }

  private String getFieldNameWithTableName(String field, Table table, boolean dumpster)
  {
    // For example, ("date", REVISIONS, true) gives "revision_dumpster.date", and ("size",
    // MAIL_ITEMS, false) gives "mail_item.size".
    return tableStringName(table) + ((!dumpster) ? "" : "_dumpster") + "." + field;
  }
}
