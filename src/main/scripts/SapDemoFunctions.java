/*
 * Sample custom code, not part of the build (README, "SAP"): built into a jar and stored in server_jar_info,
 * it is loaded by the custom-code class loader at the start, and the composite listener runs this start-up
 * listener, which registers the function module Z_WORD_STATS with the repository of the SAP JCo stand-in.
 * Z_WORD_STATS: import TEXT; exports WORD_COUNT and UPPER (the text in upper case); table WORDS (WORD, LENGTH),
 * one row per word. An empty TEXT raises the ABAP exception NO_TEXT.
 */
package com.solvavo.samples.sap;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.rt.BasicRepository;
import com.solvavo.middleware.servlet.listeners.IntegrationServletContextListener;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

@IntegrationServletContextListener
public class SapDemoFunctions implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        BasicRepository.registerFunction("Z_WORD_STATS", function -> {
            Object text = function.getImportParameterList().getValue("TEXT");
            if (text == null || text.toString().trim().isEmpty()) {
                throw new AbapException("NO_TEXT", "TEXT is empty");
            }
            String[] words = text.toString().trim().split("\\s+");
            function.getExportParameterList().setValue("WORD_COUNT", words.length);
            function.getExportParameterList().setValue("UPPER", text.toString().toUpperCase());
            JCoTable table = function.getTableParameterList().getTable("WORDS");
            table.appendRows(words.length);
            for (String word : words) {
                table.setValue("WORD", word);
                table.setValue("LENGTH", word.length());
                table.nextRow();
            }
        }, "WORDS");
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }
}
