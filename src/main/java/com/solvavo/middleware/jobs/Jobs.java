package com.solvavo.middleware.jobs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The jobs.xml of the middleware boot config folder: the jobs run once when the server starts, e.g.
 * {@code <jobs><job className="com.acme.MyJob"/></jobs>}.
 */
@XmlRootElement(name = "jobs")
@XmlAccessorType(XmlAccessType.FIELD)
public class Jobs {

    @XmlElement(name = "job")
    private List<Job> jobs = new ArrayList<Job>();

    public List<Job> getJobs() {
        return jobs;
    }
}
