/*
 * Two JUnit tests log into a Siebel server through SiebelConnectorUtils, write to the "Cost
 * Function" business component of the "Abs Admin Cost Function" business object, and log off. Both
 * follow the same order: log in, fill a SiebelPropertySet with field values, get the business
 * component, write, release it, then log off in finally. Exceptions are printed rather than
 * rethrown, so neither test fails on a Siebel error; each only prints the write result.
 */
package com.solvavo.middleware.connectors.siebel;

import com.siebel.data.SiebelBusComp;
import com.siebel.data.SiebelBusObject;
import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;
import com.siebel.data.SiebelPropertySet;

import org.junit.Test;

public class SiebelTest {
	
	SiebelConnectorUtils siebelConnectorUtils = SiebelConnectorUtils.newInstance(null);
	
	@Test
	public void createSiebelRecord() throws Exception {
		SiebelDataBean dataBean = null;
		try {
			System.out.println("Logging into Siebel...");
			dataBean = siebelConnectorUtils.login("siebel://203.0.113.10:2321/SBA_81/SCCObjMgr_enu", "sadmin", "<password>",
					"enu");
			System.out.println("Logged into Siebel!");
			System.out.println("Creating new record");
			SiebelPropertySet propertySet = new SiebelPropertySet();
			propertySet.setProperty("Name", "Test new 12");
			propertySet.setProperty("Description", "Test new 1 Desc 1");
			propertySet.setProperty("Function Area", "Field Service");
			propertySet.setProperty("Minimize Flag", "Y");
			propertySet.setProperty("Type", "Normal");
			
			SiebelBusObject busObject = dataBean.getBusObject("Abs Admin Cost Function");
			SiebelBusComp busComp = busObject.getBusComp("Cost Function");
			// The new record must exist before setMultipleFieldValues, so the values fill that
			// row; writeRecord then saves it and returns whether it succeeded.
			busComp.newRecord(false);
			busComp.setMultipleFieldValues(propertySet);
			boolean isWrite = busComp.writeRecord();
			busComp.release();
			System.out.println("is Created: " + isWrite);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// dataBean stays null if login throws, so logoff is only tried after a successful
			// login.
			if (dataBean != null) {
				try {
					dataBean.logoff();
					System.out.println(">> Logged-off");
				} catch (SiebelException se) {
					// One specific error code gets a short message and no stack trace; any other
					// logoff failure prints its trace.
					if (se.getErrorCode() == 8716495) {
						System.out.println("Not logged in, to logoff");
					} else {
						System.out.println("Exception while logging off");
						se.printStackTrace();
					}
				}
			}
		}
	}
	
	@Test
	public void updateSiebelRecord() throws Exception {
		SiebelDataBean dataBean = null;
		try {
			System.out.println("Logging into Siebel...");
			dataBean = siebelConnectorUtils.login("siebel://203.0.113.10:2321/SBA_81/SCCObjMgr_enu", "sadmin", "<password>",
					"enu");
			System.out.println("Logged into Siebel!");
			System.out.println("Updating new record");
			SiebelPropertySet propertySet = new SiebelPropertySet();
			propertySet.setProperty("Name", "Test new 1");
			propertySet.setProperty("Description", "Test new 1 Desc 2");
			propertySet.setProperty("Function Area", "Field Service");
			propertySet.setProperty("Minimize Flag", "Y");
			propertySet.setProperty("Type", "Normal");
			
			SiebelBusObject busObject = dataBean.getBusObject("Abs Admin Cost Function");
			SiebelBusComp busComp = busObject.getBusComp("Cost Function");
			// Fields are activated before the query so the found record carries them for the later
			// update.
			busComp.activateMultipleFields(propertySet);
			// The search uses the same Name as the property set, so a match keeps its name and
			// gets the new description.
			busComp.setSearchExpr("[Name]='Test new 1'");
			busComp.executeQuery(true);
			boolean isUpdated = false;
			// With no matching record nothing is written and isUpdated stays false.
			if(busComp.firstRecord()) {
				busComp.setMultipleFieldValues(propertySet);
				isUpdated = busComp.writeRecord();
			}
			busComp.release();
			System.out.println("is Updated: " + isUpdated);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dataBean != null) {
				try {
					dataBean.logoff();
					System.out.println(">> Logged-off");
				} catch (SiebelException se) {
					// Same logoff error handling as in createSiebelRecord.
					if (se.getErrorCode() == 8716495) {
						System.out.println("Not logged in, to logoff");
					} else {
						System.out.println("Exception while logging off");
						se.printStackTrace();
					}
				}
			}
		}
	}
}
