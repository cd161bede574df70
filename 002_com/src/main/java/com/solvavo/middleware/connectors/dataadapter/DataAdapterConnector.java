/*
 * Runs a data adapter operation synchronously on top of an asynchronous connector. execute builds
 * service metadata and a config map, then puts a ConnectorAsyncHandler holding a one-count latch
 * into a new Context. It starts the asynchronous call and blocks until the latch reaches zero or
 * five minutes pass, then returns the handler's final result. Calling-processor setup, event
 * notification and observer registration are all passed through to the single async connector that
 * each instance owns.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventObserver;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.solvavo.middleware.connectors.Connector;
import com.solvavo.middleware.connectors.ConnectorAsyncHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.services.AbstractServiceDelegate;
import com.solvavo.middleware.services.ServiceDelegate;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A connector to access data adapters.
 *     
 **/
public class DataAdapterConnector implements Connector, DataAdapterEventNotifier {

    private static final Logger LOGGER = LogManager.getLogger(DataAdapterConnector.class);
    /**
     * Created once in the constructor, so every execute call and every observer registration on
     * this instance share it.
     */
    private final DataAdapterAsyncConnector asyncConnector;

    public static enum OPCODE {
    	login,
    	logout,
    	create,
    	update,
    	partialupdate,
    	delete,
    	get,
    	query,
    	bulkcreate,
    	bulkupdate,
    	bulkdelete,
    	service,
    	queryBinary,
    	createBinary,
    	updateBinary,
    	deleteBinary
	}
    
    public DataAdapterConnector(){
    	asyncConnector = getDataAdapterAsyncConnector();
    }

	@Override
    public void setCallingProcessor( Processor processor ) {
        // Only AbstractServiceDelegate instances are forwarded, cast to ServiceDelegate; any other
        // processor is ignored without error.
        if ( processor instanceof AbstractServiceDelegate ) {
            asyncConnector.setServiceDelegate( (ServiceDelegate) processor );
        }
    }

	@Override
	public Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
        throws ConnectorException {

		// A count of one means a single completion signal is expected per execute call.
		CountDownLatch latch = new CountDownLatch( 1 );

        // populate service metadata
		ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata( service );
        
        // populate config map
       Map<String, Object> configMap = getConfigMap( serviceMetadata, request );
        
		//add additional configuration
        MiddlewareUtils.populateAdditionalConfig( serviceMetadata, request, configMap );
        ConnectorAsyncHandler handler = new ConnectorAsyncHandler( latch );
        // A fresh Context per call keeps each call's handler separate, even though the async
        // connector is shared.
        Context context = new Context();
        context.put("handler", handler);

        asyncConnector.executeAsync(serviceMetadata, request, response, context, configMap);
        // Returns on completion, after the timeout, or on interrupt; the handler is queried only
        // once the latch has reached zero.
        waitForResults(latch);
        if ( latch.getCount() > 0 ) {
            throw new IllegalStateException( "DataAdapterConnector operation did not complete in time" );
        }
        try {
            // Reached only when the latch is at zero; any DataAdapterException the handler holds
            // surfaces here.
            return handler.getFinalResult();
        } catch (DataAdapterException e) {
            // Keeps the adapter's error code, message, HTTP status and cause, so callers see the
            // same failure details as a ConnectorException.
            throw new ConnectorException("DataAdapterConnector", e.getErrorCode(), e.getMessage(), e.getHttpStatusCode(), e);
        }
    }
    
    /**
     * Called from the constructor, so an override runs before any subclass field initialisers have
     * executed.
     */
    protected DataAdapterAsyncConnector getDataAdapterAsyncConnector(){
    	return new DataAdapterAsyncConnector( );
    }

    protected Map<String, Object> getConfigMap( ServiceMetadata serviceMetadata, DataControllerRequest request ) {
		// The request argument is not consulted here; the config comes from the service and its
		// metadata only.
		Map<String, Object> configMap = MiddlewareUtils
				.populateConfigMap(serviceMetadata.getService(), serviceMetadata);
		return configMap;
    }

	/**
	 * Wait for the latch to count down to zero until the request completes, for at most five minutes.
	 * 
	 * @param latch
	 *            latch on which this method waits.
	 */
	protected void waitForResults( CountDownLatch latch ) {
		LOGGER.debug( "Submitted the operation to dataAdapter and waiting for results." );
		try {
			// The await result is not returned; execute checks getCount() afterwards and throws
			// IllegalStateException if the latch has not reached zero (timeout or interrupt).
			latch.await( 5, TimeUnit.MINUTES );
		} catch ( InterruptedException e ) {
			// The interruption is logged and not rethrown, leaving execute's count check to reject
			// the call.
			LOGGER.error( "Adapter failed executing the operation" , e);
		}
	}

	@Override
	public void notify(DataAdapterEvent dataAdapterEvent) {
		 // Notification and both registration methods simply delegate, so observers are held by
		 // the async connector rather than here.
		 asyncConnector.notify(dataAdapterEvent);
	}

	@Override
	public void register(DataAdapterEventObserver dataAdapterEventObserver) {
		asyncConnector.register(dataAdapterEventObserver);
	}

	@Override
	public void unregister(DataAdapterEventObserver dataAdapterEventObserver) {
		asyncConnector.unregister(dataAdapterEventObserver);
	}

}
