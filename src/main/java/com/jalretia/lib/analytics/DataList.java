/*
 * Ordered list of string key/value pairs; add(k, v) wraps both in a Pair and appends it.
 */
package com.jalretia.lib.analytics;

import java.util.ArrayList;

import org.apache.commons.lang3.tuple.Pair;

public class DataList extends ArrayList<Pair<String, String>>
{
	@SuppressWarnings( "unused" )
	public boolean add(String k, String v) {
		return add(Pair.of(k,v));
	}
}
