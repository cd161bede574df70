/*
 * A data adapter connector whose asynchronous work is handled by an SdoAsyncConnector given to the
 * base class.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.solvavo.middleware.connectors.dataadapter.async.SdoAsyncConnector;

public class SdoDataAdapterConnector extends DataAdapterConnector {

    public SdoDataAdapterConnector() {
        super(new SdoAsyncConnector());
    }

}
