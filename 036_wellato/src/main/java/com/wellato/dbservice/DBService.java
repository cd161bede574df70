/*
 * Answers a middleware service call with audit-log rows for one commencing date, filtered by
 * employee. invoke reads its filter values from the second map in the input array, picks a
 * database URL and encrypted login by schema name, checks each required value, then decrypts the
 * login, runs one of two parameterized queries and wraps the rows in a Dataset with id
 * AuditLogData. The connection settings and filter values live in instance fields that each call
 * overwrites, so overlapping calls on one instance would share them. A validation or query failure
 * yields a Result holding a single errorMessage record instead of data.
 */
package com.wellato.dbservice;

import com.wellato.util.AESencrp;
import com.solvavo.middleware.common.JavaService2;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;

public class DBService implements JavaService2 {

   

	// JDBC driver name and database URL
	static final String JDBC_DRIVER = "com.mysql.jdbc.Driver";
	/**
	 * Set by getUserCredentials; USER and PASS hold encrypted text until invoke decrypts them in
	 * place just before connecting.
	 */
	private String DB_URL = "";
	private String USER = ""; 
	private String PASS = "";
	
	// Strong Encryption/Decryption constants
	public static final String STRONG_KEY_STRING = "CHANGE_ME_KEY_16";

	public static final String STRONG_INITIAL_VALUE_STRING = "CHANGE_ME_IV__16";
	
	

public static final String OPSTATUS_ALL_GOOD = "0";

public static final String OPSTATUS_FAILURE = "-1";

public static final String OPSTATUS_FAILURE_MESSAGE = "Failure.";
	/**
	 * Built once at class load from the IV string's bytes and passed with keyValueStrong to every
	 * decryptStrong call.
	 */
	private static IvParameterSpec ivSpec;	
	static {
		ivSpec=new IvParameterSpec(STRONG_INITIAL_VALUE_STRING.getBytes());
		
	}
	private static final byte[] keyValueStrong = STRONG_KEY_STRING.toString().getBytes(); 
	private String methodId;
	
	private String schemaName;
	
	
	private String auditFilterDate;
	private int technicianType;
	private String employeeNo; 
	
	public static final Logger LOG = Logger.getLogger(DBService.class);
	
	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		
		this.methodId = methodId;
		
		Map inputParams = (Map) inputArray[0];
		// Must be a Map whose schemaName, auditFilterDate, employeeNo and technicianType values
		// are Strings, because each is cast to String before it is checked.
		Map condition = (Map) inputArray[1];
		// Cleared first so a schema name that matches no branch in getUserCredentials leaves the
		// URL empty.
		DB_URL = "";
		
		
		schemaName=(String) condition.get("schemaName");
		auditFilterDate=(String) condition.get("auditFilterDate");
		this.employeeNo=(String) condition.get("employeeNo");
		
		
		// Runs before the schema check; a null name matches no branch and changes nothing.
		getUserCredentials(schemaName);
		// Checks run in a fixed order (schema, date, employee, technician type), and the first
		// missing one is reported, e.g. "Please enter valid Schema Name value ".
		if(schemaName==null || schemaName.isEmpty()) {
			
			return returnErrorMessge("Schema Name");
			
		}
		if(auditFilterDate==null || auditFilterDate.isEmpty()) {
			
			return returnErrorMessge("Filter Date");
		}
		
		if(employeeNo==null || employeeNo.isEmpty()) {
		
			return returnErrorMessge("Employee Number");
		}
		
		try {
			// parseInt throws on null or non-numeric text, which the catch turns into an error
			// result; "2" selects the supervisor query and any other integer, such as "1", selects
			// the worker query.
			technicianType=Integer.parseInt((String) condition.get("technicianType"));// 2 - Supervisor, otherwise Worker
			
		}catch (Exception e) {
			
			return returnErrorMessge("Technician Type Supervisor/Worker");
		}
		
		
		Connection conn = null;
		CallableStatement stmt = null;
		ResultSet rs=null;
		
		Result result = new Result();
		
