/*
 * Runs the Siebel connector against a live Siebel object manager, using JUnit 4 only for setup,
 * teardown and three record tests. Before each test, login opens a SiebelDataBean into the
 * dataBean field. A test then detaches that bean to get a session id, stores it in sessionId and
 * hands it to SiebelConnector for a create, update or delete; afterwards logout passes the same
 * sessionId to logoff. JUnit does not run the many unannotated helpers: each queries metadata,
 * business services or business component records through SiebelConnectorUtils or the Siebel API
 * and prints what comes back. Of the three tests, only createRecord runs, since updateRecord and
 * deleteRecord carry @Ignore.
 */
package com.solvavo.middleware.connectors.siebel;

import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.siebel.data.SiebelBusComp;
import com.siebel.data.SiebelBusObject;
import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;
import com.siebel.data.SiebelPropertySet;
import com.siebel.data.SiebelService;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

public class SiebelConnectorUtilsTest {

	/**
	 * JUnit 4 creates a fresh instance of the class for every test method, so this utility object
	 * and the dataBean and sessionId fields below start anew for each test.
	 */
	SiebelConnectorUtils siebelConnectorUtils = SiebelConnectorUtils.newInstance(null);

	private SiebelDataBean testLogin() throws SiebelException, ConnectorException {
		// create the connection with the application server
		String connect = "siebel://203.0.113.10:2321/SBA_81/SCCObjMgr_enu";

		return siebelConnectorUtils.login(connect, "sadmin", "<password>", "enu");
	}

	SiebelDataBean dataBean = null;
	/**
	 * Only the tests write this, from dataBean.detach(), and only logout reads it; it carries a
	 * test's session over to the teardown.
	 */
	String sessionId = null;

	/**
	 * Each exception type is printed and swallowed rather than rethrown, so this setup never fails
	 * by itself; if login throws, dataBean keeps its null value.
	 */
	@Before
	public void login() {
		try {
			System.out.println("Logging into Siebel...");
			dataBean = siebelConnectorUtils.login("siebel://203.0.113.10:2321/SBA_81/SCCObjMgr_enu", "sadmin",
					"<password>", "enu");
			System.out.println("Logged into Siebel!");
		} catch (SiebelException e) {
			System.out.println("EXCEPTION 1 >>>>>> " + e.getErrorMessage());
			e.printStackTrace();
		} catch (ConnectorException e1) {
			System.out.println("EXCEPTION 2 >>>>>> " + e1.getMessage());
			e1.printStackTrace();
		} catch (Exception e1) {
			System.out.println("EXCEPTION 3 >>>>>> ");
			e1.printStackTrace();
		}
	}

	@After
	public void logout() throws SiebelException, ConnectorException {
		// Receives whatever sessionId the test stored; a test that never calls detach leaves it
		// null here.
		siebelConnectorUtils.logoff(sessionId);
	}

	public static void printClasspath() {
		ClassLoader sysClassLoader = ClassLoader.getSystemClassLoader();
		// The cast requires the system class loader to be a URLClassLoader; with any other loader
		// it throws ClassCastException.
		URL[] urls = ((URLClassLoader) sysClassLoader).getURLs();
		for (int i = 0; i < urls.length; i++) {
			System.out.println(urls[i].getFile());
		}
	}

	/**
	 * Calls the Query method of the EAI Siebel Adapter business service, naming the integration
	 * object to return in OutputIntObjectName and filtering rows with a Siebel search expression
	 * on Account.Name in SearchSpec.
	 */
	private void executeEAIService(SiebelDataBean dataBean) throws SiebelException {
		SiebelService service = dataBean.getService("EAI Siebel Adapter");
		SiebelPropertySet input = new SiebelPropertySet();
		input.setProperty("OutputIntObjectName", "Kony Account IO");
		input.setProperty("SearchSpec", "[Account.Name]='3 Com'");

		SiebelPropertySet output = new SiebelPropertySet();

		String methodName = "Query";

		service.invokeMethod(methodName, input, output);

		// The output is a tree of property sets, so it is printed recursively, starting with no
		// indentation.
		iteratePropertySetGraph(output, "");
	}

