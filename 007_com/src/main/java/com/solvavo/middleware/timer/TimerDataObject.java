package com.solvavo.middleware.timer;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.asset.AssetType;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * 
 *This class is used to hold the lists of jar ids, services and asset ids loaded through reloading timers,
 *together with the last updated date<br>
 *getter setter methods for all the variables 
 *
 */
public class TimerDataObject {

	/**
	 * Jar ids, services and asset ids are kept as given, not copied; callers share these lists.
	 */
	private List<String> idsList;
	private List<AppVersion> servicesList;
	/**
	 * Last update time reported by the cache update service for the reload this object describes.
	 */
	private Timestamp date;
	private List<String> assetIdsList;
	/**
	 * Asset types of each app version, kept as given.
	 */
	private Map<AppVersion, List<AssetType>> assetTypeMap;

	/**
	 * TimerDataObject created to save list of Jar ids and date
	 * 
	 * @param jarIdsList
	 * @param servicesList 
	 * @param date
	 */
	public TimerDataObject(List<String> jarIdsList,List<AppVersion> servicesList,
			Timestamp date) {
		this.idsList = jarIdsList;
		this.date = date;
		this.servicesList = servicesList;
	}
	
	/**
	 * Used by asset reloads, which pass null for jars and services.
	 */
	public TimerDataObject(List<String> jarIdsList,List<AppVersion> servicesList,List<String> assetIdsList,
			Timestamp date) {
		this.idsList = jarIdsList;
		this.date = date;
		this.servicesList = servicesList;
		this.assetIdsList = assetIdsList;
	}

	/**
	 * Used by service reloads that also carry the asset types of each app version.
	 */
	public TimerDataObject(List<String> jarIdsList, List<AppVersion> servicesList, Timestamp date,
			Map<AppVersion, List<AssetType>> assetTypeMap) {
		this(jarIdsList, servicesList, date);
		this.assetTypeMap = assetTypeMap;
	}

	public Map<AppVersion, List<AssetType>> getAssetTypeMap() {
		return assetTypeMap;
	}

	public void setJarIdsList(List<String> idsList) {
		this.idsList = idsList;
	}

	public void setDate(Timestamp date) {
		this.date = date;
	}

	public List<String> getJarIdsList() {
		return idsList;
	}

	public Timestamp getDate() {
		return date;
	}

	public List<AppVersion> getServicesList() {
		return servicesList;
	}

	public void setServicesList(List<AppVersion> servicesList) {
		this.servicesList = servicesList;
	}

	public List<String> getAssetIdsList() {
		return assetIdsList;
	}

	public void setAssetIdsList(List<String> assetIdsList) {
		this.assetIdsList = assetIdsList;
	}

	

	

	
}
