/*
 * Holds one feedback entry with id, type and subtype strings and a list of parameters filled
 * through addParameter.
 */
package com.jalretia.modules.chat.server.xmpp.jingle;

import java.util.ArrayList;

public class Feedback {
  private final String mId;
  private final String mType;
  private final String mSubtype;
  private final ArrayList<Parameter> mParameters;

  public Feedback(String id, String type, String subtype) {
    mId = id;
    mType = type;
    mSubtype = subtype;
    mParameters = new ArrayList<>();
  }

  public String getId() {
    return mId;
  }

  public String getType() {
    return mType;
  }

  public String getSubtype() {
    return mSubtype;
  }

  public ArrayList<Parameter> getParameters() {
    return mParameters;
  }


  public void addParameter(Parameter parameter) {
    mParameters.add(parameter);
  }

  /**
   * The parameters key appears only when at least one parameter was added; for example, id "1",
   * type "nack" and subtype "pli" with no parameters give {"id":"1", "type":"nack",
   * "subtype":"pli"}.
   */
  public String toString() {
    String result = "{\"id\":\"" + mId + "\", \"type\":\"" + mType + "\", \"subtype\":\"" + mSubtype + "\"";
    if (mParameters.size()>0) {
      result += ", \"parameters\":" + mParameters.toString();
    }
    result += "}";
    return result;
  }
}
