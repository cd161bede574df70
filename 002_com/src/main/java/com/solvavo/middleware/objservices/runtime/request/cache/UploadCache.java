/*
 * Holds one cache entry as read from the tables: the first hit time given at construction, the
 * response, and whether that response was an error.
 */
package com.solvavo.middleware.objservices.runtime.request.cache;

public class UploadCache {
  private String requestHash;
  private Object response;
  private boolean isErrorResponse;
  /**
   * Epoch milliseconds; passing it back to update or delete selects the table the entry was
   * written to.
   */
  private long firstRequestHitTime;

  public UploadCache(long firstRequestHitTime) {
    this.firstRequestHitTime = firstRequestHitTime;
  }

  public String getRequestHash() {
    return requestHash;
  }

  public void setRequestHash(String requestHash) {
    this.requestHash = requestHash;
  }

  public void setResponse(Object response) {
    this.response = response;
  }

  public Object getResponse() {
    return response;
  }

  public boolean isErrorResponse() {
    return isErrorResponse;
  }

  public void setErrorResponse(boolean isErrorResponse) {
    this.isErrorResponse = isErrorResponse;
  }

  public long getFirstRequestHitTime() {
    return firstRequestHitTime;
  }

  public void setFirstRequestHitTime(long firstRequestHitTime) {
    this.firstRequestHitTime = firstRequestHitTime;
  }
}
