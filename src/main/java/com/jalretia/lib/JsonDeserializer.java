/*
 * Turns a JSON text into a tree of Container objects by walking Jackson's streaming tokens.
 * deserialize opens a parser and hands it to parseJSON. parseJSON stores each scalar under the
 * preceding field name, recurses into nested objects and passes arrays to parseArray. parseArray
 * picks one typed list helper from the first element. All of these share one parser position, so
 * each must return with the parser on the last token it consumed.
 */
package com.jalretia.lib;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.inject.Inject;
import com.jalretia.lib.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * This class can be used to deserialize a JSON into a {@link Container}
 */
public class JsonDeserializer
{

  /**
   * A single factory is shared, and each deserialize call creates and closes its own parser from
   * it.
   */
  private final JsonFactory mJsonFactory;

  /**
   * Construct a new deserializer that deserializes JSON into a {@link Container}
   *
   */
  @Inject
  public JsonDeserializer()
  {
    mJsonFactory = new JsonFactory();
  }

  @Nonnull
  public Container deserialize(@Nonnull String jsonString) throws JSONException
  {
    JsonParser jsonParser = null;
    try {
      jsonParser = mJsonFactory.createParser(jsonString);
      Container container = new ContainerImpl();
      parseJSON(container, jsonParser);
      return container;
    } catch (IOException ex) {
      // Jackson read and syntax errors arrive as IOException and are rethrown as JSONException
      // carrying the stringified exception.
      throw new JSONException(ZEUtils.exceptionToString(ex));
    } finally {
      // Close failures are swallowed so they never replace the returned container or the original
      // exception.
      if (jsonParser != null) {
        try {
          jsonParser.close();
        } catch (Exception ignore) {}
      }
    }
  }

  private void parseJSON(
    @Nonnull Container container,
    @Nonnull JsonParser jsonParser)
    throws IOException
  {
    JsonToken token;
    String name = "";
    // Reads until the END_OBJECT of the current object. The opening START_OBJECT is only met here
    // for the root, because nested objects are entered with that token already consumed.
    while((token = jsonParser.nextToken()) != JsonToken.END_OBJECT) {
      if (token == JsonToken.START_OBJECT) {
        continue;
      }
      if (token == JsonToken.FIELD_NAME) {
        name = jsonParser.getText();
        token = jsonParser.nextToken();
      }

      // Integral numbers are stored as long and floating ones as double, so {"a":5,"b":1.5} gives
      // putLong("a",5) and putDouble("b",1.5). BIG_INTEGER and BIG_DECIMAL values fall to the
      // default branch and are not stored.
      if (token.isNumeric()) {
        switch(jsonParser.getNumberType()) {
          case LONG:
          case INT:
            container.putLong(name, jsonParser.getLongValue());
            break;
          case FLOAT:
          case DOUBLE:
            container.putDouble(name, jsonParser.getDoubleValue());
            break;
          default:
            break;
        }
      } else if (token.isBoolean()) {
        container.putBoolean(name, jsonParser.getBooleanValue());
      } else if (jsonParser.currentToken() == JsonToken.START_OBJECT) {
        Container c = new ContainerImpl();
        // The recursive call returns with the parser on the nested END_OBJECT, so the outer loop
        // goes on with the next field.
        parseJSON(c, jsonParser);
        container.putContainer(name, c);
      } else if (jsonParser.currentToken() == JsonToken.START_ARRAY) {
        parseArray(container, name, jsonParser);
      } else {
        // Strings and any other value token are stored as text, so a JSON null becomes the text
        // "null".
        container.putString(name, jsonParser.getText());
      }
    }
  }

  private void parseArray(
    @Nonnull Container container,
    @Nonnull String name,
    @Nonnull JsonParser jsonParser)
    throws IOException
  {
    // Only the first element decides the list type: [] gives an empty string list, [1,2] a long
    // list, [true] a boolean list, [{...}] a container list and anything else a string list.
    JsonToken token = jsonParser.nextToken();
    if (token == JsonToken.END_ARRAY) {
      container.putListString(name, new ArrayList<>());
    } else if (token.isNumeric()) {
      longListDeserializer(container, name, jsonParser);
    } else if (token.isBoolean()) {
      booleanListDeserializer(container, name, jsonParser);
    } else if (token == JsonToken.START_OBJECT) {
      containerListDeserializer(container, name, jsonParser);
    } else {
      textListDeserializer(container, name, jsonParser);
    }
  }

  private void longListDeserializer(
    @Nonnull Container container,
    @Nonnull String name,
    @Nonnull JsonParser jsonParser)
    throws IOException
  {
    List<Long> list = new ArrayList<>();
    // Every element is read with getLongValue, so fractional elements after a first integer still
    // land in this List<Long>.
    genericListDeserializer(
      () -> list.add(jsonParser.getLongValue()),
      () -> container.putListLong(name, list),
      jsonParser.currentToken(),
      jsonParser
    );
  }

  private void booleanListDeserializer(
    @Nonnull Container container,
    @Nonnull String name,
    @Nonnull JsonParser jsonParser)
    throws IOException
  {
    List<Boolean> list = new ArrayList<>();
    genericListDeserializer(
      () -> list.add(jsonParser.getBooleanValue()),
      () -> container.putListBoolean(name, list),
      jsonParser.currentToken(),
      jsonParser
    );
  }


  private void containerListDeserializer(
    @Nonnull Container container,
    @Nonnull String name,
    @Nonnull JsonParser jsonParser)
    throws IOException
  {
    List<Container> list = new ArrayList<>();
    genericListDeserializer(
      () -> {
        Container c = new ContainerImpl();
        // parseJSON stops on the element's END_OBJECT, so the next nextToken moves to the
        // following element.
        parseJSON(c, jsonParser);
        list.add(c);
      },
      () -> container.putListContainer(name, list),
      jsonParser.currentToken(),
      jsonParser
    );
  }

  private void textListDeserializer(
    @Nonnull Container container,
    @Nonnull String name,
    @Nonnull JsonParser jsonParser)
    throws IOException
  {
    List<String> list = new ArrayList<>();
    genericListDeserializer(
      () -> list.add(jsonParser.getText()),
      () -> container.putListString(name, list),
      jsonParser.getCurrentToken(),
      jsonParser
    );
  }

  /**
   * token must be the current first element. The loop adds the current element, then advances, and
   * stores the list only after END_ARRAY, so the stored list is the filled one.
   */
  private void genericListDeserializer(
    @Nonnull ListAdder listAdder,
    @Nonnull ContainerAdder containerAdder,
    @Nonnull JsonToken token,
    @Nonnull JsonParser jsonParser)
    throws IOException
  {
    while(token != JsonToken.END_ARRAY) {
      listAdder.add();
      token = jsonParser.nextToken();
    }
    containerAdder.add();
  }

  /**
   * These functional interfaces exist so the lambdas can throw IOException, which Runnable does
   * not permit.
   */
  private interface ListAdder
  {
    void add() throws IOException;
  }

  private interface ContainerAdder
  {
    void add() throws IOException;
  }

}
