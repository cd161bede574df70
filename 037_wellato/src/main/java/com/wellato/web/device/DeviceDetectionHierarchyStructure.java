package com.wellato.web.device;

/*
 * This object is the output of Device Family Identifier (mapping user agent to generic/ sub/ individual Device family)
 */

public class DeviceDetectionHierarchyStructure {
    private String genericDeviceFamily;
    private String subDeviceFamily;
    private String individualDeviceFamily;

    /**
     * @return the genericDeviceFamily
     */
    public String getGenericDeviceFamily() {
        return genericDeviceFamily;
    }

    /**
     * @param genericDeviceFamily the genericDeviceFamily to set
     */
    public void setGenericDeviceFamily(String genericDeviceFamily) {
        this.genericDeviceFamily = genericDeviceFamily;
    }

    /**
     * @return the subDeviceFamily
     */
    public String getSubDeviceFamily() {
        return subDeviceFamily;
    }

    /**
     * @param subDeviceFamily the subDeviceFamily to set
     */
    public void setSubDeviceFamily(String subDeviceFamily) {
        this.subDeviceFamily = subDeviceFamily;
    }

    /**
     * @return the individualDeviceFamily
     */
    public String getIndividualDeviceFamily() {
        return individualDeviceFamily;
    }

    /**
     * @param individualDeviceFamily the individualDeviceFamily to set
     */
    public void setIndividualDeviceFamily(String individualDeviceFamily) {
        this.individualDeviceFamily = individualDeviceFamily;
    }

}
