/*
 * Builds one Matomo tracking request as a URL-encoded query string. The constructor seeds it with
 * the caller's dimension entries and rec=1, each with* call appends one parameter in call order,
 * and toString renders the result. build returns the same instance, so Analytic.sendInternal can
 * still call withNewVisit on the first built request before serializing it.
 */
package com.jalretia.lib.analytics;

import com.jalretia.utils.JalretiaVersion;

import io.netty.handler.codec.http.QueryStringEncoder;

import java.util.Map;

import org.openzal.zal.lib.ZimbraVersion;

class AnalyticRequestBuilder
{
	private static final String ID_SITE_FIELD      = "idsite";
	private static final String INFRASTRUCTURE     = "uid";
	private static final String MODULE             = "e_c";
	private static final String OPERATION          = "e_a";
	private static final String PLATFORM           = "ua";
	private static final String JALRETIA_VERSION    = "dimension2";
	private static final String ZIMBRA_VERSION     = "dimension3";
	private static final String USER_TYPE          = "dimension4";
	private static final String REC_FIELD          = "rec";
	private static final String REC_VALUE          = "1";
	private static final String NEW_VISIT          = "new_visit";
	private static final String VISIT_VALUE        = "1";
	private static final String KEY                = "e_n";
	private static final String VALUE              = "e_v";
	/**
	 * The empty base path means toString yields only the query part: {dimension1=x} followed by
	 * rec=1 gives ?dimension1=x&rec=1.
	 */
	private final        QueryStringEncoder analytic = new QueryStringEncoder( "" );

	public AnalyticRequestBuilder( Map<String,String> dimensions )
	{
		dimensions.forEach(analytic::addParam);
		analytic.addParam( REC_FIELD, REC_VALUE );
	}

	/**
	 * Null values are skipped, so an absent module or key leaves that parameter out. The encoder
	 * appends rather than replaces, so calling the same setter twice adds the key twice.
	 */
	private AnalyticRequestBuilder addParam( String key, String value )
	{
		if (value != null)
			analytic.addParam( key, value );
		return this;
	}

	protected AnalyticRequestBuilder withModule( String value )
	{
		return addParam( MODULE, value );
	}

	protected AnalyticRequestBuilder withOperation( String value )
	{
		return addParam( OPERATION, value );
	}

	protected AnalyticRequestBuilder withZimbraVersion()
	{
		return addParam( ZIMBRA_VERSION, ZimbraVersion.current.toString() );
	}

	protected AnalyticRequestBuilder withPlatform()
	{
		return addParam( PLATFORM, ZimbraVersion.PLATFORM );
	}

	protected AnalyticRequestBuilder withNewVisit()
	{
		return addParam( NEW_VISIT, VISIT_VALUE );
	}

	protected AnalyticRequestBuilder withKey( String value )
	{
		return addParam( KEY, value );
	}

	protected AnalyticRequestBuilder withValue( String value )
	{
		return addParam( VALUE, value );
	}

	protected AnalyticRequestBuilder withIdSite( String value )
	{
		return addParam( ID_SITE_FIELD, value );
	}

	protected AnalyticRequestBuilder withInfrastructure( String value )
	{
		return addParam( INFRASTRUCTURE, value );
	}

	protected AnalyticRequestBuilder withUserType( String value )
	{
		return addParam( USER_TYPE, value );
	}

	protected AnalyticRequestBuilder withJalretiaVersionAndCommercialName( String commercialName )
	{
		// String concatenation never yields null, so this parameter is always added. A null
		// commercial name becomes the text null after the version and a space.
		return addParam( JALRETIA_VERSION, JalretiaVersion.current.toString() + " " + commercialName );
	}

	protected AnalyticRequestBuilder build()
	{
		return this;
	}

	@Override
	public String toString()
	{
		return analytic.toString();
	}
}