		   try{
		      //STEP 2: Register JDBC driver
		      Class.forName(JDBC_DRIVER);
	    	  // Decrypted in place with the static key and IV; the plain values are used only for
	    	  // this connection.
	    	  USER = AESencrp.decryptStrong(USER, ivSpec, keyValueStrong);
			  PASS = AESencrp.decryptStrong(PASS, ivSpec, keyValueStrong);
		      //STEP 3: Open a connection
		      System.out.println("Connecting to database...");
		      conn = DriverManager.getConnection(DB_URL, USER, PASS);
		      
		      //STEP 4: Execute a query
		      System.out.println("Creating statement...");
		      String sqlQuery ="";
		      if(technicianType==2){
		    	  
		    	  // Supervisor view: rows on the given date changed by anyone whose
		    	  // supervisorEmpNo equals employeeNo, or by that employee directly; it has three
		    	  // placeholders.
		    	  sqlQuery = new StringBuilder(" select auditID, lastName, firstname, device, whoseTSChanged,entityType, entityID, changes, insertedDate, dateCommencing, changedBy ").append(" from tblauditlog ta join tblpersons tp where tp.employeeNo = ta.changedBy and ta.dateCommencing = ").append("?").append(" and ").append(" (ta.changedBy in (select  employeeNO from tblpersons where supervisorEmpNo = ").append("?").append(" ) or  ta.changedBy = ").append("?").append(" ) order by insertedDate desc ").toString();
	    	  
		      }else{
		    	  // Worker view: rows on the given date whose whoseTSChanged equals employeeNo; it
		    	  // has only two placeholders.
		    	  sqlQuery = new StringBuilder(" select auditID, lastName, firstname, device, whoseTSChanged,ta.entityType, entityID, changes, insertedDate, dateCommencing, changedBy ").append(" from tblauditlog ta join tblpersons tp where tp.employeeNo = ta.changedBy and ta.dateCommencing = ").append("?").append(" and ta.whoseTSChanged = ").append("?").append(" order by insertedDate desc ").toString();
		    	  
		      }
		      
		       // bind filter values as query parameters
		       PreparedStatement stmt2 = conn.prepareStatement(sqlQuery);
		       // Placeholder 1 is always the date and placeholder 2 the employee; the third exists
		       // only in the supervisor query, so it is bound only there.
		       stmt2.setString(1, auditFilterDate);
		       stmt2.setString(2, employeeNo);
		       if(technicianType==2){
		    	   stmt2.setString(3, employeeNo);
		       }
		
			   rs = stmt2.executeQuery();
		      
		      //STEP 5: Extract data from result set
		      try {
		      ArrayList<Record> resultTestRecord = new ArrayList<Record>();
		      int rowcount=0;
		      // The count comes from the row number of the last row, then beforeFirst rewinds so
		      // the loop reads from the start; an empty result makes last() return false and the
		      // count stays 0.
		      if (rs.last()) {
		        rowcount = rs.getRow();
		        // Move to beginning
		        rs.beforeFirst();
		        }
		      System.out.println("rowcount value is =======>"+rowcount);
		      {
		           
		           // The first record carries the row count rather than an audit row, e.g. 3
		           // matching rows produce 4 records, the first with resultsetcount "3".
		           Param pp1 = new Param();
		           pp1.setName("resultsetcount");
		           Record rr1 = new Record();
		           pp1.setValue(rowcount+"");
		           rr1.setParam(pp1);
		           resultTestRecord.add(rr1);
		      }
		      
		      while(rs.next()){
		         
		         Param p1 = new Param();
		         p1.setName("auditID");
		         // getLong yields 0 for a SQL NULL auditID; the other columns use getString, which
		         // yields null for NULL.
		         p1.setValue(rs.getLong("auditID")+"");
		         
		         Param p2 = new Param();
		         p2.setName("lastName");
		         p2.setValue(rs.getString("lastName"));
		         
		         Param p3 = new Param();
		         p3.setName("firstname");
		         p3.setValue(rs.getString("firstname"));
		         
		         Param p4 = new Param();
		         p4.setName("device");
		         p4.setValue(rs.getString("device"));
		         
		         Param p5 = new Param();
		         p5.setName("whoseTSChanged");
		         p5.setValue(rs.getString("whoseTSChanged"));
		         
		         Param p6 = new Param();
		         p6.setName("entityType");
		         p6.setValue(rs.getString("entityType"));

		         Param p7 = new Param();
		         p7.setName("entityID");
		         p7.setValue(rs.getString("entityID"));

		         Param p8 = new Param();
		         p8.setName("changes");
		         p8.setValue(rs.getString("changes"));
		         
		         Param p9 = new Param();
		         p9.setName("insertedDate");
		         p9.setValue(rs.getString("insertedDate"));
		         
		         Param p10 = new Param();
		         p10.setName("dateCommencing");
		         p10.setValue(rs.getString("dateCommencing"));
		         
		         Param p11 = new Param();
		         p11.setName("changedBy");
		         p11.setValue(rs.getString("changedBy"));
		         
		         
		         
		         
		         // Each audit row becomes one Record holding all eleven named values in
		         // select-list order.
		         Record r1 = new Record();
		         r1.setParam(p1);
		         r1.setParam(p2);
		         r1.setParam(p3);
		         r1.setParam(p4);
		         r1.setParam(p5);
		         r1.setParam(p6);
		         r1.setParam(p7);
		         r1.setParam(p8);
		         r1.setParam(p9);
		         r1.setParam(p10);
		         r1.setParam(p11);
		         
		         
		         resultTestRecord.add(r1);
		         
		      }
		      
		      {
		         Dataset ds = new Dataset();
		           ds.setId("AuditLogData");
		           ds.setRecords(resultTestRecord);
		           
		           result.setDataSet(ds);
		           
		      }
		      
		      } finally {
		    	
		    	  
		    	  // Closes the result set even if building records throws; the outer catches still
		    	  // handle that exception.
		    	  rs.close();
		    	  
		        }
		      conn.close();   
		      
		      
		      
		   }catch(SQLException se){
		  
		      //Handle errors for JDBC
		      se.printStackTrace();
		      LOG.error("Audit log query failed", se);
		      // Both catches replace any partly built result with the generic "Failure." message,
		      // still under the AuditLogData id, so callers tell success from failure by the
		      // errorMessage name.
		      result = errorResult(OPSTATUS_FAILURE_MESSAGE);
		   }catch(Exception e){
		      //Handle other errors
		      e.printStackTrace();
		      LOG.error("Audit log query failed", e);
		      result = errorResult(OPSTATUS_FAILURE_MESSAGE);
		   }finally{
		      //finally block used to close resources
		      try{
		         if(stmt!=null)
		            stmt.close();
		      }catch(SQLException se2){
		      }// nothing we can do
		      try{
		         // Connection.close on an already closed JDBC connection has no effect, so closing
		         // again after the success path is harmless.
		         if(conn!=null)
		            conn.close();
		      }catch(SQLException se){
		         se.printStackTrace();
		      }//end finally try
		   }//end try
		   System.out.println("Goodbye!");
		
		
		
		
		
		
		
		
		// Holds either the audit dataset or an error result; only failures before the database try
		// block, such as a bad cast of the input, escape as exceptions.
		return result;
	}
	
	/**
	 * Wraps the field label into "Please enter valid <label> value ", keeping the trailing space.
	 */
	public Result returnErrorMessge(String message) {
		return errorResult(new StringBuilder("Please enter valid ").append(message).append(" value ").toString());
	}

	/**
	 * Builds the same Dataset shape as a success response, with one record whose only value is
	 * errorMessage.
	 */
	private Result errorResult(String message) {
		Param p1 = new Param();
        p1.setName("errorMessage");
        p1.setValue(message);
        
        Record r1 = new Record();
        r1.setParam(p1);
        
        ArrayList<Record> resultTestRecord = new ArrayList<Record>();

        resultTestRecord.add(r1);

        Dataset ds = new Dataset();
        ds.setId("AuditLogData");
        ds.setRecords(resultTestRecord);

        Result result = new Result();
        result.setDataSet(ds);
		return result;
	}


	
	
	/**
	 * Maps a schema name to a JDBC URL ending in that name plus an encrypted user and password;
	 * DEVETS and etimesheet share one host and login, and any other name leaves all three fields
	 * unchanged.
	 */
	public  void getUserCredentials(String schemaName)
	{
		
		if("DEVETS".equals(schemaName) || "etimesheet".equals(schemaName)) {
		
			DB_URL = new StringBuilder("jdbc:mysql://db-alpha.example/").append(schemaName).toString();
			USER = "IWQLFttCdiKsniZm4eOz3w==";
			PASS = "V7Bytzx0W1Ig8GOUx4qVUQGdte78lzjtJJFQ8VxK8Gw=";
			
		}else if("UATETS".equals(schemaName)) {
			
			DB_URL = new StringBuilder("jdbc:mysql://db-alpha.example/").append(schemaName).toString();
			USER = "ARBTjeslNsl7h6kUqtimVg==";
			PASS = "1O3X30HYIPUtxGEakLxJ9zXgI2HA83vlKyhOEjagGfE=";
		}else if("PRODETS".equals(schemaName)) {
			
			DB_URL = new StringBuilder("jdbc:mysql://db-beta.example/").append(schemaName).toString();
			USER = "4w4HCxm247Lk3IMP8pEYSw==";
			PASS = "St03rXb96q7ZmNNrSgHEAnY3cF0IsOPvXYZkowSpbBY=";
		}
	}
	
	/**
	 * Runs invoke with a null request and response, which invoke never reads, and prints the
	 * returned Result.
	 */
	public static void main(String[] args) {
		
		DBService dbs = new DBService();
		String[] aao = new String[3];
		aao[0]=new String("etimesheet");
		aao[1]=new String("supervisor");
		
		try {
			System.out.println(dbs.invoke("callSp",aao, null, null));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
