package com.jalretia.modules.powerstore.index;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.CompositeParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;

/**
 * The parsers the content extraction uses, picked by the media type detected in what is parsed
 * (its callers name none), each of which can be switched off by class: a media type whose parser
 * is off is parsed by none, so it yields no text. Without a list of parsers it uses the ones found
 * on the class path.
 */
public class JalretiaParser extends AutoDetectParser
{
  private final Set<Class> mDisabledParsers = ConcurrentHashMap.newKeySet();

  public JalretiaParser(Parser... parsers)
  {
    super(parsers);
  }

  public JalretiaParser()
  {
    this(((CompositeParser) TikaConfig.getDefaultConfig().getParser()).getAllComponentParsers().toArray(new Parser[0]));
  }

  public void disableParser(Class clazz)
  {
    mDisabledParsers.add(clazz);
  }

  public void enableParser(Class clazz)
  {
    mDisabledParsers.remove(clazz);
  }

  @Override
  public Map<MediaType, Parser> getParsers(ParseContext context)
  {
    Map<MediaType, Parser> parsers = new HashMap<>();
    for (Map.Entry<MediaType, Parser> entry : super.getParsers(context).entrySet())
    {
      if (!mDisabledParsers.contains(entry.getValue().getClass()))
      {
        parsers.put(entry.getKey(), entry.getValue());
      }
    }
    return parsers;
  }
}
