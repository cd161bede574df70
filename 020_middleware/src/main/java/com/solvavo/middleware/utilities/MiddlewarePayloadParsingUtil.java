/*
 * Turns an incoming servlet request into an InputData of named PayloadUnits.
 * processMiddlewarePayload picks the route: multipart bodies are split by commons-fileupload and
 * each part is mapped by a caller-supplied function (createPayloadUnitFromFileItem fits that
 * signature), while other bodies are sniffed by their first byte and read either as JSON or as
 * form-encoded pairs. The keys "jsondata" and "queryparams" are parsed as JSON objects; other keys
 * stay strings, and file parts are written under a fresh UUID folder in the configured upload
 * directory. Failures are logged and swallowed, so callers may get partial or empty InputData, or
 * null units.
 */
package com.solvavo.middleware.utilities;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavo.middleware.api.RequestAttributesHolder;
import com.solvavo.middleware.api.TypeParser;
import com.solvavo.middleware.api.processor.impl.InputData;
import com.solvavo.middleware.api.processor.impl.PayloadUnit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.function.BiFunction;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class MiddlewarePayloadParsingUtil {
    private static final Logger LOGGER = Logger.getLogger(MiddlewarePayloadParsingUtil.class);
    /**
     * Reserved key whose value is parsed as JSON; it also names the single unit built from a raw
     * JSON body.
     */
    public static final String JSON_DATA = "jsondata";
    /**
     * Reserved key whose value is parsed as a JSON object rather than kept as a string.
     */
    public static final String QUERY_PARAMS = "queryparams";

    /**
     * This method reads the data from the request input stream and returns it as input data.
     * A body starting with '{' or '[' is parsed as JSON, anything else as form-encoded data.
     *
     * @param request     HttpServletRequest
     * @return as {@link InputData}
     */
    public static InputData extractJson(HttpServletRequest request) {
        InputData inputData = new InputData();
        JsonElement inputPayload = new JsonObject();
        // The pushback wrapper lets the first byte be peeked and then unread, so the parser still
        // sees the whole body; closing the wrapper also closes the request stream.
        try (PushbackInputStream pushbackInputStream = new PushbackInputStream(request.getInputStream())){
            int firstByte = pushbackInputStream.read();
            // An empty body skips all parsing and returns an empty InputData.
            if (firstByte != -1) {
                pushbackInputStream.unread(firstByte);
                String encoding = EncodeUtils.getEncodingOrDefault(request.getCharacterEncoding());
                LOGGER.debug(String.format("Reading the stream with %s encoding", encoding));
                // 123 and 91 are the byte values of '{' and '['; a body with leading whitespace,
                // such as " {...}", fails this test and goes to form parsing instead.
                if (firstByte == 123 || firstByte == 91) {
                    inputPayload = TypeParser.anyToJsonParser().apply(pushbackInputStream, encoding);
                    PayloadUnit payloadUnit = new PayloadUnit(JSON_DATA, inputPayload, JsonElement.class);
                    inputData.addPayloadUnit(JSON_DATA, payloadUnit);
                } else {
                    String payloadString = TypeParser.anyToStringParser().apply(pushbackInputStream, encoding);
                    // The form branch replaces the InputData created above rather than adding to
                    // it.
                    inputData = extractPayloadAndQueryParams(payloadString);
                }
            }

        } catch (IOException e) {
            // On an I/O failure the InputData built so far is returned.
            LOGGER.error(e.getMessage(), e);
        }

        return inputData;
    }

    /**
     *This method is used to read a string from an input stream.
     * @param is input stream
     * @param encoding encoding of the stream
     * @return input stream data as String
     */
    public static String getStringFromInputStreamQuietly(InputStream is, String encoding) {
        // Stays null when reading fails, so callers must handle a null result as well as a string.
        String inputData = null;
        try {
            inputData = IOUtils.toString(is, encoding);
        } catch (IOException e) {
            LOGGER.error("I/O Error while reading the input data", e);
        } catch (Exception e) {
            LOGGER.error("Error while reading the input data", e);
        }
        return inputData;
    }

    /**
     * To decode the request data and query parameters
     *
     * @param input string
     * @return {@link InputData}
     */
    public static InputData extractPayloadAndQueryParams(String input) {
        LOGGER.debug("Inside extractPayloadAndQueryParams()");
        InputData inputData = new InputData();
        JsonParser jsonParser = new JsonParser();
        // StringTokenizer skips empty tokens, so "a=1&&b=2" yields just two pairs.
        StringTokenizer st = new StringTokenizer(input, "&");
        JsonObject totalPayload = null;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token != null && token.trim().length() > 0) {
                // The limit of 2 keeps any further '=' in the value, e.g. "a=b=c" gives key "a"
                // and value "b=c"; a token with no '=' gives one element and is dropped.
                String[] keyValue = token.split("=", 2);
                if (keyValue.length == 2) {
                    String key = keyValue[0];
                    String value = keyValue[1];
                    // Blank keys or values are skipped before decoding, so "a=" adds nothing; both
                    // are trimmed before being decoded.
                    if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)) {
                        key = EncodeUtils.decode(key.trim());
                        value = EncodeUtils.decode(value.trim());
                        if (JSON_DATA.equals(key)) {
                            // Gson throws on malformed JSON, and getAsJsonObject throws when the
                            // value is valid JSON but not an object; neither is caught here.
                            totalPayload = jsonParser.parse(value).getAsJsonObject();
                            PayloadUnit payloadUnit = new PayloadUnit(JSON_DATA, totalPayload, JsonElement.class);
                            inputData.addPayloadUnit(JSON_DATA, payloadUnit);
                        } else if (QUERY_PARAMS.equals(key)) {
                            JsonObject queryParamJson = jsonParser.parse(value).getAsJsonObject();
                            PayloadUnit payloadUnit = new PayloadUnit(QUERY_PARAMS, queryParamJson, JsonElement.class);
                            inputData.addPayloadUnit(QUERY_PARAMS, payloadUnit);
                        }  else {
                            PayloadUnit payloadUnit = new PayloadUnit(key, value, String.class);
                            // A repeated key calls addPayloadUnit again with the same name, and
                            // InputData decides how the two are resolved.
                            inputData.addPayloadUnit(key, payloadUnit);
                        }

                    }
                }
            }

        }
        return inputData;
    }

    /**
     * This method is used to parse the query parameters
     *
     * @param queryString the raw query string
     * @return the decoded query parameters by name
     */
    public static Map<String, String> parseQueryParams(String queryString) {
        LOGGER.debug("Inside parseQueryParams()");
        Map<String, String> queryParams = new HashMap<>();
        // A null or empty query string yields an empty map.
        if (!StringUtils.isEmpty(queryString)) {

            StringTokenizer st = new StringTokenizer(queryString, "&");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (token != null && token.trim().length() > 0) {
                    String keyValue[] = token.split("=", 2);
                    if (keyValue.length == 2) {
                        String key = keyValue[0];
                        String value = keyValue[1];
                        if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)) {
                            key = EncodeUtils.decode(key.trim());
                            value = EncodeUtils.decode(value.trim());
                            // Later duplicates overwrite earlier ones, so "a=1&a=2" maps a to "2".
                            queryParams.put(key, value);
                        }
                    }

                }

            }

        }
        return queryParams;
    }

    public static InputData processMiddlewarePayload(HttpServletRequest request,
            BiFunction<FileItem, HttpServletRequest, PayloadUnit> fileItemToPayloadUnitFunction) {
        // commons-fileupload treats a request as multipart only when it is a POST whose content
        // type starts with "multipart/".
        if (ServletFileUpload.isMultipartContent(request)) {
            LOGGER.debug("Processing multi-part payload.");
            return processMultipartData(request, fileItemToPayloadUnitFunction);
        } else {
            LOGGER.debug("Processing raw or form payload.");
            return extractJson(request);
        }
    }

    public static InputData processMultipartData(HttpServletRequest request,
                                                          BiFunction<FileItem, HttpServletRequest, PayloadUnit> payloadUnitFunction) {
        LOGGER.debug("Inside processMultipartData");
        String fileUploadDir = MVLHandler.prepareFileUploadDir(ConfigUtility.getProperty("fileupload.dir"));
        // getSession() creates an HTTP session if the request has none, only to reach the servlet
        // context.
        DiskFileItemFactory factory = MVLHandler.createDiskFileItemFactory(request.getSession().getServletContext(), fileUploadDir);
        ServletFileUpload upload = new ServletFileUpload(factory);
        InputData inputData = new InputData();
        try {
            List<FileItem> items = upload.parseRequest(request);
            // Parts are mapped and merged in the order they appear in the body; a null unit from
            // the mapping function is passed on to the merge as is.
            items.forEach(item -> {
                PayloadUnit payloadUnit = payloadUnitFunction.apply(item, request);
                TypeParser.updateInputDataWithPayloadUnitParser().accept(payloadUnit, inputData);
            });
        } catch (FileUploadException e) {
            // Only parseRequest throws this, so no parts have been merged and the returned
            // InputData is empty.
            LOGGER.error("File upload exception while processing the payload", e);
        }
        return inputData;
    }


    public static File createFileFromFileItem(FileItem item) {
        LOGGER.debug("Inside create createFileFromFileItem()");
        String fileName = item.getName();
        LOGGER.debug("Processing the file : " + fileName);
        // getName keeps only the last path segment, so a client name such as "dir/report.pdf" is
        // stored as "report.pdf".
        String name = FilenameUtils.getName(fileName);
        String extension = FilenameUtils.getExtension(fileName);
        // The excluded list and its separator come from configuration, with these defaults when
        // unset.
        String exlcudedFileExtenstion = ConfigUtility.getProperty("excluded.file.extenesions","bat,sh,ini,jar,dll,exe,msi");
        String excludeSeparator = ConfigUtility.getProperty("excluded.file.extenesion.separator",",");
        File file = null;
        // A file with no extension is never written and null is returned.
        if (StringUtils.isNotBlank(extension)) {
            String[] excludedFiles = StringUtils.split(exlcudedFileExtenstion, excludeSeparator);
            // An empty or missing exclusion list lets every extension through; otherwise
            // "setup.EXE" is refused because "EXE" matches "exe" regardless of case.
            if (excludedFiles == null || excludedFiles.length == 0 || !isExcludedExtension(excludedFiles, extension)) {
                try {

                    String fileUploadDir = MVLHandler.prepareFileUploadDir(ConfigUtility.getProperty("fileupload.dir"));
                    // Each upload gets its own random subfolder, so two parts with the same file
                    // name do not overwrite each other.
                    File uploadDir = new File(fileUploadDir, UUID.randomUUID().toString());
                    uploadDir.mkdirs();
                    file = new File(uploadDir, name);
                    item.write(file);
                } catch (Exception e) {
                    // Any write failure yields null, the same result as a refused extension.
                    file = null;
                    LOGGER.error(String.format("Exception while writing from item [%s] to file", item.getFieldName()), e);
                }
            }
        }
        return file;
    }

    private static boolean isExcludedExtension(String[] excludedExtensions, String extension) {
        for (String excluded : Arrays.asList(excludedExtensions)) {
            // Entries are trimmed and compared case-insensitively, so "bat, sh" with separator ","
            // still excludes "sh".
            if (excluded != null && excluded.trim().equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }

    public static PayloadUnit createPayloadUnitFromFileItem(FileItem fileItem, HttpServletRequest request) {
        PayloadUnit payloadUnit = null;
        String fieldName = fileItem.getFieldName();
        String encoding = EncodeUtils.getEncodingOrDefault(request.getCharacterEncoding());
        try {
            if (fileItem.isFormField()) {
                // Form fields with a reserved name are parsed as JSON with the request encoding,
                // matching how extractPayloadAndQueryParams treats the same keys.
                if (JSON_DATA.equals(fieldName) || QUERY_PARAMS.equals(fieldName)) {
                    JsonElement jsonData = TypeParser.anyToJsonParser().apply(fileItem.getInputStream(), encoding);
                    payloadUnit = new PayloadUnit(fieldName, jsonData, JsonElement.class);
                } else {
                    payloadUnit = new PayloadUnit(fieldName, fileItem.getString(encoding), String.class);
                }
            } else {
                File file = createFileFromFileItem(fileItem);
                // The unit is created even when the file was refused or failed to write, in which
                // case its value is null.
                payloadUnit = new PayloadUnit(fieldName, file, File.class);
            }
        } catch (IOException e) {
            // On an I/O error the method returns null and logs only the field name.
            LOGGER.error("Exception while processing the file item : " + fieldName);
        }

        return payloadUnit;
    }


    public static <T> T getAttribute(HttpServletRequest request, String key) {
        // Reads the holder stored on the request under "requestAttributesHolder"; without it every
        // key resolves to null.
        RequestAttributesHolder attributesHolder = (RequestAttributesHolder)request.getAttribute("requestAttributesHolder");
        // The cast to T is unchecked, so a wrong type only surfaces as a ClassCastException where
        // the caller assigns the result.
        return attributesHolder == null ? null : (T)attributesHolder.get(key);
    }

    /**
     * The private constructor together with the final class leaves only the static methods in use.
     */
    private MiddlewarePayloadParsingUtil() {
    }
}
