/*
 * Wraps a RowUploadHandler so that after a row upload succeeds, the row is read back through
 * ConflictUploadStrategy.doGet. The _metadata checksum of the returned row is then replaced with
 * the freshly read one before the wrapped handler receives it. Rows whose action is delete skip
 * the read and are forwarded as received. Errors and failures, from the upload or from the read,
 * go straight to the wrapped handler.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.servlet.RowUploadHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetAfterConflictResolver implements RowUploadHandler {

  private ConflictUploadStrategy uploadStrategy;
  private InputPayloadMetadata inputPayloadMetadata;
  private final RowUploadHandler asyncHandler;

  public GetAfterConflictResolver(ConflictUploadStrategy uploadStrategy,
      InputPayloadMetadata inputPayloadMetadata, RowUploadHandler asyncHandler) {

    this.uploadStrategy = uploadStrategy;
    this.inputPayloadMetadata = inputPayloadMetadata;
    this.asyncHandler = asyncHandler;
  }

  @Override
  public void onSuccess(final HttpServletRequest request, final HttpServletResponse response,
      Row result) {
    // Carries the upload's metadata over so the action can be checked and passed along with the
    // row.
    final Row responseRow = new Row(result.getJsonElement().getAsJsonObject());
    responseRow.setMetadata(result.getMetadata());
    if (!OperationEnum.delete.name()
        .equalsIgnoreCase(responseRow.getMetadata().getAction())) {
      // Only the checksum is taken from the read; every other field of responseRow stays as
      // uploaded.
      RowUploadHandler rowUploadhandler = new RowUploadHandler() {

        @Override
        public void onSuccess(HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse, Row getResult) {
          JsonObject resultJson = getResult.getJsonElement().getAsJsonObject();
          JsonObject metadataJson =
              responseRow.getJsonElement().getAsJsonObject().get("_metadata").getAsJsonObject();
          // Both rows need a _metadata object, and the read row also needs a checksum in it; if
          // one is absent, a get returns null and the following call throws.
          metadataJson.remove("checksum");
          metadataJson.addProperty("checksum",
              resultJson.get("_metadata").getAsJsonObject().get("checksum").getAsString());

          asyncHandler.onSuccess(httpServletRequest, httpServletResponse, responseRow);

        }

        @Override
        public void onError(HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse, Exception exception) {
          asyncHandler.onError(httpServletRequest, httpServletResponse, exception);

        }

        @Override
        public void onFailure(HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse, Row getResult) {
          asyncHandler.onFailure(httpServletRequest, httpServletResponse, getResult);

        }

      };
      uploadStrategy.doGet(result, inputPayloadMetadata, rowUploadhandler);
    } else
      asyncHandler.onSuccess(request, response, result);
  }

  @Override
  public void onError(HttpServletRequest request, HttpServletResponse response, Exception exception) {
    asyncHandler.onError(request, response, exception);
  }

  @Override
  public void onFailure(HttpServletRequest request, HttpServletResponse response, Row result) {
    asyncHandler.onFailure(request, response, result);
  }

  public RowUploadHandler getAsyncHandler() {
    return asyncHandler;
  }

}
