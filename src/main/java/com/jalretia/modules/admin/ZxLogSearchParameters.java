/*
 * Bundles the filters for a log search: requester, admin, action, time range, source IP, outcome,
 * result cap and whether to include auths. The constructor sets these package-private fields
 * without any checks.
 */
package com.jalretia.modules.admin;

import java.util.Calendar;

public class ZxLogSearchParameters {
  String requester;
  String admin;
  String actionName;
  Calendar calStart;
  Calendar calEnd;
  String fromIP;
  String outcome;
  int maxResultSize;
  boolean showAuths;

  public ZxLogSearchParameters(String requester,
    String admin,
    String actionName,
    Calendar calStart,
    Calendar calEnd,
    String fromIP,
    String outcome,
    int maxResultSize,
    boolean showAuths) {
    this.requester = requester;
    this.admin = admin;
    this.actionName = actionName;
    this.calStart = calStart;
    this.calEnd = calEnd;
    this.fromIP = fromIP;
    this.outcome = outcome;
    this.maxResultSize = maxResultSize;
    this.showAuths = showAuths;
  }

}
