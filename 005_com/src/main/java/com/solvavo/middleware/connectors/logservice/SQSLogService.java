/*
 * Sends metrics messages to an Amazon SQS queue and splits large client event arrays into batches
 * capped by size. The queue URL is read from configuration once, when the single instance is first
 * created. pushMessage sends one string body through the SQS client from CloudUtils and reports
 * the outcome as a boolean rather than throwing. getEventsMetricsJSONArrayList overrides the base
 * class method, turning an events array into a list of arrays that each fit the configured maximum
 * size.
 */
package com.solvavo.middleware.connectors.logservice;

import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see QueueService
 */
public class SQSLogService extends AbstractQueueService {

	private final static Logger logger = Logger
			.getLogger(SQSLogService.class);
	private String sqsQueueUrl = null;

	private static SQSLogService instance = null;
	
	private SQSLogService(){
		sqsQueueUrl = EnvironmentFactory.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.SQS_QUEUE_URL.name());
	}

	/**
	 * The instance is created on the first call, so the queue URL set at that moment is kept for
	 * every later message.
	 */
	public static SQSLogService getInstance() {

		if (instance == null) {
			instance = new SQSLogService();
		}

		return instance;
	}

	@Override
	public boolean pushMessage(String strLine) {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("service reporting pushing Into MessageQueue .......... "+strLine);
			}
			
			// An empty line is rejected before any call to SQS. A null line throws here, and the
			// catch below turns that into false.
			if(strLine.length()==0){
				return false;
			}

			SendMessageRequest request = new SendMessageRequest();
			String body =  strLine;
			request.setMessageBody(body);
			request.setQueueUrl(this.sqsQueueUrl);

			SendMessageResult sendResult=CloudUtils.getSQSInstance().sendMessage(request);

			// A null result or any exception gives false, and exceptions are logged together with
			// the queue URL.
			if (sendResult == null) {
				return false;
			} else {

				if (logger.isDebugEnabled()) {
					logger.debug("Successfully placed your message and id = "
							+ sendResult.getMessageId());
				}

				return true;
			}
		} catch (Exception e) {
			logger.error("Error while pushing message into queue with name "
					+ this.sqsQueueUrl, e);
		}
		return false;
	}
	/**
	 * If the events JSON is larger than the configured maximum size, splits
	 * the events into several batches that each stay below that size and
	 * returns them as a list of JSONArrays. Events that alone exceed the
	 * maximum size are logged and dropped.
	 * @param json
	 * @return
	 * @throws JSONException
	 */
	@Override
	public List<JSONArray> getEventsMetricsJSONArrayList(JSONObject json) throws JSONException{

		JSONArray inputeventsArray = null;
		List<JSONArray> eventList = new ArrayList<JSONArray>();

		if(json!=null && json.has("events")){

			inputeventsArray = json.getJSONArray("events");
		}else{

			return eventList;
		} 
		// The 204800-byte default stays in force when EVENTS_MAXSIZE_BYTES is unset, empty or not
		// a number.
		long eventbatchSizeBytes = 204800; //200KBytes by default

		String batchSizeProp = EnvironmentFactory.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.EVENTS_MAXSIZE_BYTES.name());

		try{
			if(batchSizeProp!=null && !batchSizeProp.isEmpty()){
				eventbatchSizeBytes = Long.parseLong(batchSizeProp);
			}
		}catch(NumberFormatException e){

			logger.debug("Using default value for events max size : "+eventbatchSizeBytes);
		}


		// The whole array is measured by string length. Only when it is over the limit are events
		// measured one by one in bytes and batched.
		if(inputeventsArray.toString().length() > eventbatchSizeBytes){

			JSONArray tempJsonArray = new JSONArray();
			int tempJsonIndex = 0;

			for(int i =0;i<inputeventsArray.length();i++){
				JSONObject jsonObj = inputeventsArray.getJSONObject(i);

				int eventsSize = jsonObj.toString().getBytes().length;

				if(eventsSize>eventbatchSizeBytes){
					logger.error("The maximum size of the event in message is exceeded : "+jsonObj.toString());
					continue;
				}

				// The current batch is closed when adding this event would reach or exceed the
				// limit. For example, with a limit of 1000, a 700-byte batch plus a 300-byte event
				// gives 1000, so the event starts a new batch. An empty batch is never closed, so
				// each batch holds at least one event.
				if((eventsSize+tempJsonArray.toString().getBytes().length)>= eventbatchSizeBytes && tempJsonArray.length()>0){

					eventList.add(tempJsonArray);
					tempJsonArray = new JSONArray();
					tempJsonIndex = 0;
				}

				// tempJsonIndex tracks the batch length, so this put appends to the end of the
				// batch.
				tempJsonArray.put(tempJsonIndex,jsonObj);
				tempJsonIndex++;
			}

			//Ensure last remaining one is added to eventlist also
			if(tempJsonArray.length()>0){
				eventList.add(tempJsonArray);
			}
		}else{
			// An array within the limit is returned as one batch, and an empty events array yields
			// an empty list.
			if(inputeventsArray!=null && inputeventsArray.length()>0){
				eventList.add(inputeventsArray);
			}
		}
		return eventList;
	}

}