	/**
	 * Prints every property of ps as "name = value : type". If ps has children, it then prints a
	 * "+ CHILDREN (n)" line and visits each child through a recursive call.
	 */
	private void iteratePropertySetGraph(SiebelPropertySet ps, String padding) {
		Enumeration propertyNames = ps.getPropertyNames();
		String propName = null;
		while (propertyNames.hasMoreElements()) {
			propName = (String) propertyNames.nextElement();
			System.out.println(padding + propName + " = " + ps.getProperty(propName) + " : " + ps.getType());
		}
		int childCount = ps.getChildCount();
		if (childCount > 0) {
			System.out.println(padding + "+ CHILDREN (" + ps.getChildCount() + ") : " + ps.getType());
			SiebelPropertySet child = null;
			for (int i = 0; i < childCount; i++) {
				child = ps.getChild(i);
				// padding grows by four spaces before each child call and keeps that growth, so
				// with padding "" the first child prints 4 spaces in, the second 8 and the third
				// 12.
				iteratePropertySetGraph(child, padding += "    ");
			}
		}
	}

	/**
	 * Sends QueryBusComp to the named business service, passing the business component name and a
	 * search spec on Name as input properties.
	 */
	private void executeService2(SiebelDataBean dataBean) throws SiebelException {
		SiebelService service = dataBean.getService("PRM ANI Utility Service");
		SiebelPropertySet input = new SiebelPropertySet();
		input.setProperty("Business Component", "Account");
		input.setProperty("Search Spec", "[Name] = 'Deloitte'");

		SiebelPropertySet output = new SiebelPropertySet();

		String methodName = "QueryBusComp";

		service.invokeMethod(methodName, input, output);
	}

	/**
	 * Input pairs numbered keys: OutputFieldName1 and OutputFieldName2 name the wanted fields, and
	 * the method afterwards prints OutputFieldValue1 and OutputFieldValue2 from the output set.
	 */
	private void executeService3(SiebelDataBean dataBean) throws SiebelException {

		SiebelService service = dataBean.getService("Test Siebel Data Bean");
		SiebelPropertySet input = new SiebelPropertySet();
		input.setProperty("BCName", "Account");
		input.setProperty("SearchFieldName", "Name");
		input.setProperty("SearchFieldValue", "3 Com");

		input.setProperty("OutputFieldName1", "Type");
		input.setProperty("OutputFieldName2", "Account Status");

		SiebelPropertySet output = new SiebelPropertySet();

		String methodName = "QueryBusinessComp";

		service.invokeMethod(methodName, input, output);

		System.out.println("Output1: " + output.getProperty("OutputFieldValue1"));
		System.out.println("Output2: " + output.getProperty("OutputFieldValue2"));
	}

	/**
	 * Calls Echo on Workflow Utilities through executeService with two key/value pairs in inParams
	 * and an empty outParams map. It then prints each property of the returned set, the property
	 * count and the set's own value.
	 */
	public void executeService(SiebelDataBean dataBean) throws SiebelException {

		Map<String, String> inParams = new HashMap();
		inParams.put("key1", "val1");
		inParams.put("key2", "val2");

		Map<String, String> outParams = new HashMap();

		SiebelPropertySet output = siebelConnectorUtils.executeService(dataBean, "Workflow Utilities", "Echo", inParams,
				outParams);

		Enumeration propertyNames = output.getPropertyNames();
		String propName = null;
		while (propertyNames.hasMoreElements()) {
			propName = (String) propertyNames.nextElement();
			System.out.println(propName + " : " + output.getProperty(propName));
		}
		System.out.println("prop count: " + output.getPropertyCount());
		System.out.println("prop value: " + output.getValue());
	}

	public void printAccountBusinessComponents(SiebelDataBean dataBean) throws SiebelException {
		List<String[]> list = siebelConnectorUtils.getBusinessObjectComponentsByParent(dataBean, "Account");
		// Only index 0 of each returned array is printed.
		for (String[] name : list) {
			System.out.println(name[0]);
		}
	}

