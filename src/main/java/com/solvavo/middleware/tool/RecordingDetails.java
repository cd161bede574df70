package com.solvavo.middleware.tool;

/**
 * Shared between the recording filter and the recording response wrapper of one request: the
 * file the request payload was recorded to, to which the response is then added.
 */
public class RecordingDetails {

    private volatile String filePath;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
