/*
 * Stand-in for the host mail server's ZAL layer: QueryResults, the hits of a mailbox search, and
 * the query language it understands. A query is a list of terms, all of which must match; "OR"
 * between terms, "AND", "NOT" or a leading "-", and parentheses combine them. A term is a word or
 * a quoted phrase, found in the subject, name, sender, recipients, fragment, tags or contact
 * fields (a trailing "*" is allowed), or one of: in:<path>, under:<path>, inid:<id>, underid:<id>,
 * tag:<name>, from:, to:, subject:, #<contact field>:<text>, is:unread|read|flagged|unflagged|
 * anywhere|local, has:attachment, before:, after:, date: (a date as MM/dd/yyyy, yyyyMMdd, epoch
 * milliseconds, or relative as -<n>minute|hour|day|week|month|year) and larger:/smaller:<bytes>.
 */
package org.openzal.zal;

import org.openzal.zal.exceptions.ZimbraException;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filters a candidate list that the caller supplies, all in memory: the query is split into tokens
 * and parsed by recursive descent into one predicate, which is tested on each candidate. Hits are
 * sorted by date, with ties broken by id, for the two date orders, and left in candidate order
 * otherwise. The offset and limit window is then cut from them, whereas the real class pages
 * through the results of the mail server's indexed search.
 */
public class QueryResults
{
  private static final Pattern sRelativeDate = Pattern.compile("([+-]?\\d+)(minute|hour|day|week|month|year)s?");

  private final Iterator<Item> mHits;

  QueryResults(Mailbox mailbox, String query, List<Item> candidates, SortedBy sortBy, int limit, int offset)
  {
    Predicate<Item> matcher = new Parser(mailbox, tokenize(query == null ? "" : query)).parseAll();
    List<Item> hits = new ArrayList<Item>();
    for (Item item : candidates)
    {
      if (matcher.test(item))
      {
        hits.add(item);
      }
    }
    if (sortBy == SortedBy.DATE_DESC)
    {
      hits.sort(Comparator.comparingLong(Item::getDate).reversed().thenComparing(Comparator.comparingInt(Item::getId).reversed()));
    }
    else if (sortBy == SortedBy.DATE_ASC)
    {
      hits.sort(Comparator.comparingLong(Item::getDate).thenComparingInt(Item::getId));
    }
    int from = Math.min(Math.max(offset, 0), hits.size());
    int to = (int) Math.min((long) from + Math.max(limit, 0), hits.size());
    mHits = hits.subList(from, to).iterator();
  }

  public boolean hasNext()
  {
    return mHits.hasNext();
  }

  public SearchHit getNext()
  {
    return new SearchHit(mHits.next());
  }

  /**
   * Empty in this stub, so nothing is released; in the real class, close frees the server-side
   * search resources, so callers should still call it.
   */
  public void close()
  {
  }

  private static List<String> tokenize(String query)
  {
    List<String> tokens = new ArrayList<String>();
    StringBuilder current = new StringBuilder();
    boolean quoted = false;
    for (char c : query.toCharArray())
    {
      if (c == '"')
      {
        quoted = !quoted;
        current.append(c);
      }
      else if (!quoted && (c == '(' || c == ')'))
      {
        flush(current, tokens);
        tokens.add(String.valueOf(c));
      }
      else if (!quoted && Character.isWhitespace(c))
      {
        flush(current, tokens);
      }
      else
      {
        current.append(c);
      }
    }
    flush(current, tokens);
    return tokens;
  }

  private static void flush(StringBuilder current, List<String> tokens)
  {
    if (current.length() > 0)
    {
      tokens.add(current.toString());
      current.setLength(0);
    }
  }

  private static String unquote(String value)
  {
    return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
  }