	public void printAccountRecords(SiebelDataBean dataBean) throws SiebelException {
		siebelConnectorUtils.getBusinessComponentRecords(dataBean, "Account", "Account", null,
				null, null, "Name", "Address Id");
	}

	/**
	 * Describes the query with a SiebelRecord: each SiebelField names a field to read, and a
	 * multi-valued field carries its own selectFields record naming the fields to read from its
	 * multi-value group.
	 */
	public void printAccountsRecordsMultiValued(SiebelDataBean dataBean) throws SiebelException, ConnectorException {

		// create new input fields record
		SiebelRecord record = SiebelRecord.stub();

		SiebelField addressIdField = new SiebelField("Address Id", "");
		// Setting isMultiValued together with selectFields marks Address Id as a multi-value group
		// whose child field Address Name is fetched with each account.
		addressIdField.isMultiValued = true;
		addressIdField.selectFields = new SiebelRecord();
		addressIdField.selectFields.fields.add(new SiebelField("Address Name", null));

		record.fields.add(addressIdField);

		// The query limits Account rows with a search spec on Name; its return value is not kept,
		// and only a blank line is printed after it.
		siebelConnectorUtils.queryBusinessComponentRecords(dataBean, "Account", "Account", null, "[Name] = 'IBM'",
				null, null, record);
		System.out.println();
	}

	/**
	 * Nests two levels of multi-value groups. Each Contact row reads First Name, Last Name and the
	 * Account group, and each Account entry in turn reads Id, Name, Location, Type and its own
	 * Street Address group with Street Address, City and State.
	 */
	public void printContactsRecordsMultiValued(SiebelDataBean dataBean) throws SiebelException, ConnectorException {

		// create new input fields record
		SiebelRecord record = SiebelRecord.stub();
		record.fields.add(new SiebelField("First Name", null));
		record.fields.add(new SiebelField("Last Name", null));

		SiebelField accountMvgField = new SiebelField("Account", null);
		// The field goes into the record before its flags are set; the record holds the same
		// object, so the later assignments still take effect.
		record.fields.add(accountMvgField);
		accountMvgField.isMultiValued = true;
		accountMvgField.selectFields = new SiebelRecord();
		accountMvgField.selectFields.fields.add(new SiebelField("Id", null));
		accountMvgField.selectFields.fields.add(new SiebelField("Name", null));
		accountMvgField.selectFields.fields.add(new SiebelField("Location", null));
		accountMvgField.selectFields.fields.add(new SiebelField("Type", null));

		SiebelField streetMvgField = new SiebelField("Street Address", null);
		accountMvgField.selectFields.fields.add(streetMvgField);
		streetMvgField.isMultiValued = true;
		streetMvgField.selectFields = new SiebelRecord();
		streetMvgField.selectFields.fields.add(new SiebelField("Street Address", null));
		streetMvgField.selectFields.fields.add(new SiebelField("City", null));
		streetMvgField.selectFields.fields.add(new SiebelField("State", null));

		siebelConnectorUtils.queryBusinessComponentRecords(dataBean, "Contact", "Contact", null,
				"[Last Name] = 'Aamos'", null, null, record);
		System.out.println();
	}

