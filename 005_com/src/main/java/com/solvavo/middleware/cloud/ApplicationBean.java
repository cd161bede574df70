package com.solvavo.middleware.cloud;

import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Service;

import java.util.ArrayList;

/**
 * The Class ApplicationBean.
 */
public class ApplicationBean {

	/** The service list. */
	private ArrayList<Service> serviceList = new ArrayList<Service>();
	
	/** The app. */
	private Application app = new Application();
	
	/** The app id. */
	private String appId;
	
	/** The service names. */
	private ArrayList<String> serviceNames = new ArrayList<String>();

	/**
	 * Sets the app ID.
	 *
	 * @param appID the new app ID
	 */
	public void setAppID(String appID) {
		this.appId = appID;
	}

	/**
	 * Gets the app ID.
	 *
	 * @return the app ID
	 */
	public String getAppID() {
		return this.appId;
	}

	/**
	 * Sets the application.
	 *
	 * @param application the new application
	 */
	public void setApp(Application application) {
		this.app = application;
	}

	/**
	 * Gets the application.
	 *
	 * @return the application
	 */
	public Application getApp() {
		return this.app;
	}

	/**
	 * Sets the service list.
	 *
	 * @param list the new service list
	 */
	public void setServiceList(ArrayList<Service> list) {
		this.serviceList = list;
	}

	/**
	 * Getserviceslist.
	 *
	 * @return the array list
	 */
	public ArrayList<Service> getserviceList() {
		return this.serviceList;
	}

	/**
	 * Gets the service names.
	 *
	 * @return the service names
	 */
	public ArrayList<String> getServiceNames() {
		for (Service service : serviceList) {
			if (!serviceNames.contains(service.getId())) {
				serviceNames.add(service.getId());
			}
		}
		return this.serviceNames;
	}

	/**
	 * Sets the service names.
	 *
	 * @param servicenames the new service names
	 */
	public void setServiceNames(ArrayList<String> servicenames) {
		this.serviceNames = servicenames;
	}
}
