/*
 * Checks object-service requests before the rest of the chain runs. execute reads a client app
 * property and builds a resource path from the operation's service, object and operation ids. The
 * request continues only when the verb/account check passes. When the property is "true", the
 * identity handler must also grant permission for the path and verb and report a non-blank user
 * id. Continuing means calling executeCore, which calls the chain's execute; on every other path
 * execute returns without it, so the chain stops.
 */
package com.solvavo.eas.custom.code;

import com.solvavo.middleware.api.OperationData;
import com.solvavo.middleware.api.processor.FabricRequestChain;
import com.solvavo.middleware.api.processor.IdentityHandler;
import com.solvavo.middleware.api.processor.manager.FabricRequestManager;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;
import com.solvavo.middleware.api.processor.manager.impl.FabricRequestManagerImpl;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.common.objectservice.ObjectServicePreProcessor;
import com.solvavo.middleware.request.builder.Authenticator;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EasBaseAuthFilterProcessor implements ObjectServicePreProcessor {

	private static final Logger LOGGER = LogManager.getLogger(Authenticator.class);

	/**
	 * Account id compared by isInvokedWithAuth0Token; only this exact value lets a verb other than
	 * GET through.
	 */
	private static final String AUTH_0_ACCOUNT_ID = "accounts";

	@Override
	public void execute(FabricRequestManager fabricRequest, FabricResponseManager fabricResponseManager,
			FabricRequestChain fabricRequestChain) throws Exception {
		LOGGER.info("Into EasBaseAuthFilterProcessor.execute()");
		// Null when the key is absent from the client app properties; Boolean.valueOf(null) is
		// false, so that case takes the branch without identity checks.
		String identityEnabled = getClientConfigurationByKey(fabricRequest, EasConstants.APP_STORE_IDENTITY_ENABLED);

		// The cast requires the passed manager to be a FabricRequestManagerImpl; any other
		// implementation throws ClassCastException here.
		FabricRequestManagerImpl fabricRequestManager = (FabricRequestManagerImpl) fabricRequest;
		LOGGER.info("APP_STORE_IDENTITY_ENABLED : {}", identityEnabled);

		IdentityHandler gatewayHandler = fabricRequestManager.getServicesManager().getIdentityHandler();
		OperationData operationData = fabricRequestManager.getServicesManager().getOperationData();

		// Example: service "S", object "Apps", operation "get" gives
		// "/api/services/S/objects.Apps.get", the path handed to hasPermission.
		String resourcePath = String.format("/api/services/%s/objects.%s.%s", operationData.getServiceId(),
				operationData.getObjectId(), operationData.getOperationId());

		String httpMethod = operationData.getHttpMethod();

		String accountId = gatewayHandler.getAccountId();

		// Lowercased because the verb is compared exactly with the enum constant name "get", so
		// "GET" becomes "get" and matches.
		if (!isAuthorizedToInvoke(httpMethod.toLowerCase(), accountId)) {
			LOGGER.error("Invoking Resource :{} , verb :{} with AccountId:{} , is not allowed.", resourcePath, httpMethod,
					accountId);
			return;
		} else {
			if (Boolean.valueOf(identityEnabled)) {
				// Both the permission and a non-blank user id are required; failing either only
				// logs, and the chain is not continued.
				if (gatewayHandler.hasPermission(resourcePath, httpMethod)
						&& StringUtils.isNotBlank(gatewayHandler.getUserId())) {
					LOGGER.info("Preprocessor authentication succeded for resource path : {} and for verb : {} ",
							resourcePath, httpMethod);
					executeCore(fabricRequestManager, fabricResponseManager, fabricRequestChain);
				} else {
					LOGGER.info("hasPermission() returned false for resourcePath : {} and for httpMethod : {}",
							resourcePath, httpMethod);
				}
			} else {
				LOGGER.info(
						"APP_STORE_IDENTITY_ENABLED is false, executing request with out pre processor authentication");
				executeCore(fabricRequestManager, fabricResponseManager, fabricRequestChain);
			}
		}
	}

	/**
	 * The only place the chain is continued; the manager and response arguments are not used here.
	 */
	public void executeCore(FabricRequestManager fabricRequestManager, FabricResponseManager fabricResponseManager,
			FabricRequestChain fabricRequestChain) throws Exception {
		fabricRequestChain.execute();
	}

	private String getClientConfigurationByKey(FabricRequestManager fabricRequestManager, String key) {
		return fabricRequestManager.getServicesManager().getConfigurableParametersHelper().getAllClientAppProperties()
				.get(key);
	}

	// Reads are always allowed; any other verb requires an Auth0 issued token.
	private boolean isAuthorizedToInvoke(String httpMethod, String accountId) {
		if (OperationEnum.get.name().equals(httpMethod)) {
			return true;
		} else {
			return isInvokedWithAuth0Token(accountId);
		}
	}

	/**
	 * Exact, case-sensitive match; a null account id yields false, so a non-GET request without an
	 * account id is refused.
	 */
	private boolean isInvokedWithAuth0Token(String accountId) {
		return AUTH_0_ACCOUNT_ID.equals(accountId);
	}

}
