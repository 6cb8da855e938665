/*
 * Collects the children of an Options element into a SyncOptions, reading until the element's end
 * tag. Numeric options come from readInt and the class comes as text; each BodyPreference is
 * passed to BodyPreferenceParser. Unknown or empty children leave their option unset.
 * RequestParser hands an instance to CollectionsParser for Sync and calls one directly for
 * GetItemEstimate and Search.
 */
package com.jalretia.modules.mobile.v2.as.parsers;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreference;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreferenceAggregator;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreferenceParser;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the Options of a Sync or GetItemEstimate collection.
 */
public class OptionsParser
{
  public static final int CLASS           = 0x10;
  public static final int FILTER_TYPE     = 0x18;
  public static final int TRUNCATION      = 0x19;
  public static final int CONFLICT        = 0x1B;
  public static final int MIME_SUPPORT    = 0x22;
  public static final int MIME_TRUNCATION = 0x23;
  public static final int MAX_ITEMS       = 0x28;
  public static final int BODY_PREFERENCE = 0x1105;

  public SyncOptions getOptions(ASWbxmlParser parser) throws IOException
  {
    // Each option starts empty, and a repeated element overwrites the earlier value;
    // BodyPreference is the exception, since it accumulates in a list.
    Optional<FilterType> filterType = Optional.empty();
    Optional<Boolean> serverPriority = Optional.empty();
    Optional<Integer> mimeTruncation = Optional.empty();
    Optional<MimeSupport> mimeSupport = Optional.empty();
    Optional<String> classType = Optional.empty();
    Optional<Integer> maxItems = Optional.empty();
    Optional<Integer> truncation = Optional.empty();
    List<BodyPreference> bodyPreferences = new ArrayList<BodyPreference>();

    while (parser.hasNext())
    {
      int tag = parser.next();
      // Tag 1 ends the Options element, so the options read up to that point are returned.
      if (tag == 1)
      {
        break;
      }
      // An element without content carries no value, so the loop moves on without calling skip and
      // the option stays empty.
      if (!parser.hasContent())
      {
        continue;
      }
      switch (tag)
      {
        case CLASS:
          classType = Optional.of(parser.readString());
          break;
        case FILTER_TYPE:
          // The number is mapped through FilterType.fromInt; a non-numeric value fails inside
          // readInt.
          filterType = Optional.of(FilterType.fromInt(parser.readInt()));
          break;
        case TRUNCATION:
          truncation = Optional.of(parser.readInt());
          break;
        case CONFLICT:
          // 1: the server's version wins a conflict
          serverPriority = Optional.of(parser.readInt() == 1);
          break;
        case MIME_SUPPORT:
          // Code 1 gives OnlySMIME, code 2 gives AlwaysMIME, and any other number, 0 included,
          // gives Never.
          mimeSupport = Optional.of(MimeSupport.fromCode(parser.readInt()));
          break;
        case MIME_TRUNCATION:
          mimeTruncation = Optional.of(parser.readInt());
          break;
        case MAX_ITEMS:
          maxItems = Optional.of(parser.readInt());
          break;
        case BODY_PREFERENCE:
          // Each BodyPreference element is parsed on the spot and appended in the order it
          // appears.
          bodyPreferences.add(new BodyPreferenceParser().parse(parser));
          break;
        default:
          // Unknown children are skipped, so they do not disturb the loop.
          parser.skip();
          break;
      }
    }
    // The aggregator is built only when at least one preference was read and is empty otherwise;
    // this reader sets none of the last eight arguments, so they are always empty.
    return new SyncOptions(
      filterType, serverPriority, mimeTruncation, mimeSupport, classType, maxItems, truncation,
      bodyPreferences.isEmpty()
        ? Optional.<BodyPreferenceAggregator>empty()
        : Optional.of(new BodyPreferenceAggregator(bodyPreferences)),
      Optional.<Integer>empty(), Optional.<Integer>empty(), Optional.<String>empty(), Optional.<String>empty(),
      Optional.<Boolean>empty(), Optional.<Boolean>empty()
    );
  }
}
