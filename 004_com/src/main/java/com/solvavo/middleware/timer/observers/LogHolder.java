package com.solvavo.middleware.timer.observers;

import com.wellato.mobilefabric.temenos.Logger;

/**
 * Holder of the logger used by {@link DefaultNotificationObserver}.
 */
final class LogHolder {
	
	/**
	 * Kept in a separate class because interface fields are implicitly public.
	 */
	static final Logger LOGGER = Logger.getLogger(DefaultNotificationObserver.class);

	private LogHolder() {
		super();
	}

}
