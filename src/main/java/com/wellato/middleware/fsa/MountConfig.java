package com.wellato.middleware.fsa;

/**
 * One file system mount of the FSA configuration ("index:endpoint:mountPath").
 */
public class MountConfig {

    private int index;
    private String endPoint;
    private String mountPath;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * The storage end point (for example "efs").
     */
    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getMountPath() {
        return mountPath;
    }

    public void setMountPath(String mountPath) {
        this.mountPath = mountPath;
    }

    @Override
    public String toString() {
        return index + ":" + endPoint + ":" + mountPath;
    }
}
