package com.solvavo.middleware.customconflict;

import com.google.gson.JsonObject;

/**
 * If you want to override the default conflict resolution mechanism, then your
 * implementation class should implement this interface. See the below method
 * javadocs for more details on how to implement them.
 */
public interface CustomConflictResolver {

	/**
	 * Override for resolving the case when client HTTP action is <b>POST</b> and server (back end system where
	 * Data-Service fetches data) HTTP action is <b>PUT</b>. ( <span style="font-size: 120%;">(_ClientHTTPAction_: <b>POST</b>,
	 * _ServerHTTPAction_: <b>PUT</b>,</span> _DataServiceAction_: <b>UPDATE</b> )</span>)
	 * 
	 * Lets take the use case where a new record is created in client and while
	 * syncing the changes to server, the server already has a record with the same
	 * primary key. This interface and method will resolve the conflict by
	 * determining the result to be submitted to the server.
	 * 
	 * @param clientRecord
	 *            The data from client. The data is the record that is being
	 *            created in the server. This client record has to be updated on the
	 *            server. Eg.
	 * 
	 *            <pre>
	 *            {
	 *            	"firstName": "Alex",
	 *            	"gender": "Male"
	 *            }
	 *            </pre>
	 * 
	 * @param serverRecord
	 *            The data from the back end server. The value found in the server
	 *            for the client record. The record has to be used to determine the
	 *            result for submitting to the server. Eg.
	 * 
	 *            <pre>
	 *            {
	 *            	"id":"11",
	 *            	"firstName": "Alex",
	 *            	"lastName": "Doe",
	 *            	"gender": "Female",
	 *            	"age": 10,
	 *            	"salary": null
	 *            }
	 *            </pre>
	 * 
	 * @param conflictContext
	 *            The context about the client and server conflict in the form of
	 *            {@link ConflictContext}
	 * @return an object of {@link ConflictResolutionResult} with the following
	 *         values set after resolving the conflict.<br/>
	 *         <ul>
	 *         <li><b>resolveddata</b></li> the resolved data
	 *         <li><b>actionType</b></li> the action in the form of
	 *         {@link ActionType}
	 *         <li><b>submitToServer</b></li> <code>true</code> if data after
	 *         conflict resolution has to be submitted to server else
	 *         <code>false</code>
	 *         </ul>
	 *         <br/>
	 *         The <b>actionType</b> specified in the return value is to instruct how
	 *         the result will be submitted to server, whereas by default the middleware
	 *         will always apply the existing client action. So, if you want to specify a
	 *         different action other than the client action, then you can do so by
	 *         setting a preferred value to the <b>actionType</b> field.
	 */
	public ConflictResolutionResult resolveClientCreateServerExists(JsonObject clientRecord, JsonObject serverRecord,
			ConflictContext conflictContext);

	/**
	 * Override for resolving the case when client HTTP action is <b>PUT</b> and server (back end system where
	 * Data-Service fetches data) HTTP action is <b>PUT</b>. ( <span
	 * style="font-size: 120%;">(_ClientHTTPAction_: <b>PUT</b>,
	 * _ServerHTTPAction_: <b>PUT</b>,</span> _DataServiceAction_: <b>UPDATE</b> )</span>)
	 * <br/>
	 * <br/>
	 * Lets take the use case where a single property is updated before sync and a
	 * different single property was updated after sync. So we have both client and
	 * server records that have the same primary key. These records will be passed
	 * into this method for result determination.
	 * 
	 * @param clientRecord
	 *            The data from client. The data is the record that is being updated
	 *            in the server. This client record has to be updated on the server.
	 *            Eg.
	 * 
	 *            <pre>
	 *            {
	 *            	"firstName": "Sam",
	 *            	"lastName": "Alex",
	 *            	"age": 10
	 *            }
	 *            </pre>
	 * 
	 * @param serverRecord
	 *            The data from the back end server. The value found in the server
	 *            for the client record. The record has to be used to determine the
	 *            result for submitting to the server. Eg.
	 * 
	 *            <pre>
	 *            {
	 *            	"id":"11",
	 *            	"firstName": "Alex",
	 *            	"lastName": "Doe",
	 *            	"gender": null,
	 *            	"age": 10,
	 *            	"salary": null
	 *            }
	 *            </pre>
	 * 
	 * @param conflictContext
	 *            The context about the client and server conflict in the form of
	 *            {@link ConflictContext}
	 * @return an object of {@link ConflictResolutionResult} with the following
	 *         values set after resolving the conflict.<br/>
	 *         <ul>
	 *         <li><b>resolveddata</b></li> the resolved data
	 *         <li><b>actionType</b></li> the action in the form of
	 *         {@link ActionType}
	 *         <li><b>submitToServer</b></li> <code>true</code> if data after
	 *         conflict resolution has to be submitted to server else
	 *         <code>false</code>
	 *         </ul>
	 *         <br/>
	 *         The <b>actionType</b> specified in the return value is to instruct how
	 *         the result will be submitted to server, whereas by default the middleware
	 *         will always apply the existing client action. So, if you want to specify a
	 *         different action other than the client action, then you can do so by
	 *         setting a preferred value to the <b>actionType</b> field.
	 */
	public ConflictResolutionResult resolveClientUpdateServerUpdate(JsonObject clientRecord, JsonObject serverRecord,
			ConflictContext conflictContext);