  /**
   * A date term's value as epoch milliseconds.
   */
  static long parseDate(String value)
  {
    Matcher relative = sRelativeDate.matcher(value.toLowerCase(Locale.ROOT));
    if (relative.matches())
    {
      long amount = Long.parseLong(relative.group(1));
      ChronoUnit unit = ChronoUnit.valueOf(relative.group(2).toUpperCase(Locale.ROOT) + "S");
      return java.time.ZonedDateTime.now().plus(amount, unit).toInstant().toEpochMilli();
    }
    if (value.matches("\\d{9,}"))
    {
      return Long.parseLong(value);
    }
    DateTimeFormatter format = DateTimeFormatter.ofPattern(value.contains("/") ? "M/d/yyyy" : "yyyyMMdd");
    return LocalDate.parse(value, format).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  private static class Parser
  {
    private final Mailbox      mMailbox;
    private final List<String> mTokens;
    private int                mPos;

    Parser(Mailbox mailbox, List<String> tokens)
    {
      mMailbox = mailbox;
      mTokens = tokens;
    }

    Predicate<Item> parseAll()
    {
      Predicate<Item> result = parseOr();
      if (mPos < mTokens.size())
      {
        throw new ZimbraException("invalid query near " + mTokens.get(mPos));
      }
      return result;
    }

    private Predicate<Item> parseOr()
    {
      Predicate<Item> result = parseAnd();
      while (mPos < mTokens.size() && mTokens.get(mPos).equalsIgnoreCase("OR"))
      {
        mPos++;
        result = result.or(parseAnd());
      }
      return result;
    }

    private Predicate<Item> parseAnd()
    {
      Predicate<Item> result = item -> true;
      while (mPos < mTokens.size() && !mTokens.get(mPos).equals(")") && !mTokens.get(mPos).equalsIgnoreCase("OR"))
      {
        if (mTokens.get(mPos).equalsIgnoreCase("AND"))
        {
          mPos++;
          continue;
        }
        result = result.and(parseNot());
      }
      return result;
    }

    private Predicate<Item> parseNot()
    {
      String token = mTokens.get(mPos);
      if (token.equalsIgnoreCase("NOT"))
      {
        mPos++;
        return parseNot().negate();
      }
      if (token.startsWith("-") && token.length() > 1 && !token.matches("-\\d.*"))
      {
        mTokens.set(mPos, token.substring(1));
        return parseNot().negate();
      }
      if (token.equals("("))
      {
        mPos++;
        Predicate<Item> inner = parseOr();
        if (mPos >= mTokens.size() || !mTokens.get(mPos).equals(")"))
        {
          throw new ZimbraException("unbalanced parentheses in query");
        }
        mPos++;
        return inner;
      }
      mPos++;
      return term(token);
    }

    private Predicate<Item> term(String token)
    {
      int colon = token.startsWith("\"") ? -1 : token.indexOf(':', token.startsWith("#") ? 1 : 0);
      if (colon < 0)
      {
        return text(unquote(token));
      }
      String field = token.substring(0, colon).toLowerCase(Locale.ROOT);
      String value = unquote(token.substring(colon + 1));
      switch (field)
      {
        case "in":
          return item -> mMailbox.isIn(item, value, false);
        case "under":
          return item -> mMailbox.isIn(item, value, true);
        case "inid":
          return item -> item.getFolderId() == Integer.parseInt(value.trim());
        case "underid":
          return item -> mMailbox.isUnder(item.mData, Integer.parseInt(value.trim()));
        case "tag":
          return item -> Arrays.stream(item.getTags()).anyMatch(value::equalsIgnoreCase);
        case "from":
          return item -> contains(item.mData.mSender, value);
        case "to":
          return item -> contains(item.mData.mMeta.get(Item.META_RECIPIENTS), value);
        case "subject":
          return item -> contains(item.mData.mSubject, value);
        case "is":
          return is(value.toLowerCase(Locale.ROOT));
        case "has":
          return item -> value.equalsIgnoreCase("attachment") && (item.getFlagBitmask() & Flag.BITMASK_ATTACHED) != 0;
        case "before":
          long before = parseDate(value);
          return item -> item.getDate() < before;
        case "after":
          long after = parseDate(value);
          return item -> item.getDate() > after;
        case "date":
          long day = parseDate(value);
          return item -> item.getDate() >= day && item.getDate() < day + 86400000L;
        case "larger":
          return item -> item.getSize() > Long.parseLong(value);
        case "smaller":
          return item -> item.getSize() < Long.parseLong(value);
        default:
          if (field.startsWith("#"))
          {
            String name = field.substring(1);
            return item -> fieldsOf(item).entrySet().stream().anyMatch(
              entry -> entry.getKey().equalsIgnoreCase(name) && contains(entry.getValue(), value));
          }
          return text(token);
      }
    }

    private Predicate<Item> is(String value)
    {
      switch (value)
      {
        case "unread":
          return item -> (item.getFlagBitmask() & Flag.BITMASK_UNREAD) != 0;
        case "read":
          return item -> (item.getFlagBitmask() & Flag.BITMASK_UNREAD) == 0;
        case "flagged":
          return item -> (item.getFlagBitmask() & Flag.BITMASK_FLAGGED) != 0;
        case "unflagged":
          return item -> (item.getFlagBitmask() & Flag.BITMASK_FLAGGED) == 0;
        // Both match every item here; in the server's query language, is:anywhere widens the
        // search to all folders including trash and junk, and is:local keeps it to the mailbox's
        // own folders rather than shared mountpoints.
        case "anywhere":
        case "local":
          return item -> true;
        default:
          throw new ZimbraException("unknown query term is:" + value);
      }
    }

    private Predicate<Item> text(String word)
    {
      String needle = word.endsWith("*") ? word.substring(0, word.length() - 1) : word;
      return item -> {
        Item.UnderlyingData data = item.mData;
        if (contains(data.mSubject, needle) || contains(data.mName, needle) || contains(data.mSender, needle)
          || contains(data.mMeta.get(Item.META_RECIPIENTS), needle) || contains(data.mMeta.get(Item.META_FRAGMENT), needle))
        {
          return true;
        }
        for (String tag : data.mTags)
        {
          if (contains(tag, needle))
          {
            return true;
          }
        }
        for (String value : fieldsOf(item).values())
        {
          if (contains(value, needle))
          {
            return true;
          }
        }
        return false;
      };
    }

    private static Map<String, String> fieldsOf(Item item)
    {
      return item instanceof Contact ? ((Contact) item).getFields() : java.util.Collections.<String, String>emptyMap();
    }

    private static boolean contains(String text, String needle)
    {
      return text != null && text.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }
  }
}