	/**
	 * Does by hand, through the Siebel data bean API, what the multi-value queries above express
	 * through SiebelRecord: it queries Account rows and, for each row, opens its Street Address
	 * multi-value group and lists the addresses.
	 */
	public void accountMvgDirectAccess(SiebelDataBean dataBean) throws SiebelException {

		// main bc object
		SiebelBusObject busObj = dataBean.getBusObject("Account");

		// main bc
		SiebelBusComp busComp = busObj.getBusComp("Account");

		// reuse busComp for future queries
		busComp.clearToQuery();

		// view mode 3 (AllView)
		busComp.setViewMode(3);

		// Fields must be activated before executeQuery, or the query does not retrieve their
		// values for getFieldValue.
		busComp.activateField("Id");
		busComp.activateField("Name");
		busComp.activateField("Location");
		busComp.activateField("Type");
		busComp.activateField("Street Address");

		// execute the query
		busComp.executeQuery(false);

		// firstRecord returns false when the query finds no rows, so the loop below then runs zero
		// times.
		boolean isRecord = busComp.firstRecord();
		System.out.println("records: " + isRecord);

		// mvg bc
		SiebelBusComp mvgBusComp = null;

		// traverse data
		while (isRecord) {
			System.out.println(busComp.getFieldValue("Id") + ", " + busComp.getFieldValue("Name") + ", "
					+ busComp.getFieldValue("Location") + ", " + busComp.getFieldValue("Type"));

			// get the mvg bc
			mvgBusComp = busComp.getMVGBusComp("Street Address");
			mvgBusComp.activateField("Street Address");
			mvgBusComp.activateField("City");
			mvgBusComp.activateField("State");
			// As on the main component, the three activations must come before this query.
			mvgBusComp.executeQuery(false);

			boolean isMvgRecord = mvgBusComp.firstRecord();

			while (isMvgRecord) {
				System.out.println("\t" + mvgBusComp.getFieldValue("Street Address") + ", "
						+ mvgBusComp.getFieldValue("City") + ", " + mvgBusComp.getFieldValue("State"));
				isMvgRecord = mvgBusComp.nextRecord();
			}

			isRecord = busComp.nextRecord();
		}
	}

	public void printAllBusinessObjects(SiebelDataBean dataBean) throws SiebelException {
		// The two timestamps around the call bound its running time; their difference is the
		// elapsed milliseconds.
		System.out.println(System.currentTimeMillis());
		List<String[]> list = siebelConnectorUtils.getAllBusinessObjectsMeta(dataBean);
		System.out.println(System.currentTimeMillis());
		System.out.println("Total objects: " + list.size());
	}

	public void printAccountBCFields(SiebelDataBean dataBean) throws SiebelException {
		siebelConnectorUtils.getBusinessComponentFieldsMeta(dataBean, null, "Account");
	}

	public void printBusinessServiceMethodArgs(SiebelDataBean dataBean) throws SiebelException, ConnectorException {
		siebelConnectorUtils.getBusinessServiceMethodArgsMeta(dataBean, "EAI Siebel Adapter", "Query");
	}

	public void printAllBusinessComponents(SiebelDataBean dataBean) throws SiebelException {
		System.out.println(System.currentTimeMillis());
		List<String[]> list = siebelConnectorUtils.getAllBusinessComponentsMeta(dataBean);
		System.out.println(System.currentTimeMillis());
		System.out.println("Total objects: " + list.size());
	}

	public void printAllBusinessObjectComponents(SiebelDataBean dataBean) throws SiebelException {
		List<String[]> list = siebelConnectorUtils.getBusinessObjectComponentsByParent(dataBean, null);
		System.out.println("Total objects: " + list.size());
	}

	public void printAccountRecordsFields(SiebelDataBean dataBean) throws SiebelException {
		List<String[]> fields = siebelConnectorUtils.getBusinessComponentRecords(dataBean, "Account", "Account", null,
				"Name", "Main Phone Number", "Account Status", "Type", "City", "State", "Country");
		// Each returned array prints on its own line, every value followed by a tab and ">".
		for (String[] field : fields) {
			for (String value : field) {
				System.out.print(value + "\t>");
			}
			System.out.println();
		}
	}

	public void printBusinessServices(SiebelDataBean dataBean) throws SiebelException {
		List<String[]> fields = siebelConnectorUtils.getBusinessServicesMeta(dataBean);
		for (String[] value : fields) {
			System.out.println(value[0]);
		}
	}

	public void printBusinessServiceMethods(SiebelDataBean dataBean) throws SiebelException {
		List<String[]> fields = siebelConnectorUtils.getBusinessServiceMethodsMeta(dataBean, "Workflow Utilities");
		for (String[] value : fields) {
			System.out.println(value[0]);
		}
	}