	/**
	 * Override for resolving the case when client HTTP action is <b>PUT</b> and server (back end system where
	 * Data-Service fetches data) HTTP action is <b>DELETE</b>. ( <span
	 * style="font-size: 120%;">(_ClientHTTPAction_: <b>PUT</b>,
	 * _ServerHTTPAction_: <b>DELETE</b>,</span> _DataServiceAction_: <b>UPDATE</b> )</span>)
	 * <br/>
	 * <br/>
	 * Lets take the use case where a record is deleted in server after sync has
	 * started and the same record is updated in client after sync. This method will
	 * resolve the conflict by determining the result to be submitted to the server.
	 * 
	 * @param clientRecord
	 *            The data from client. The data is the record that is being updated
	 *            in the server. This client record has to be updated on the server.
	 *            Eg.
	 * 
	 *            <pre>
	 *            {
	 *            	"firstName": "Sam",
	 *            	"lastName": "Alex",
	 *            	"age": 10
	 *            }
	 *            </pre>
	 * 
	 * @param serverRecord
	 *            The data from the back end server. The value found in the server
	 *            for the client record. The result to be used the determine the
	 *            result for submitting to the server. Eg.
	 * 
	 *            <pre>
	 *            null
	 *            </pre>
	 * 
	 * @param conflictContext
	 *            The context about the client and server conflict in the form of
	 *            {@link ConflictContext}
	 * @return an object of {@link ConflictResolutionResult} with the following
	 *         values set after resolving the conflict.<br/>
	 *         <ul>
	 *         <li><b>resolveddata</b></li> the resolved data
	 *         <li><b>actionType</b></li> the action in the form of
	 *         {@link ActionType}
	 *         <li><b>submitToServer</b></li> <code>true</code> if data after
	 *         conflict resolution has to be submitted to server else
	 *         <code>false</code>
	 *         </ul>
	 *         <br/>
	 *         The <b>actionType</b> specified in the return value is to instruct how
	 *         the result will be submitted to server, whereas by default the middleware
	 *         will always apply the existing client action. So, if you want to specify a
	 *         different action other than the client action, then you can do so by
	 *         setting a preferred value to the <b>actionType</b> field.
	 */
	public ConflictResolutionResult resolveClientUpdateServerDelete(JsonObject clientRecord, JsonObject serverRecord,
			ConflictContext conflictContext);

	/**
	 * Override for resolving the case when client HTTP action is <b>DELETE</b> and server (back end system where
	 * Data-Service fetches data) HTTP action is <b>PUT</b>. ( <span
	 * style="font-size: 120%;">(_ClientHTTPAction_: <b>DELETE</b>,
	 * _ServerHTTPAction_: <b>PUT</b>,</span> _DataServiceAction_: <b>DELETE</b> )</span>)
	 * <br/>
	 * <br/>
	 * Lets take the use case where a record is deleted in client and the same record
	 * is updated in server after sync has started. Note that this is applicable only
	 * when soft-delete (logical delete) is configured for the object service. This
	 * method has to resolve the conflict by determining the result to be submitted
	 * to the server.
	 * 
	 * @param clientRecord
	 *            The data from client. The data is the record that is being deleted
	 *            in the server. Eg.
	 * 
	 *            <pre>
	 *            null
	 *            </pre>
	 * 
	 * @param serverRecord
	 *            The data from the back end server. The value found in the server
	 *            for the client record. The record has to be used to determine the
	 *            result for submitting to the server. Eg.
	 * 
	 *            <pre>
	 *            {
	 *            	"id":"11",
	 *            	"firstName": "Alex",
	 *            	"lastName": "Doe",
	 *            	"gender": null,
	 *            	"age": 10,
	 *            	"salary": null
	 *            }
	 *            </pre>
	 * 
	 * @param conflictContext
	 *            The context about the client and server conflict in the form of
	 *            {@link ConflictContext}
	 * @return an object of {@link ConflictResolutionResult} with the following
	 *         values set after resolving the conflict.<br/>
	 *         <ul>
	 *         <li><b>resolveddata</b></li> the resolved data
	 *         <li><b>actionType</b></li> the action in the form of
	 *         {@link ActionType}
	 *         <li><b>submitToServer</b></li> <code>true</code> if data after
	 *         conflict resolution has to be submitted to server else
	 *         <code>false</code>
	 *         </ul>
	 *         <br/>
	 *         The <b>actionType</b> specified in the return value is to instruct how
	 *         the result will be submitted to server, whereas by default the middleware
	 *         will always apply the existing client action. So, if you want to specify a
	 *         different action other than the client action, then you can do so by
	 *         setting a preferred value to the <b>actionType</b> field.
	 */
	public ConflictResolutionResult resolveClientDeleteServerUpdate(JsonObject clientRecord, JsonObject serverRecord,
			ConflictContext conflictContext);
}
