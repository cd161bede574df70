package com.wellato.middleware.dbcommons.entity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Timestamp;

/**
 * A change the nodes must pick up (a row of server_timer_notification): what happened (action),
 * for which tenant, with details as a JSON object.
 */
public class TimerNotification {

    private static final Gson GSON = new Gson();

    private long id;
    private String tenantId;
    private String action;
    private JsonObject notificationDetails = new JsonObject();
    private Timestamp updatedDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public JsonObject getNotificationDetails() {
        return notificationDetails;
    }

    public void setNotificationDetails(JsonObject notificationDetails) {
        this.notificationDetails = notificationDetails == null ? new JsonObject() : notificationDetails;
    }

    /**
     * One detail converted to the given type (for example "process_id" as Long), or null when
     * absent.
     */
    public <T> T getNotificationDetail(String name, Class<T> type) {
        JsonElement value = notificationDetails.get(name);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        return GSON.fromJson(value, type);
    }

    public Timestamp getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Timestamp updatedDate) {
        this.updatedDate = updatedDate;
    }
}
