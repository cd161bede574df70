/*
 * Static factories that return reusable conversion functions between payload forms. The stream
 * parser turns an HTTP entity, stream, string or JSON tree into an InputStream; the JSON and
 * string parsers go the other way; the request parsers turn a servlet request into InputData
 * through MiddlewarePayloadParsingUtil. Each factory call builds a fresh lambda, and the String
 * argument of each BiFunction names the character set used where bytes and characters meet.
 */
package com.solvavo.middleware.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;
import com.solvavo.middleware.api.processor.impl.InputData;
import com.solvavo.middleware.api.processor.impl.PayloadUnit;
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
import org.apache.log4j.Logger;

public final class TypeParser {
    
    private static final Logger LOGGER = Logger.getLogger(TypeParser.class);
    
    /**
     * Checks run in order: a BufferedHttpEntity yields its content stream, and an InputStream is
     * returned as the same object, so the caller reads that very stream. A String or JsonElement
     * is encoded from its toString text; for example the JSON object {"a":1} becomes the bytes of
     * that text in the given encoding. Any other type, null included, throws a runtime exception.
     */
    public static <T> BiFunction<T, String, InputStream> getStreamParser() {
        return (input, encoding) -> {
            try {
                if (input instanceof BufferedHttpEntity) {
                    LOGGER.debug("Converting BufferedHttpEntity to InputStream.");
                    return ((BufferedHttpEntity) input).getContent();
                }
                if (input instanceof InputStream) {
                    LOGGER.debug("Converting InputStream to InputStream.");
                    return (InputStream) input;
                }
                
                if (input instanceof String || input instanceof JsonElement) {
                    LOGGER.debug("Converting String/JsonElement to InputStream.");
                    return new ByteArrayInputStream(input.toString().getBytes(encoding));
                }
                throw new MobileFabricRuntimeException("Invalid input to stream parser");
            } catch (IOException e) {
                throw new MobileFabricRuntimeException("Error occured while extracting the content", e);
            }
        };
    }
    
    /**
     * A stream is read through a reader in the given encoding. Anything else is parsed from its
     * toString text, so a JsonElement is reparsed from its own JSON text.
     */
    public static <T> BiFunction<T, String, JsonElement> anyToJsonParser() {
        return (any, encoding) -> {
            try {
                if (any instanceof InputStream) {
                    return new JsonParser().parse(new InputStreamReader((InputStream) any, encoding));
                }
                return new JsonParser().parse(any.toString());
            } catch (Exception e) {
                LOGGER.error("Exception while parsing stream to json", e);
                return null;
            }
        };
    }
    
    /**
     * A stream is read to its end in the given encoding and a JsonElement is serialized with Gson;
     * anything else uses toString.
     */
    public static <T> BiFunction<T, String, String> anyToStringParser() {
        return (any, encoding) -> {
            try {
                if (any instanceof InputStream) {
                    LOGGER.debug("Converting stream to string");
                    return IOUtils.toString((InputStream) any, encoding);
                }
                if (any instanceof JsonElement) {
                    LOGGER.debug("Converting JsonElement to string");
                    return new Gson().toJson(any);
                }
                return any.toString();
            }
            catch (IOException e) {
                LOGGER.error("I/O Error while reading the input data", e);
            }
            catch (Exception e) {
                LOGGER.error("Error while reading the input data", e);
            }
            // Reached after either catch, so every failure, a null input included, returns null;
            // the two catches differ only in their log message.
            return null;
        };
    }
    
    /**
     * The utility's default conversion of one uploaded file item into a payload unit, used when
     * the caller supplies none.
     */
    public static BiFunction<FileItem, HttpServletRequest, PayloadUnit> fileItemToPayloadUnitParser() {
        return MiddlewarePayloadParsingUtil::createPayloadUnitFromFileItem;
    }
    
    public static BiConsumer<PayloadUnit, InputData> updateInputDataWithPayloadUnitParser() {
        // Stores each unit under its own key, so a later unit with the same key replaces the
        // earlier one.
        return (payloadUnit, inputData) -> inputData.addPayloadUnit(payloadUnit.getKey(), payloadUnit);
    }
    
    public static Function<HttpServletRequest, InputData> httpRequestToInputDataParser() {
        return httpRequestToInputDataParser(fileItemToPayloadUnitParser());
    }
    
    public static Function<HttpServletRequest, InputData> httpRequestToInputDataParser(
            BiFunction<FileItem, HttpServletRequest, PayloadUnit> fileItemToPayloadUnitParser) {
        // The request is read only when the returned function is applied, not when it is created.
        return (request) -> MiddlewarePayloadParsingUtil.processMiddlewarePayload(request, fileItemToPayloadUnitParser);
    }
    
    /**
     * No instances; the class offers only static factories.
     */
    private TypeParser() {
    }
}
