package com.solvavo.middleware.jobs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One job of jobs.xml: the job class (with a no-argument constructor) to create and run.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Job {

    @XmlAttribute(name = "className", required = true)
    private String className;

    public String getClassName() {
        return className;
    }
}
