/*
 * Holds one source identified by an ssrc string, with parameters added in order through
 * addParameter; getParameters returns the live list.
 */
package com.jalretia.modules.chat.server.xmpp.jingle;

import java.util.ArrayList;

public class Source {
  private final String mSsrc;
  private final ArrayList<Parameter> mParameters;


  public Source(String ssrc) {
    mSsrc = ssrc;
    mParameters = new ArrayList<>();
  }

  public String getSsrc() {
    return mSsrc;
  }

  public void addParameter(Parameter parameter) {
    mParameters.add(parameter);
  }

  public ArrayList<Parameter> getParameters() {
    return mParameters;
  }

  /**
   * The parameters key is appended only when the list is non-empty, so a source without parameters
   * renders as just {"ssrc":"..."}.
   */
  public String toString() {
    String result = "{\"ssrc\":\"" + mSsrc + "\"";
    if (mParameters.size()>0) {
      result += ", \"parameters\":" + mParameters;
    }
    result += "}";
    return result;
  }

}
