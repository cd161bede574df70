/*
 * Supplies conversion functions for request payloads: values to InputStream, JsonElement or
 * String, each taking a charset name as its second argument, and HTTP requests to InputData
 * through multipart FileItem parsing. The three value converters report failures as
 * MobileFabricRuntimeException with HTTP status 400 and an Opstatus code, and the returned lambdas
 * keep no state between calls.
 */
package com.solvavo.middleware.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;
import com.solvavo.middleware.api.processor.impl.InputData;
import com.solvavo.middleware.api.processor.impl.PayloadUnit;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.utilities.MiddlewarePayloadParsingUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class TypeParser {
	private static final Logger LOGGER = LogManager.getLogger(TypeParser.class);

	/**
	 * Order of checks sets the result: a BufferedHttpEntity yields its buffered content, an
	 * InputStream is returned as the same object, and String or JsonElement is encoded from
	 * toString in the given charset.
	 */
	public static <T> BiFunction<T, String, InputStream> getStreamParser() {
		return (input, encoding) -> {
			try {
				if (input instanceof BufferedHttpEntity) {
					LOGGER.debug("Converting BufferedHttpEntity to InputStream.");
					return ((BufferedHttpEntity) input).getContent();
				} else if (input instanceof InputStream) {
					LOGGER.debug("Converting InputStream to InputStream.");
					return (InputStream) input;
				} else if (input instanceof String || input instanceof JsonElement) {
					LOGGER.debug("Converting String/JsonElement to InputStream.");
					return new ByteArrayInputStream(input.toString().getBytes(encoding));
				}
				// Any other type, null included, falls through to here as an invalid payload.
				throw new MobileFabricRuntimeException(Opstatus.INVALID_INPUT_PAYLOAD.getMessage(),
						Opstatus.INVALID_INPUT_PAYLOAD.getCodeAsString(), 400);
			} catch (IOException e) {
				// Besides stream errors, an unknown charset name lands here, since getBytes throws
				// UnsupportedEncodingException, an IOException.
				throw new MobileFabricRuntimeException(Opstatus.INPUT_PARSING_ERROR.getMessage(),
						Opstatus.INPUT_PARSING_ERROR.getCodeAsString(), 400, e);
			}
		};
	}

	public static <T> BiFunction<T, String, JsonElement> anyToJsonParser() {
		return (any, encoding) -> {
			try {
				// Streams are decoded with the given charset; anything else is parsed from its
				// toString, so a JsonElement input is printed and parsed again.
				if (any instanceof InputStream) {
					return new JsonParser().parse(new InputStreamReader((InputStream) any, encoding));
				} else {
					return new JsonParser().parse(any.toString());
				}
			} catch (Exception e) {
				// Malformed JSON, unreadable streams and null input all end here as
				// INVALID_INPUT_PAYLOAD, without the cause attached.
				throw new MobileFabricRuntimeException(Opstatus.INVALID_INPUT_PAYLOAD.getMessage(),
						Opstatus.INVALID_INPUT_PAYLOAD.getCodeAsString(), 400);
			}
		};
	}

	public static <T> BiFunction<T, String, String> anyToStringParser() {
		return (any, encoding) -> {
			try {
				if (any instanceof InputStream) {
					LOGGER.debug("Converting stream to string");
					return IOUtils.toString((InputStream)any, encoding);
				} else if (any instanceof JsonElement) {
					LOGGER.debug("Converting JsonElement to string");
					return new Gson().toJson(any);
				}
				return any.toString();
			} catch (Exception e) {
				throw new MobileFabricRuntimeException(Opstatus.INPUT_PARSING_ERROR.getMessage(),
						Opstatus.INPUT_PARSING_ERROR.getCodeAsString(), 400, e);
			}
		};
	}

	public static BiFunction<FileItem, HttpServletRequest, PayloadUnit> fileItemToPayloadUnitParser() {
		return MiddlewarePayloadParsingUtil::createPayloadUnitFromFileItem;
	}

	/**
	 * 
	 * @return BiConsumer which accepts a payloadUnit and an inputData object and
	 *         updates the input data object with the payload unit
	 */
	public static BiConsumer<PayloadUnit, InputData> updateInputDataWithPayloadUnitParser() {
		// Each unit is stored under the key it reports from getKey.
		return (payloadUnit, inputData) -> inputData.addPayloadUnit(payloadUnit.getKey(), payloadUnit);
	}

	/**
	 * Uses the default FileItem conversion; the overload lets callers change how each FileItem
	 * becomes a PayloadUnit while MiddlewarePayloadParsingUtil still parses the request.
	 */
	public static Function<HttpServletRequest, InputData> httpRequestToInputDataParser() {
		return httpRequestToInputDataParser(fileItemToPayloadUnitParser());
	}

	public static Function<HttpServletRequest, InputData> httpRequestToInputDataParser(
			BiFunction<FileItem, HttpServletRequest, PayloadUnit> fileItemToPayloadUnitParser) {
		return request -> MiddlewarePayloadParsingUtil.processMiddlewarePayload(request, fileItemToPayloadUnitParser);
	}

	private TypeParser() {
	}
}
