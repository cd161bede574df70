package com.wellato.middleware.dbcommons.entity;

/**
 * A server node of the cluster (a row of server_node_status).
 */
public class NodeInfo {

    private String nodeId;
    private String nodeStatus;
    private boolean publishTimerDisabled;
    private Long healthAcknowledge;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * ACTIVE or SHUTDOWN.
     */
    public String getNodeStatus() {
        return nodeStatus;
    }

    public void setNodeStatus(String nodeStatus) {
        this.nodeStatus = nodeStatus;
    }

    public boolean isPublishTimerDisabled() {
        return publishTimerDisabled;
    }

    public void setPublishTimerDisabled(boolean publishTimerDisabled) {
        this.publishTimerDisabled = publishTimerDisabled;
    }

    /**
     * Process id of the last health check this node answered, or null.
     */
    public Long getHealthAcknowledge() {
        return healthAcknowledge;
    }

    public void setHealthAcknowledge(Long healthAcknowledge) {
        this.healthAcknowledge = healthAcknowledge;
    }
}
