package com.soltavex.tungsten.manager.api;

import com.soltavex.tungsten.cluster.manager.ClusterManagementHelper;

/**
 * 
 * Holds the shared cluster helper and the context root for the API.
 * 
 */
public enum ManagerApiBridge {
	INSTANCE;

	/**
	 * These are static, so every caller shares them. Both stay null until init runs, and a later
	 * init replaces both.
	 */
	private static ClusterManagementHelper cluster = null;
	private static String contextRoot = null;

	/**
	 * initialise the bridge
	 * 
	 * @param cluster
	 *            shared common object
	 * @param contextRoot
	 *            of the application
	 */
	public void init(ClusterManagementHelper cluster, String contextRoot) {
		ManagerApiBridge.cluster = cluster;
		ManagerApiBridge.contextRoot = contextRoot;
	}


	public ClusterManagementHelper Cluster() {
		return cluster;
	}


	public String ContextRoot() {
		return contextRoot;
	}

}
