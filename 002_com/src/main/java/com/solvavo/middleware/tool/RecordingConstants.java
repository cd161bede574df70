/*
 * Holds the file suffixes, folder name and JSON keys that the recording code uses when it writes
 * captured requests to disk.
 */
package com.solvavo.middleware.tool;

public final class RecordingConstants {

  private RecordingConstants() {}

  public static final String RECORD_REQUEST_DATA_FILE_EXTENSION = "_inputs.json";
  public static final String RECORD_RESPONSE_DATA_FILE_EXTENSION = "_expected_output.json";
  public static final String RECORD_FOLDER_NAME = "RecordedFiles";

  // Constants related to test metadata fields
  public static final String RECORD_REQUEST_METHOD = "httpMethod";
  public static final String RECORD_REQUEST_URL = "requestURL";
  public static final String RECORD_QUERY_STRING = "queryString";

  /**
   * Top-level key that wraps method, URL and query string; the body sits beside it under the
   * payload key.
   */
  public static final String RECORD_METADATA_STRING = "testMetadata";
  public static final String RECORD_PAYLOAD = "payload";
}
