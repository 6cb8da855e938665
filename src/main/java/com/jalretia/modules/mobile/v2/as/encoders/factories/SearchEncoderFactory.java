/*
 * Picks one of three version-specific search factories by the context's EAS version and hands it
 * the whole context to build the encoder. The ranges are 14.1 and later, 12.0 up to 14.0, and
 * anything below 12.0. The returned encoder comes entirely from the chosen delegate.
 */
package com.jalretia.modules.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.EncoderCreator;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.encoders.eas120.SearchEncoderFactory120;
import com.jalretia.modules.mobile.v2.as.encoders.eas141.SearchEncoderFactory141;
import com.jalretia.modules.mobile.v2.as.encoders.eas25.SearchEncoderFactory25;

@Singleton
public class SearchEncoderFactory implements EncoderCreator {

  private final SearchEncoderFactory141 mSearchEncoderFactory;
  private final SearchEncoderFactory120 mSearchEncoderFactoryEas12;
  private SearchEncoderFactory25 mSearchEncoderFactoryEas25;

  @Inject
  public SearchEncoderFactory(SearchEncoderFactory141 searchEncoderFactory,
      SearchEncoderFactory120 searchEncoderFactoryEas12,
      SearchEncoderFactory25 searchEncoderFactoryEas25) {
    mSearchEncoderFactory = searchEncoderFactory;
    mSearchEncoderFactoryEas12 = searchEncoderFactoryEas12;
    mSearchEncoderFactoryEas25 = searchEncoderFactoryEas25;
  }


  /**
   * The version is read from the context in each test, and the same context object is passed
   * unchanged to the chosen delegate.
   */
  @Override
  public Encoder create(Context context) {

    // Versions 14.1 and above use the 14.1 search factory. This test must come before isAtLeast(12.0),
    // which 14.1 also satisfies.
    if (context.getEasVersion().isAtLeast(EasVersion.EAS_141)) {
      return mSearchEncoderFactory.create(context);
    } else if (context.getEasVersion().isAtLeast(EasVersion.EAS_120)) {
      // Reached by 12.0, 12.1 and 14.0. For example, 14.0 fails the 14.1 test above and passes
      // this one.
      return mSearchEncoderFactoryEas12.create(context);
    }
    // Only versions below 12.0, such as 2.5, fall through to here.
    return mSearchEncoderFactoryEas25.create(context);
  }
}
