package com.solvavo.middleware.connectors.siebel;

/**
 * Callback interface for SiebelConnector
 *
 */
public interface SiebelConnectorUtilsCallback {
	/**
	 * A no-op callback used in place of null, and to hide internal lookups from the caller's
	 * callback.
	 */
	public static final SiebelConnectorUtilsCallback Stub = new SiebelConnectorUtilsCallback() {
		
		@Override
		public void newRecord(Object node) {
		}
		
		@Override
		public void complete() {
		}
	};
	/**
	 * The new record retrieved from Siebel
	 * @param node
	 */
	void newRecord(Object node);
	
	/**
	 * Query complete - all records have been retrieved
	 */
	void complete();
}
