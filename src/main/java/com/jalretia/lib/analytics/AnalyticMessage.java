/*
 * Holds the seven arguments of the long Analytic.track method in final fields. Subclasses fill
 * them through the protected constructor, and JalretiaCliAnalytic.track(AnalyticMessage) reads
 * them back through the getters and passes them on unchanged.
 */
package com.jalretia.lib.analytics;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * wrapper for analytic track method needed params
 */
public abstract class AnalyticMessage
{
	private final String idSite;
	private final String userType;
	private final String infrastructureId;
	private final String module;
	private final String operationName;
	/**
	 * Both lists are kept as the references passed in, so changes the caller makes afterwards are
	 * seen by the getters. An empty dimension list makes Analytic.track send nothing.
	 */
	private final List<Map<String, String>> dimensionList;
	private final List<Pair<String, String>> dataList;

	protected AnalyticMessage(
			String idSite,
			String userType,
			String infrastructureId,
			String module,
			String operationName,
			List<Map<String, String>> dimensionList,
			List<Pair<String, String>> dataList)
	{
		this.idSite = idSite;
		this.userType = userType;
		this.infrastructureId = infrastructureId;
		this.module = module;
		this.operationName = operationName;
		this.dimensionList = dimensionList;
		this.dataList = dataList;
	}

	public String getIdSite()
	{
		return idSite;
	}

	public String getUserType()
	{
		return userType;
	}

	public String getInfrastructureId()
	{
		return infrastructureId;
	}

	public String getModule()
	{
		return module;
	}

	public String getOperationName()
	{
		return operationName;
	}

	public List<Map<String, String>> getDimensionList()
	{
		return dimensionList;
	}

	public List<Pair<String, String>> getDataList()
	{
		return dataList;
	}
}
