package com.jalretia.modules.mobile.v2.as.parsers;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Turns the parts of a Search query into the mail store's search language. Each part ends with a
 * space, so parts can be appended one after the other.
 */
public class SearchRequestInterpreter
{
  private static final DateTimeFormatter sDateFormat = DateTimeFormatter.ofPattern("MM/dd/yyyy");

  public String createSearchContentAnd(SearchAndQuery query)
  {
    if (!query.getFreeText().hasValue() || query.getFreeText().getValue().trim().isEmpty())
    {
      return "";
    }
    return quote(query.getFreeText().getValue().trim()) + " ";
  }

  public String createSearchInFolderAnd(SearchAndQuery query)
  {
    if (query.getCollectionIds().isEmpty())
    {
      return "";
    }
    StringBuilder folders = new StringBuilder("(");
    for (int i = 0; i < query.getCollectionIds().size(); i++)
    {
      if (i > 0)
      {
        folders.append(" OR ");
      }
      folders.append("inid:").append(quote(query.getCollectionIds().get(i)));
    }
    return folders.append(") ").toString();
  }

  public String createSearchInDateAfterAnd(SearchAndQuery query)
  {
    return query.getGreaterThan().hasValue() ? "after:" + formatDate(query.getGreaterThan().getValue()) + " " : "";
  }

  public String createSearchInDateBeforeAnd(SearchAndQuery query)
  {
    return query.getLessThan().hasValue() ? "before:" + formatDate(query.getLessThan().getValue()) + " " : "";
  }

  /**
   * An EqualTo on the conversation id looks for that conversation; on any other property, for its
   * value anywhere in the messages.
   */
  public String generateEqualToQuery(SearchEqualTo equalTo)
  {
    if ("ConversationId".equalsIgnoreCase(equalTo.getProperty()))
    {
      return "conv:" + quote(equalTo.getValue()) + " ";
    }
    return quote(equalTo.getValue()) + " ";
  }

  private String formatDate(ZonedDateTime date)
  {
    return sDateFormat.format(date);
  }

  private String quote(String value)
  {
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
