package com.jalretia.lib.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * utility class the generify the dimension list usage
 * <p>
 *	dimensionList.addSingleton( ANALYTIC_TO, format( "%s", to ) );
 *	dimensionList.addSingleton( ANALYTIC_FROM, format( "%s", from ) );
 * <p>
 */
public class DimensionList extends ArrayList<Map<String,String>>
{
	/**
	 * Each call adds a one-entry, immutable map, which Analytic sends as a separate POST.
	 */
	public  boolean addSingleton( String k, String v) {
		return add( Collections.singletonMap( k, v ) );
	}
}
