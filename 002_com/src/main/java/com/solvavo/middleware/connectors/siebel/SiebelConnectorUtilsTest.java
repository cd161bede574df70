/*
 * Exercises a Siebel connector helper and connector against a live server, printing what comes
 * back instead of asserting on it. Before each test, login stores a SiebelDataBean in the dataBean
 * field; the tests read that bean, and the print helpers take a bean as a parameter. Service calls
 * build a SiebelRecord tree of SiebelField values, pass it to executeService, and print the
 * returned SiebelPropertySet, either with toString or with the recursive walker
 * iteratePropertySetGraph. The create, update and delete tests instead detach the bean to a
 * session id and pass Dataset and Record objects to SiebelConnector, which writes into a Result.
 * JUnit skips every test marked Ignore, so only the hierarchy echo test runs by default.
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
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

public class SiebelConnectorUtilsTest {

	/**
	 * JUnit 4 builds a new test object for each test method, so each test gets its own utils
	 * instance and its own login, and no state carries over between tests.
	 */
	SiebelConnectorUtils siebelConnectorUtils = SiebelConnectorUtils
			.newInstance(SiebelConnectorUtilsCallback.Stub);

	/**
	 * login is also the Before method, so running this test logs in once before it and once more
	 * inside it.
	 */
	@Test
	@Ignore
	public void testLogin() throws SiebelException, ConnectorException {
		login();
	}

	/**
	 * Set by login before each test. It stays null if login throws, because login catches every
	 * exception and only prints it.
	 */
	SiebelDataBean dataBean = null;
	/**
	 * Holds the id returned by dataBean.detach() in the record tests, which pass it to
	 * SiebelConnector in place of the bean.
	 */
	String sessionId = null;

	@Before
	public void login() {
		try {
			System.out.println("Logging into Siebel...");
			dataBean = siebelConnectorUtils.login(
					"siebel://203.0.113.10:2321/SBA_81/SCCObjMgr_enu", "sadmin",
					"<password>", "enu");
			System.out.println("Logged into Siebel!");
		} catch (SiebelException e) {
			// SiebelException is caught before the broader handlers so that its getErrorMessage
			// text is printed rather than getMessage.
			System.out.println("EXCEPTION 1 >>>>>> " + e.getErrorMessage());
			e.printStackTrace();
		} catch (ConnectorException e) {
			System.out.println("EXCEPTION 2 >>>>>> " + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			// Catches anything else, runtime exceptions included, so a failed login never fails
			// the setup step itself.
			System.out.println("EXCEPTION 3 >>>>>> ");
			e.printStackTrace();
		}
	}

	/**
	 * Prints the file part of each URL the system class loader reads from, one per line, by
	 * casting the loader to URLClassLoader and calling getURLs.
	 */
	public static void printClasspath() {
		// Get the System Classloader
		ClassLoader sysClassLoader = ClassLoader.getSystemClassLoader();

		// Get the URLs
		URL[] urls = ((URLClassLoader) sysClassLoader).getURLs();

		for (int i = 0; i < urls.length; i++) {
			System.out.println(urls[i].getFile());
		}

	}

	/**
	 * Queries through the EAI Siebel Adapter service using an output integration object name and a
	 * search spec, then prints the whole result tree from the root with no padding.
	 */
	private void executeEAIService(SiebelDataBean dataBean)
			throws SiebelException {

		SiebelService service = dataBean.getService("EAI Siebel Adapter");
		SiebelPropertySet input = new SiebelPropertySet();
		input.setProperty("OutputIntObjectName", "Kony Account IO");
		input.setProperty("SearchSpec", "[Account.Name]='3 Com'");

		SiebelPropertySet output = new SiebelPropertySet();
		// invokeMethod fills the output property set supplied by the caller rather than returning
		// one, so output must exist before the call.
		service.invokeMethod("Query", input, output);

		iteratePropertySetGraph(output, "");

	}

	/**
	 * Walks a property set depth-first. It prints every property of the node with the node's type,
	 * then a children header, then recurses into each child with the padding grown by four spaces.
	 * For example, a root passed with padding "" prints flush left, its children print at four
	 * spaces, and their children at eight.
	 */
	private void iteratePropertySetGraph(SiebelPropertySet ps, String padding) {

		// Print properties
		Enumeration propertyNames = ps.getPropertyNames();
		String propName = null;
		while (propertyNames.hasMoreElements()) {
			// getPropertyNames returns a raw Enumeration, hence the cast of each element to
			// String.
			propName = (String) propertyNames.nextElement();
			System.out.println(padding + propName + " = "
					+ ps.getProperty(propName) + " : " + ps.getType());
		}

		// Iterate over children nodes
		int childCount = ps.getChildCount();
		// A leaf node prints no header and makes no recursive call, which is what ends the
		// recursion.
		if (childCount > 0) {
			System.out
					.println(padding + "+ CHILDREN (" + ps.getChildCount()
							+ ") : " + ps.getType());
			SiebelPropertySet child = null;
			for (int i = 0; i < childCount; i++) {
				child = ps.getChild(i);
				iteratePropertySetGraph(child, padding + "    ");
			}
		}
	}

	/**
	 * Queries the Account business component through a service that takes a component name and a
	 * search spec, then prints the result starting at four spaces of padding.
	 */
	private void executeService2(SiebelDataBean dataBean)
			throws SiebelException {

		SiebelService service = dataBean
				.getService("PRM ANI Utility Service");
		SiebelPropertySet input = new SiebelPropertySet();
		input.setProperty("Business Component", "Account");
		input.setProperty("Search Spec", "[Name] = 'Deloitte'");

		SiebelPropertySet output = new SiebelPropertySet();
		service.invokeMethod("QueryBusComp", input, output);

		iteratePropertySetGraph(output, "    ");
	}

	/**
	 * Sends one search field and its value plus two output field names, then prints the tree and
	 * reads the two answers from the top-level properties OutputFieldValue1 and OutputFieldValue2.
	 */
	private void executeService3(SiebelDataBean dataBean)
			throws SiebelException {

		SiebelService svc = dataBean.getService("Test Siebel Data Bean");
		SiebelPropertySet input = new SiebelPropertySet();

		input.setProperty("BCName", "Account");
		input.setProperty("SearchFieldName", "Name");
		input.setProperty("SearchFieldValue", "3 Com");
		input.setProperty("OutputFieldName1", "Type");
		input.setProperty("OutputFieldName2", "Account Status");

		SiebelPropertySet output = new SiebelPropertySet();
		svc.invokeMethod("QueryBusinessComp", input, output);

		iteratePropertySetGraph(output, "    ");

		System.out.println("Output1: "	 + output.getProperty("OutputFieldValue1"));
		System.out.println("Output2: " + output.getProperty("OutputFieldValue2"));
	}

	/**
	 * Builds a flat record whose fields become the input of the Query method through
	 * executeService, where executeEAIService sets the same properties by hand.
	 */
	@Test
	@Ignore
	public void executeService() throws SiebelException {
		SiebelRecord record = new SiebelRecord();
		record.fields.add(new SiebelField("OutputIntObjectName", "Kony Account IO"));
		record.fields.add(new SiebelField("SearchSpec", "[Account.Name]='3 Com'"));
		record.fields.add(new SiebelField("SearchSpec", "[Account.Name]='3 Com'"));

		// Unlike invokeMethod, executeService returns the output set instead of filling one made
		// by the caller.
		SiebelPropertySet output = siebelConnectorUtils.executeService(dataBean,
				"EAI Siebel Adapter", "Query", record);

		iteratePropertySetGraph(output, "    ");

		// getPropertyCount counts only the properties on the top-level set, not those held by its
		// children.
		System.out.println("prop count: " + output.getPropertyCount());
		System.out.println("prop value: " + output.getValue());
	}

	/**
	 * Converts a record with two flat fields and one multi-valued field into a property set
	 * without calling the server.
	 */
	@Test
	@Ignore
	public void createSiebelPropertySetFromSiebelRecordTest() {
		SiebelRecord record = new SiebelRecord();
		record.fields.add(new SiebelField("OutputIntObjectName", "Kony Account IO"));
		record.fields.add(new SiebelField("SearchSpec", "[Account.Name]='3 Com'"));

		SiebelField hierarchyField = new SiebelField("hierarchy1", "val1");
		hierarchyField.isMultiValued = true;
		List<SiebelRecord> siebelRecords = new ArrayList<SiebelRecord>();
		// Here the nested records come as a list in mValue, one SiebelRecord per entry, whereas
		// the other tests give a single nested record in the record field.
		hierarchyField.mValue = siebelRecords;
		SiebelRecord siebelRecord = new SiebelRecord();
		siebelRecord.fields.add(new SiebelField("k1", "v1"));
		siebelRecord.fields.add(new SiebelField("k2", "v2"));
		siebelRecords.add(siebelRecord);
		
		record.fields.add(hierarchyField);
		
		SiebelPropertySet propertySet = new SiebelPropertySet();
		// The static converter writes into the property set passed in, so propertySet is created
		// empty beforehand.
		SiebelConnectorUtils.createSiebelPropertySetFromSiebelRecord(record, propertySet);
		
		System.out.println(propertySet);
	}
	
	/**
	 * The only test not marked Ignore, and it uses the bean stored by login. It sends a record
	 * nested two levels deep to the Echo method of Workflow Utilities, printing both the input
	 * record and the returned set so the two trees can be compared.
	 */
	@Test
	public void executeServiceHierarchyEcho() throws SiebelException, ConnectorException {
		SiebelRecord record = new SiebelRecord();
		record.fields.add(new SiebelField("OutputIntObjectName", "Kony Account IO"));
		record.fields.add(new SiebelField("SearchSpec", "[Account.Name]='3 Com'"));
		
		// child1 : [{k1-1}, {k1-2}, {child11}, {child12}]
		SiebelField child1 = new SiebelField("child1");
		// The child is added to its parent before its own fields are filled; the list stores a
		// reference to the field object, so the changes made afterwards still appear in the tree.
		record.fields.add(child1);
		child1.isMultiValued = true;
		child1.record = new SiebelRecord();
			child1.record.fields.add(new SiebelField("k1-1", "v1-1"));
			child1.record.fields.add(new SiebelField("k1-2", "v1-2"));
			
			// child11 : [{k11-1}, {k11-2}]
			SiebelField child11 = new SiebelField("child11");
			// child11 and child12 sit inside child1's record, giving the shape root > child1 >
			// child11, child12, with child2 as a second branch of root.
			child1.record.fields.add(child11);
			child11.isMultiValued = true;
			child11.record = new SiebelRecord();
				child11.record.fields.add(new SiebelField("k11-1", "v11-1"));
				child11.record.fields.add(new SiebelField("k11-2", "v11-2"));
				
			// child12 : [{k12-1}, {k12-2}]
			SiebelField child12 = new SiebelField("child12");
			child1.record.fields.add(child12);
			child12.isMultiValued = true;
			child12.record = new SiebelRecord();
				child12.record.fields.add(new SiebelField("k12-1", "v12-1"));
				child12.record.fields.add(new SiebelField("k12-2", "v12-2"));
		
		// child2 : [{k2-1}, {k2-2}]
		SiebelField child2 = new SiebelField("child2");
		record.fields.add(child2);
		child2.isMultiValued = true;
		child2.record = new SiebelRecord();
			child2.record.fields.add(new SiebelField("k2-1", "v2-1"));
			child2.record.fields.add(new SiebelField("k2-2", "v2-2"));

		// Prints the input tree through SiebelRecord.toString before the call.
		System.out.println(record);
			
		SiebelPropertySet output = siebelConnectorUtils.executeService(dataBean,
				"Workflow Utilities", "Echo", record);
		System.out.println(output);

		System.out.println("prop count: " + output.getPropertyCount());
		System.out.println("prop value: " + output.getValue());
	}

	public void printAccountBusinessComponents(SiebelDataBean dataBean)
			throws SiebelException {

		// Each returned row is a String array, and only its first element is printed.
		List<String[]> list = siebelConnectorUtils
				.getBusinessObjectComponentsByParent(dataBean, "Account");

		for (String[] name : list) {
			System.out.println(name[0]);
		}
	}

	public void printAccountRecords(SiebelDataBean dataBean)
			throws SiebelException {

		// Passes null for the three arguments between the component name and the field names Name
		// and Address Id, and discards the returned rows.
		siebelConnectorUtils.getBusinessComponentRecords(dataBean, "Account",
				"Account", null, null, null, "Name", "Address Id");

	}

	/**
	 * Starts from SiebelRecord.stub() and adds Address Id as a multi-valued field whose nested
	 * record names Address Name, so the query asks for Address Name under each Address Id of the
	 * accounts that match the search spec.
	 */
	public void printAccountsRecordsMultiValued(SiebelDataBean dataBean)
			throws SiebelException, ConnectorException {

		SiebelRecord record = SiebelRecord.stub();
		SiebelField addressIdField = new SiebelField("Address Id", "");
		addressIdField.isMultiValued = true;
		addressIdField.record = new SiebelRecord();
		addressIdField.record
				.fields.add(new SiebelField("Address Name", null));
		record.fields.add(addressIdField);

		siebelConnectorUtils.queryBusinessComponentRecords(dataBean, "Account",
				"Account", null, "[Name] = 'IBM'", null, null, record);

		System.out.println();

	}

	/**
	 * Requests a two-level tree: First Name and Last Name on Contact, then Id, Name, Location and
	 * Type under the Account field, then street, city and state under Account's Street Address
	 * field.
	 */
	public void printContactsRecordsMultiValued(SiebelDataBean dataBean)
			throws SiebelException, ConnectorException {

		SiebelRecord record = SiebelRecord.stub();
		record.fields.add(new SiebelField("First Name", null));
		record.fields.add(new SiebelField("Last Name", null));

		SiebelField accountMvgField = new SiebelField("Account", null);
		record.fields.add(accountMvgField);
		accountMvgField.isMultiValued = true;
		accountMvgField.record = new SiebelRecord();
		accountMvgField.record.fields.add(new SiebelField("Id", null));
		accountMvgField.record.fields.add(new SiebelField("Name", null));
		accountMvgField.record.fields.add(new SiebelField("Location", null));
		accountMvgField.record.fields.add(new SiebelField("Type", null));

		SiebelField streetMvgField = new SiebelField("Street Address", null);
		// streetMvgField goes into accountMvgField.record rather than into the top-level record,
		// which is what nests it under Account.
		accountMvgField.record.fields.add(streetMvgField);
		streetMvgField.isMultiValued = true;
		streetMvgField.record = new SiebelRecord();
		streetMvgField.record.fields.add(new SiebelField("Street Address", null));
		streetMvgField.record.fields.add(new SiebelField("City", null));
		streetMvgField.record.fields.add(new SiebelField("State", null));

		siebelConnectorUtils.queryBusinessComponentRecords(dataBean, "Contact",
				"Contact", null, "[Last Name] = 'Aamos'", null, null, record);

		System.out.println();

	}

	/**
	 * Reads the account and address tree by driving the Siebel Java Data Bean directly: get the
	 * business object and its component, clear to query, activate the fields, execute the query,
	 * then walk the records.
	 */
	public void accountMvgDirectAccess(SiebelDataBean dataBean)
			throws SiebelException {

		SiebelBusObject busObj = dataBean.getBusObject("Account");
		SiebelBusComp busComp = busObj.getBusComp("Account");
		// Fields must be activated after clearToQuery and before executeQuery; a field left
		// inactive cannot be read with getFieldValue after the query.
		busComp.clearToQuery();

		busComp.setViewMode(3);

		// activate fields to retrieve
		busComp.activateField("Id");
		busComp.activateField("Name");
		busComp.activateField("Location");
		busComp.activateField("Type");

		// Street Address is activated on the parent so that its multi-value group can be opened
		// for each record below.
		busComp.activateField("Street Address");

		// execute the query
		busComp.executeQuery(false);

		// iterate over the records if any exist
		boolean isRecord = busComp.firstRecord();
		System.out.println("records: " + isRecord);

		SiebelBusComp mvgBusComp = null;
		// firstRecord and nextRecord return false when there is no current record, which ends the
		// loop. With no matches, "records: false" is printed and the body never runs.
		for (; isRecord; isRecord = busComp.nextRecord()) {
			System.out.println(busComp.getFieldValue("Id") + ", "
					+ busComp.getFieldValue("Name") + ", "
					+ busComp.getFieldValue("Location") + ", "
					+ busComp.getFieldValue("Type"));

			// Get the MVG
			mvgBusComp = busComp.getMVGBusComp("Street Address");
			mvgBusComp.activateField("Street Address");
			mvgBusComp.activateField("City");
			mvgBusComp.activateField("State");

			mvgBusComp.executeQuery(false);

			for (boolean isMvgRecord = mvgBusComp.firstRecord(); isMvgRecord; isMvgRecord = mvgBusComp
					.nextRecord()) {
				System.out.println("\t" + mvgBusComp.getFieldValue("Street Address")
						+ ", " + mvgBusComp.getFieldValue("City") + ", "
						+ mvgBusComp.getFieldValue("State"));
			}

		}
	}

	public void printAllBusinessObjects(SiebelDataBean dataBean)
			throws SiebelException {

		// The timestamps printed before and after the call differ by the call's run time in
		// milliseconds.
		System.out.println(System.currentTimeMillis());
		List<String[]> list = siebelConnectorUtils
				.getAllBusinessObjectsMeta(dataBean);
		System.out.println(System.currentTimeMillis());

		System.out.println("Total objects: " + list.size());

	}

	public void printAccountBCFields(SiebelDataBean dataBean)
			throws SiebelException {

		// Passes null as the second argument and only the component name Account as the third.
		siebelConnectorUtils.getBusinessComponentFieldsMeta(dataBean, null,
				"Account");

	}

	public void printBusinessServiceMethodArgs(SiebelDataBean dataBean)
			throws SiebelException, ConnectorException {

		siebelConnectorUtils.getBusinessServiceMethodArgsMeta(dataBean,
				"EAI Siebel Adapter", "Query");

	}

	public void printAllBusinessComponents(SiebelDataBean dataBean)
			throws SiebelException {

		System.out.println(System.currentTimeMillis());
		List<String[]> list = siebelConnectorUtils
				.getAllBusinessComponentsMeta(dataBean);
		System.out.println(System.currentTimeMillis());

		System.out.println("Total objects: " + list.size());

	}

	public void printAllBusinessObjectComponents(SiebelDataBean dataBean)
			throws SiebelException {

		// Makes the same call as printAccountBusinessComponents with null in place of Account, and
		// prints only the size of the list.
		List<String[]> list = siebelConnectorUtils
				.getBusinessObjectComponentsByParent(dataBean, null);
		System.out.println("Total objects: " + list.size());
	}

	public void printAccountRecordsFields(SiebelDataBean dataBean)
			throws SiebelException {

		List<String[]> fields = siebelConnectorUtils
				.getBusinessComponentRecords(dataBean, "Account", "Account",
						null, "Name", "Main Phone Number", "Account Status",
						"Type", "City", "State", "Country");
		// Prints each returned array on its own line, with every value followed by a tab and '>'.
		for (String[] field : fields) {
			for (String fieldValue : field) {
				System.out.print(fieldValue + "\t>");
			}
			System.out.println();
		}

	}

	public void printBusinessServices(SiebelDataBean dataBean)
			throws SiebelException {

		List<String[]> fields = siebelConnectorUtils
				.getBusinessServicesMeta(dataBean);
		for (String[] field : fields) {
			System.out.println(field[0]);
		}
	}

	public void printBusinessServiceMethods(SiebelDataBean dataBean)
			throws SiebelException {

		List<String[]> fields = siebelConnectorUtils
				.getBusinessServiceMethodsMeta(dataBean,
						"Workflow Utilities");
		for (String[] field : fields) {
			System.out.println(field[0]);
		}
	}

	/**
	 * Detaches the bean it is given to get a session id, then queries Cost Function records named
	 * Test3 through SiebelConnector for the six listed fields.
	 */
	public void queryRecordUpdate(SiebelDataBean dataBean)
			throws SiebelException, ConnectorException {
		// This local sessionId hides the field of the same name.
		String sessionId = dataBean.detach();
		SiebelRecord record = new SiebelRecord();
		record.fields.add(new SiebelField("Id", ""));
		record.fields.add(new SiebelField("Description", ""));
		record.fields.add(new SiebelField("Function Area", ""));
		record.fields.add(new SiebelField("Minimize Flag", ""));
		record.fields.add(new SiebelField("Name", ""));
		record.fields.add(new SiebelField("Type", ""));

		Result result = new SiebelConnector().queryRecords(sessionId,
				new Result(), "Abs Admin Cost Function", "Cost Function",
				null, "[Name]='Test3'", null, null, record);

		// The first record of the first dataset is read directly, so an empty result throws
		// IndexOutOfBoundsException instead of printing nothing.
		System.out.println("QUERY RESULT>>> "
				+ ((Dataset) result.getDataSets().get(0)).getRecords().get(0));

	}

	/**
	 * Creates one Cost Function record from a Dataset with id INPUT holding a single Record. Each
	 * Param gives a field name, a value and the type string. The Id param uses the longer
	 * constructor, with null, null and "calculated" as its extra arguments. createRecord fills
	 * result, which is then printed.
	 */
	@Test
	@Ignore
	public void createRecord() throws ConnectorException, SiebelException {
		System.out.println("Creating new record");
		// detach is called on the bean stored by login, so this test depends on that login having
		// succeeded.
		sessionId = dataBean.detach();
		Result result = new Result();

		Dataset dataset = new Dataset();
		dataset.setId("INPUT");

		Record record = new Record();
		dataset.getRecords().add(record);
		record.getParams().add(new Param("Id", "", "string", null, null, "calculated"));
		record.getParams().add(new Param("Name", "Test new 40", "string"));
		record.getParams().add(new Param("Description", "Test new 3 Desc 1",
				"string"));
		record.getParams()
				.add(new Param("Function Area", "Field Service", "string"));
		record.getParams().add(new Param("Minimize Flag", "Y", "string"));
		record.getParams().add(new Param("Type", "Normal", "string"));

		new SiebelConnector()
				.createRecord(sessionId, result, "Abs Admin Cost Function",
						"Cost Function", dataset);

		System.out.println(result);
	}

	/**
	 * Updates the records matching the search spec with the params of the single input record,
	 * then prints that input record and the first record written into Result.
	 */
	@Test
	@Ignore
	public void updateRecord() throws SiebelException, ConnectorException {
		System.out.println("Updating...");
		sessionId = dataBean.detach();

		Dataset dataset = new Dataset();
		dataset.setId("INPUT");

		Record record = new Record();
		dataset.getRecords().add(record);

		record.getParams().add(new Param("Name", "Test new 2_1", "string"));
		record.getParams().add(new Param("Description", "Test new 2_1 Desc 2",
				"string"));
		record.getParams()
				.add(new Param("Function Area", "Field Service", "string"));
		record.getParams().add(new Param("Minimize Flag", "Y", "string"));
		record.getParams().add(new Param("Type", "Normal", "string"));

		Result result = new Result();
		new SiebelConnector().updateRecord(sessionId, result,
				"Abs Admin Cost Function", "Cost Function",
				"[Name]='Test new 2_1'", dataset);

		System.out.println("UPDATE DATA: " + dataset.getRecord(0));
		System.out.println("UPDATE RESULT>>> " + result.getRecords().get(0));
	}

	/**
	 * Deletes by search spec alone; no dataset is sent.
	 */
	@Test
	@Ignore
	public void deleteRecord() throws SiebelException, ConnectorException {
		System.out.println("Deleting...");
		sessionId = dataBean.detach();
		Result result = new Result();
		new SiebelConnector().deleteRecord(sessionId, result,
				"Abs Admin Cost Function", "Cost Function",
				"[Name]='Test new 3_1'");

		// Reads the first record of Result directly, so an empty list throws
		// IndexOutOfBoundsException.
		System.out.println("UPDATE RESULT>>> " + result.getRecords().get(0));
	}

}
