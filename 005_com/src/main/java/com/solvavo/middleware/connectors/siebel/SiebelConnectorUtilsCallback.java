/*
 * Receives rows from the SiebelConnectorUtils queries: newRecord gets each row and returns false
 * to stop, complete follows, and Stub accepts all rows.
 */
package com.solvavo.middleware.connectors.siebel;

public interface SiebelConnectorUtilsCallback {
	
	public static final SiebelConnectorUtilsCallback Stub = new SiebelConnectorUtilsCallback() {
		@Override
		public boolean newRecord(Object node) {
			return true;
		}

		@Override
		public void complete() {
			
		}
	};
	
	public boolean newRecord(Object node);
	public void complete();
}
