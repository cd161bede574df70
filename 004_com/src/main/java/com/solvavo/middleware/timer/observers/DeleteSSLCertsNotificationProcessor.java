package com.solvavo.middleware.timer.observers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.google.gson.JsonElement;
import com.wellato.middleware.dbcommons.entity.ServerCertificate;
import com.wellato.middleware.dbcommons.entity.TimerNotification;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.connectors.utility.ConnectorUtils;

import java.util.List;

/**
 * 
 * This class handles the notifications by re-initializing the cert stores with
 * the certificate list carried in the notification payload instead of reading
 * the certificates from the DB.
 *
 */
public class DeleteSSLCertsNotificationProcessor implements DefaultNotificationObserver {

	private static final Logger LOGGER = Logger.getLogger(DeleteSSLCertsNotificationProcessor.class);

	@Override
	public void processNotification(TimerNotification timerNotification) throws Exception {

		// 1. construct the remaining list of certificates from the notification payload
		String certificatesPayload;
		// 2. re-initialize the ConnectorUtils with the constructed list

		LOGGER.D().debugLog(Logger.T, "Constructing the deleted certificate info from notification payload");
		// A payload missing "existing_ssl_certs" makes the element null and this method throws.
		JsonElement certificatesJSONPayload = timerNotification.getNotificationDetails().get("existing_ssl_certs");
		certificatesPayload = certificatesJSONPayload.toString();
		final List<ServerCertificate> serverCertificates = getDeleteServerCertificates(certificatesPayload);
		ConnectorUtils.reinitializeWith(serverCertificates);
	}

	private static List<ServerCertificate> getDeleteServerCertificates(String certificatesPayload) throws Exception {
		ObjectMapper jsonTobjectMapper = new ObjectMapper();
		return jsonTobjectMapper.readValue(certificatesPayload, TypeFactory.defaultInstance()
				.constructCollectionType(List.class, ServerCertificate.class));

	}

}
