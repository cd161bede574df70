-- App "backends" for trying the SAP, Siebel and JMS services (README, "SAP, Siebel and JMS services").
-- Load it before the start (the apps are read at start), or after it followed by a publish (README):
--   MYSQL_PWD=mwadmin mariadb -h 127.0.0.1 -u mwadmin mwadmin < src/main/scripts/backend-apps.sql
-- * jmsEcho: request-reply on the queues of appregistry/jms_demo.properties (src/main/scripts/JmsResponder.java
--   answers): curl -d channel=rc -d message=hello http://localhost:8080/services/backends/jmsEcho
--   jmsNoQueue: its mqconfig "orders" is not in jms_demo.properties, so it answers the connector's error.
-- * Z_WORD_STATS, Z_NO_SUCH_FUNCTION: SAP function modules (the service id) on appregistry/sap_demo.properties;
--   the first is registered by the custom code of src/main/scripts/SapDemoFunctions.java, the second by none.
-- * object Order: its field status starts the workflow orderApproval (src/main/scripts/WorkflowDemoDefinition.java)
--   on a create (stub service createOrder); service orderWorkflow runs that workflow (workflowConnector).
-- * siebelLogin, siebelCreateAccount, siebelAccounts: login (session id), create and query of the business
--   component Account on the Siebel data bean stand-in.
DELETE FROM app_info WHERE application_id = 'backends';
INSERT INTO app_info (application_id, app_version, app_status, col1, app_content) VALUES ('backends', '1.0', 'deployed', 'xml',
'<?xml version="1.0" encoding="UTF-8"?>
<application id="backends" name="backends">
  <object-groups>
    <object-group name="g1">
      <object id="Order" name="Order">
        <object-params/>
        <key><key-field name="id"/></key>
        <unique-keys/>
        <fields>
          <field name="id" datatype="string"/>
          <field name="status" datatype="string">
            <field-param name="isWorkflowField" value="true"/>
            <field-param name="workflowId" value="orderApproval"/>
          </field>
        </fields>
        <relations/>
        <indexes/>
      </object>
    </object-group>
  </object-groups>
  <object-mappings>
    <object-mapping objectid="Order">
      <operation-mappings>
        <operation-mapping operation="create" serviceid="createOrder" objectid="Order"/>
      </operation-mappings>
    </object-mapping>
  </object-mappings>
  <services>
    <service id="createOrder" type="stubConnector" endpoint="default">
      <service-config>
        <config-param name="stub.input.template" value="{&quot;Order&quot;: [{&quot;id&quot;: &quot;1&quot;}]}"/>
      </service-config>
      <service-input passthrough="false"/>
      <service-output passthrough="true"/>
    </service>
    <service id="jmsEcho" type="jmsConnector" endpoint="default">
      <service-config>
        <config-param name="opcode" value="send_receive"/>
        <config-param name="propertiesfile" value="jms_demo.properties"/>
        <config-param name="mqconfig" value="request"/>
        <config-param name="mqconfig_receive" value="reply"/>
      </service-config>
      <service-input passthrough="false">
        <param name="message" src="request" datatype="string"/>
      </service-input>
      <service-output passthrough="false"/>
    </service>
    <service id="jmsNoQueue" type="jmsConnector" endpoint="default">
      <service-config>
        <config-param name="opcode" value="send_receive"/>
        <config-param name="propertiesfile" value="jms_demo.properties"/>
        <config-param name="mqconfig" value="orders"/>
        <config-param name="mqconfig_receive" value="reply"/>
      </service-config>
      <service-input passthrough="false">
        <param name="message" src="request" datatype="string"/>
      </service-input>
      <service-output passthrough="false"/>
    </service>
    <service id="Z_WORD_STATS" type="sapConnector" endpoint="default">
      <service-config>
        <config-param name="sapserverfile" value="sap_demo.properties"/>
      </service-config>
      <service-input passthrough="false">
        <param name="TEXT" src="request" datatype="string"/>
      </service-input>
      <service-output passthrough="false"/>
    </service>
    <service id="Z_NO_SUCH_FUNCTION" type="sapConnector" endpoint="default">
      <service-config>
        <config-param name="sapserverfile" value="sap_demo.properties"/>
      </service-config>
      <service-input passthrough="false"/>
      <service-output passthrough="false"/>
    </service>
    <service id="siebelLogin" type="siebelConnector" endpoint="default">
      <service-config>
        <config-param name="opcode" value="login"/>
      </service-config>
      <service-input passthrough="false">
        <param name="url" src="request" datatype="string"/>
        <param name="username" src="request" datatype="string"/>
        <param name="password" src="request" datatype="string"/>
      </service-input>
      <service-output passthrough="false"/>
    </service>
    <service id="siebelCreateAccount" type="siebelConnector" endpoint="default">
      <service-config>
        <config-param name="opcode" value="create"/>
        <config-param name="bo" value="Account"/>
        <config-param name="bc" value="Account"/>
      </service-config>
      <service-input passthrough="false">
        <param name="sessionid" src="request" datatype="string"/>
        <dataset id="INPUT" src="request"/>
      </service-input>
      <service-output passthrough="false"/>
    </service>
    <service id="siebelAccounts" type="siebelConnector" endpoint="default">
      <service-config>
        <config-param name="opcode" value="query"/>
        <config-param name="bo" value="Account"/>
        <config-param name="bc" value="Account"/>
      </service-config>
      <service-input passthrough="false">
        <param name="sessionid" src="request" datatype="string"/>
        <param name="searchexpr" src="request" datatype="string"/>
        <param name="sortexpr" src="request" datatype="string"/>
        <record id="fields">
          <param name="Name" datatype="string"/>
          <param name="Location" datatype="string"/>
        </record>
      </service-input>
      <service-output passthrough="false"/>
    </service>
    <service id="orderWorkflow" type="workflowConnector" endpoint="default">
      <service-config>
        <config-param name="workflowName" value="orderApproval"/>
      </service-config>
      <service-input passthrough="false">
        <param name="orderId" src="request" datatype="string"/>
      </service-input>
      <service-output passthrough="false"/>
    </service>
  </services>
</application>');
