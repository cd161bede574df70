/*
 * Post-processes a service result by logging the arabicName value of each record in the
 * sponserDetails dataset at debug level. It then attaches a new single-record dataset holding a
 * name parameter and returns the same result object.
 */
package com.wellato.processors;

import com.solvavo.middleware.common.DataPostProcessor;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class Postprocessor implements DataPostProcessor {

    private static final Logger LOG = Logger.getLogger(Postprocessor.class);
    private static final boolean DEBUG = LOG.isDebugEnabled();


    public Object execute(Result result,
			  DataControllerRequest request) throws Exception {

        LOG.debug("-----Begin Postprocessing-----");

        // Each record in sponserDetails is expected to carry an arabicName param, because the
        // value returned by getParam is used directly with no check.
        Dataset ds = result.findDataset("sponserDetails");
        ArrayList<Record> records = ds.getRecords();

        for (Record r: records) {

            LOG.debug("-----Before Upper-----" +
                      r.getParam("arabicName").getValue());

            String s = "jordan";

        }


        // Builds a one-record dataset with id asdf that holds the string param name, then adds it
        // to the result being returned.
        Param p = new Param("name","jord","string");
        Record red = new Record();
        red.setParam(p);
        
        Dataset det = new Dataset("asdf");
        det.setRecord(red);
        
        result.setDataSet(det);
        
        return result;

    }

}