	/**
	 * Detaches the bean to get the session id, which SiebelConnector takes in place of a bean. It
	 * then queries by the Abs Admin Cost Function and Cost Function names for rows whose Name is
	 * Test3, asking for the six fields listed.
	 */
	public void queryRecordUpdate(SiebelDataBean dataBean) throws SiebelException, ConnectorException {

		// detach dataBean
		String sessionId = dataBean.detach();

		// create new input fields record
		SiebelRecord record = new SiebelRecord();

		record.fields.add(new SiebelField("Id", ""));
		record.fields.add(new SiebelField("Description", ""));
		record.fields.add(new SiebelField("Function Area", ""));
		record.fields.add(new SiebelField("Minimize Flag", ""));
		record.fields.add(new SiebelField("Name", ""));
		record.fields.add(new SiebelField("Type", ""));

		Result result = new SiebelConnector().queryRecords(sessionId,
				new Result(),
				"Abs Admin Cost Function",
				"Cost Function", null, "[Name]='Test3'", null, null, record);

		// display the result
		System.out.println("QUERY RESULT>>> " + ((Dataset) result.getDataSets().get(0)).getRecords().get(0));
	}

	/**
	 * Sends one record, inside a dataset with id INPUT, to SiebelConnector.createRecord. Id goes
	 * in empty with extra arguments ending in "calculated", while the other five params carry
	 * string values to store.
	 */
	@Test
	public void createRecord() throws ConnectorException, SiebelException {

		System.out.println("Creating new record");

		// detach dataBean
		sessionId = dataBean.detach();

		Result result = new Result();
		Dataset dataset = new Dataset();
		dataset.setId("INPUT");
		Record record = new Record();
		dataset.getRecords().add(record);
		record.getParams().add(new Param("Id", "", "string", null, null, "calculated"));
		record.getParams().add(new Param("Name", "Test new 40", "string"));
		record.getParams().add(new Param("Description", "Test new 3 Desc 1", "string"));
		record.getParams().add(new Param("Function Area", "Field Service", "string"));
		record.getParams().add(new Param("Minimize Flag", "Y", "string"));
		record.getParams().add(new Param("Type", "Normal", "string"));

		new SiebelConnector().createRecord(sessionId, result, "Abs Admin Cost Function", "Cost Function", dataset);

		// Prints the Result that createRecord filled in, through its toString.
		System.out.println(result);
	}

	@Test
	@Ignore
	public void updateRecord() throws SiebelException, ConnectorException {

		System.out.println("Updating...");

		// detach dataBean
		sessionId = dataBean.detach();

		Dataset dataset = new Dataset();
		dataset.setId("INPUT");
		Record record = new Record();
		dataset.getRecords().add(record);
		record.getParams().add(new Param("Name", "Test new 2_1", "string"));
		record.getParams().add(new Param("Description", "Test new 2_1 Desc 2", "string"));
		record.getParams().add(new Param("Function Area", "Field Service", "string"));
		record.getParams().add(new Param("Minimize Flag", "Y", "string"));
		record.getParams().add(new Param("Type", "Normal", "string"));

		Result result = new Result();
		new SiebelConnector().updateRecord(sessionId, result, "Abs Admin Cost Function", "Cost Function",
				"[Name]='Test new 2_1'",
				dataset);

		// Prints the input record, then the first record that updateRecord put into result.
		System.out.println("UPDATE DATA: " + dataset.getRecord(0));
		System.out.println("UPDATE RESULT>>> " + result.getRecords().get(0));
	}

	@Test
	@Ignore
	public void deleteRecord() throws SiebelException, ConnectorException {

		System.out.println("Deleting...");

		// detach dataBean
		sessionId = dataBean.detach();

		Result result = new Result();
		new SiebelConnector().deleteRecord(sessionId, result, "Abs Admin Cost Function", "Cost Function",
				"[Name]='Test new 3_1'");

		System.out.println("UPDATE RESULT>>> " + result.getRecords().get(0));
	}

}
