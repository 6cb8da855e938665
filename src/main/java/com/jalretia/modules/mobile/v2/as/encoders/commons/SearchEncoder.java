/*
 * Writes search responses through an AsWriter, with the event order setting the nesting: the start
 * event writes the header and opens SEARCH, SearchResponseEvent opens RESPONSE and STORE and
 * writes their statuses, each SearchStoreResultEvent writes one self-closed RESULT, and then
 * SearchCloseStoreEvent, CloseSearchResponseEvent and EndEvent close STORE, RESPONSE and SEARCH in
 * turn. Result fields come from the injected SearchResultEncoder, email properties from the
 * EmailApplicationDataEncoder and license data from the RightManagementLicenseEncoder.
 * SearchPropertiesEvent stores sync options that later WriteSearchPropertiesEvents read to pick a
 * body preference, so it has to arrive first.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.modules.mobile.v2.as.events.CloseSearchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.EndEvent;
import com.jalretia.modules.mobile.v2.as.events.RightManagementLicenseEvent;
import com.jalretia.modules.mobile.v2.as.events.SearchCloseStoreEvent;
import com.jalretia.modules.mobile.v2.as.events.SearchPropertiesEvent;
import com.jalretia.modules.mobile.v2.as.events.SearchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.SearchStoreResultEvent;
import com.jalretia.modules.mobile.v2.as.events.StartEvent;
import com.jalretia.modules.mobile.v2.as.events.WriteSearchPropertiesEvent;
import com.jalretia.modules.mobile.v2.as.events.data.EmailEventData;
import com.jalretia.modules.mobile.v2.as.events.utils.SearchGalProperty;
import com.jalretia.modules.mobile.v2.as.events.utils.SearchStore;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreference;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreferenceAggregator;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreferenceType;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncOptions;

import java.io.IOException;
import java.util.List;

public class SearchEncoder extends EncoderAdapter {

  private static final int SEARCH = 0xF05;
  private static final int STATUS = 0xF0C;
  private static final int RESPONSE = 0xF0D;
  private static final int STORE = 0xF07;
  private static final int PROPERTIES = 0xF0F;
  private static final int RESULT = 0xF0E;
  private static final int PICTURE = 0xF10;
  private static final int PICTURE_DATA = 0xF12;

  private static final int RANGE = 0xF0B;
  private static final int TOTAL = 0xF10;

  /**
   * Within this class the contact tags below are written only by encodeGalProperties, one per
   * recognised property name.
   */
  private static final int FIRSTNAME = 0x100B;

  public static final int EMAIL_ADDRESS = 0x100F;
  public static final int DISPLAY_NAME = 0x1005;
  private static final int PHONE = 0x1006;
  private static final int OFFICE = 0x1007;
  private static final int LAST_NAME = 0x100C;
  private static final int TITLE = 0x1008;
  private static final int COMPANY = 0x1009;
  private static final int ALIAS = 0x100A;
  private static final int MOBILE_PHONE = 0x100E;
  private static final int HOME_PHONE = 0x100D;

  private final EmailApplicationDataEncoder mEmailApplicationDataEncoder;
  private final SearchResultEncoder mSearchResultEncoder;
  private final RightManagementLicenseEncoder mRightManagementLicenseEventEncoder;
  /**
   * Consulted only for the isSamsung check that decides how a body preference is chosen.
   */
  private final Context context;
  /**
   * Set by each SearchPropertiesEvent and kept for later events on this instance; null until the
   * first one arrives.
   */
  private SyncOptions mSyncOptions;

  public SearchEncoder(
      final EmailApplicationDataEncoder emailApplicationDataEncoder,
      final SearchResultEncoder searchResultEncoder,
      final RightManagementLicenseEncoder rightManagementLicenseEventEncoder,
      final Context context) {
    mEmailApplicationDataEncoder = emailApplicationDataEncoder;
    mSearchResultEncoder = searchResultEncoder;
    mRightManagementLicenseEventEncoder = rightManagementLicenseEventEncoder;
    this.context = context;
  }

  @Override public void encode(final AsWriter writer, final StartEvent startEvent) throws IOException {
    writer.writeHeader();
    writer.writeTagWithContent(SEARCH);
  }

  @Override public void encode(final AsWriter writer, final SearchResponseEvent event) throws IOException {
    writer.writeTagWithContent(STATUS, event.getStatus().getCode());
    writer.writeTagWithContent(RESPONSE);
    // Leaves both RESPONSE and the STORE opened by the SearchStore overload open; the close-store
    // and close-response events write their end tags.
    encode(writer, event.getResponse());
  }

  /**
   * Public but not an override; it opens STORE without closing it, so a SearchCloseStoreEvent has
   * to follow to balance the nesting.
   */
  public void encode(final AsWriter writer, final SearchStore event) throws IOException {
    writer.writeTagWithContent(STORE);
    writer.writeTagWithContent(STATUS, event.getStatus().getValue().getCode());
  }

  @Override public void encode(final AsWriter writer, final SearchStoreResultEvent event) throws IOException {
    writer.writeTagWithContent(RESULT);
    mSearchResultEncoder.encode(writer, event);
    if (event.getProperties().hasValue()) {
      encode(writer, event.getProperties().getValue());
    }
    // GAL properties are a fallback: when both kinds are present only the regular properties are
    // written, so a result never carries two property blocks.
    if (event.getGalProperties().hasValue() && !event.getProperties().hasValue()){
      encodeGalProperties(writer, event.getGalProperties().getValue());
    }
    writer.writeEndTag();
  }

  @Override public void encode(final AsWriter writer, final SearchPropertiesEvent event) throws IOException {
    // Writes nothing; it only records the options for getBodyPreference and replaces any earlier
    // value.
    mSyncOptions = event.getSyncOptions().getValue();

  }

  @Override public void encode(final AsWriter writer, final WriteSearchPropertiesEvent event) throws IOException {
    writer.writeTagWithContent(PROPERTIES);
    EmailEventData emailEventData = event.getEmailData().getValue();
    // If no SearchPropertiesEvent came first, mSyncOptions is null and both getBodyPreference
    // overloads call a method on it. A null preference from them is passed on to the email encoder
    // as it is.
    mEmailApplicationDataEncoder.encode(writer, emailEventData, getBodyPreference(context,mSyncOptions));
    writer.writeEndTag();
  }

  /**
   * On Samsung devices the first entry of the client's body preference list wins even when it is
   * not Mime, and the lambda yields null for an empty list; orElseGet supplies the single-argument
   * overload's result when the mapped value is absent. Every other device always uses that
   * overload.
   */
  @VisibleForTesting
  BodyPreference getBodyPreference(Context context, SyncOptions syncOptions){
    return context.isSamsung() ? syncOptions.getBodyPreferenceAggregator()
                                            .map(bodyPreferenceAggregator -> {
                                              List<BodyPreference> bodyPreferenceList = bodyPreferenceAggregator.getBodyPreferenceList();
                                              if(bodyPreferenceList.isEmpty()){
                                                return null;
                                              }else {
                                                return bodyPreferenceAggregator.getBodyPreferenceList().get(0);
                                              }
                                            })
                                            .orElseGet(() -> getBodyPreference(syncOptions)) : getBodyPreference(syncOptions);
  }

  /**
   * Returns null when the options carry no aggregator; otherwise it asks the aggregator for its
   * best preference with respect to Mime, a choice made inside BodyPreferenceAggregator.
   */
  @VisibleForTesting
  BodyPreference getBodyPreference(SyncOptions syncOptionsEventValue) {
    BodyPreference bodyPref = null;
    if(syncOptionsEventValue
            .getBodyPreferenceAggregator()
            .hasValue()){
      BodyPreferenceAggregator bodyPrerence = syncOptionsEventValue
              .getBodyPreferenceAggregator()
              .getValue();
      bodyPref = bodyPrerence.getBestBodyPreference(BodyPreferenceType.Mime);
    }
    return bodyPref;
  }

  /**
   * Maps each GAL property name to its tag through a chain of equals checks. EmailAddress and
   * EmailAlias both write EMAIL_ADDRESS, so one contact can get two such elements, and names
   * outside the chain are skipped. An empty list still yields an empty PROPERTIES container.
   */
  private void encodeGalProperties(final AsWriter writer, final List<SearchGalProperty> events) throws IOException {
    writer.writeTagWithContent(PROPERTIES);
    for (final SearchGalProperty event : events) {
      if (event.getName().equals(SearchGalProperty.GalContactTags.LastName)) {
        writer.writeTagWithContent(LAST_NAME, event.getValue());
      } else if (event.getName().equals(SearchGalProperty.GalContactTags.FirstName)) {
        writer.writeTagWithContent(FIRSTNAME, event.getValue());
      } else if (event.getName().equals(SearchGalProperty.GalContactTags.EmailAddress)) {
        writer.writeTagWithContent(EMAIL_ADDRESS, event.getValue());
      } else if (event.getName().equals(SearchGalProperty.GalContactTags.EmailAlias)) {
        writer.writeTagWithContent(EMAIL_ADDRESS, event.getValue());
      } else if (event.getName().equals(SearchGalProperty.GalContactTags.MobilePhone)) {
        writer.writeTagWithContent(MOBILE_PHONE, event.getValue());
      } else if (event.getName().equals(SearchGalProperty.GalContactTags.HomePhone)) {
        writer.writeTagWithContent(HOME_PHONE, event.getValue());
      } else if (event.getName().equals(SearchGalProperty.GalContactTags.Title)) {
        writer.writeTagWithContent(TITLE, event.getValue());
      } else if (event.getName().equals(SearchGalProperty.GalContactTags.Alias)) {
        writer.writeTagWithContent(ALIAS, event.getValue());
      } else if (event.getName().equals(SearchGalProperty.GalContactTags.Company)) {
        writer.writeTagWithContent(COMPANY, event.getValue());
      } else if (event.getName().equals(SearchGalProperty.GalContactTags.Office)) {
        writer.writeTagWithContent(OFFICE, event.getValue());
      } else if (event.getName().equals(SearchGalProperty.GalContactTags.Phone)) {
        writer.writeTagWithContent(PHONE, event.getValue());
      } else if (event.getName().equals(SearchGalProperty.GalContactTags.DisplayName)){
        writer.writeTagWithContent(DISPLAY_NAME, event.getValue());
      }
    }
    writer.writeEndTag();
  }

  /**
   * Plain delegation; this class adds no container around the license data.
   */
  @Override public void encode(final AsWriter writer, final RightManagementLicenseEvent event) throws IOException {
    mRightManagementLicenseEventEncoder.encode(writer, event);
  }

  @Override public void encode(final AsWriter writer, final SearchCloseStoreEvent event) throws IOException {
    // Range and Total are each optional; the end tag is written either way and closes the STORE
    // opened with the search response.
    if (event.getRange().hasValue()) {
      writer.writeTagWithContent(RANGE, event.getRange().getValue());
    }
    if(event.getTotal().hasValue()) {
      writer.writeTagWithContent(TOTAL, event.getTotal().getValue());
    }
    writer.writeEndTag();
  }


  /**
   * Closes RESPONSE, leaving SEARCH for EndEvent.
   */
  @Override public void encode(final AsWriter writer, final CloseSearchResponseEvent event) throws IOException {
    writer.writeEndTag();
  }

  @Override public void encode(final AsWriter writer, final EndEvent event) throws IOException {
    writer.writeEndTag();
  }
}
