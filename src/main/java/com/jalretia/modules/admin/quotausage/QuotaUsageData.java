/*
 * Holds one snapshot of quota usage: a list of per-user usage and a map from domain name to its
 * aggregated DomainData. toJSON and fromJSON convert the snapshot to and from a JSON object with
 * the keys "quota_usage" and "domain_data". Each entry is serialised through the entry types' own
 * toJSON and fromJSON. createFromPairMap builds a snapshot from the Domain/DomainData pairs
 * produced while aggregating, keeping only the DomainData. toString tolerates null collections,
 * while the JSON conversion needs both.
 */
package com.jalretia.modules.admin.quotausage;

import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.admin.UserQuotaUsage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Domain;

public class QuotaUsageData {
  /**
   * The references are final, but the list and map are the caller's own objects, stored without
   * copying.
   */
  public final List<UserQuotaUsage> quotaUsageList;
  public final Map<String, DomainData> domainData;

  public QuotaUsageData(List<UserQuotaUsage> quotaUsageList, Map<String, DomainData> domainData) {
    this.quotaUsageList = quotaUsageList;
    this.domainData = domainData;
  }

  /**
   * Requires both collections to be non-null, since both are iterated unconditionally.
   */
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();

    JSONArray quotaUsageArray = new JSONArray();
    for (UserQuotaUsage qu : quotaUsageList) {
      quotaUsageArray.put(qu.toJSON());
    }

    JSONObject domainMapObject = new JSONObject();
    for (String domain : domainData.keySet()) {
      domainMapObject.put(domain, domainData.get(domain).toJSON());
    }

    json.put("quota_usage", quotaUsageArray);
    json.put("domain_data", domainMapObject);

    return json;
  }

  public static QuotaUsageData fromJSON(JSONObject object) throws JSONException {
    List<UserQuotaUsage> quList = new ArrayList<UserQuotaUsage>();
    Map<String, DomainData> ddMap = new HashMap<String, DomainData>();

    // Reads the same two keys that toJSON writes, so toJSON output can be parsed back into an
    // equivalent snapshot.
    JSONArray quArray = object.getJSONArray("quota_usage");
    JSONObject domainMapObject = object.getJSONObject("domain_data");

    int size = quArray.length();
    for (int i = 0; i < size; i++) {
      JSONObject qu = quArray.getJSONObject(i);
      quList.add(UserQuotaUsage.fromJSON(qu));
    }

    for (String domain : domainMapObject.getNames()) {
      JSONObject domainObject = domainMapObject.getJSONObject(domain);
      ddMap.put(domain, DomainData.fromJSON(domainObject));
    }

    return new QuotaUsageData(quList, ddMap);
  }

  public static QuotaUsageData createFromPairMap(List<UserQuotaUsage> quotaUsageList, Map<String, ZxPair<Domain, DomainData>> domainDataMap) {
    Map<String, DomainData> dd = new HashMap<String, DomainData>();
    for (String domainName : domainDataMap.keySet()) {
      // Only the DomainData half of each pair is kept; the Domain object is discarded.
      dd.put(domainName, domainDataMap.get(domainName).second());
    }

    return new QuotaUsageData(quotaUsageList, dd);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Each section is skipped when its collection is null, so a partly built snapshot can still be
    // logged.
    if (domainData != null) {
      for (String domain : domainData.keySet()) {
        builder.append("Domain: ")
               .append(domain)
               .append(":\n")
               .append(domainData.get(domain))
               .append("\n\n");
      }
    }

    if (quotaUsageList != null) {
      builder.append("Quota usage list:\n\n");
      for (UserQuotaUsage qu : quotaUsageList)
        builder.append(qu).append("\n");
    }

    return builder.toString();
  }
}
