-- App "connectors" for trying the back-end connectors. Load it before starting Tomcat (the apps are read at start):
--   MYSQL_PWD=mwadmin mariadb -h 127.0.0.1 -u mwadmin mwadmin < src/main/scripts/connector-apps.sql
-- The HTTP services call a back end on http://localhost:8000 (any server there; python3 -m http.server 8000
-- serves the GET ones from files):
-- * greet (JSON, GET /<name>.json) and greetxml (plain XML, GET /<name>.xml): output "greeting" mapped by
--   jsonpath $.greeting or xpath //greeting.
-- * greetsoap (SOAP): POSTs an envelope with <name> to /soap; output "greeting" by xpath //greeting.
-- * proxy (API proxy): the body of GET /alice.json, passed through as it is.
-- * rule (rules): the rule answers "rule hi <name>"; both (composite): rule, then greet, in one answer.
-- * menu (Java): com.wellato.eia.Hamburger answers the menu of its classpath file HamburgerMenu.json.
--   curl -X POST -d 'channel=rc&name=alice' http://localhost:8080/services/connectors/greet
DELETE FROM app_info WHERE application_id = 'connectors';
INSERT INTO app_info (application_id, app_version, app_status, col1, app_content) VALUES ('connectors', '1.0', 'deployed', 'xml',
'<?xml version="1.0" encoding="UTF-8"?>
<application id="connectors" name="connectors">
  <services>
    <service id="greet" type="jsonConnector">
      <service-config><config-param name="endpointUrl" value="http://localhost:8000/$name.json"/></service-config>
      <service-input passthrough="false"><param name="name" src="request" datatype="string"/></service-input>
      <service-output passthrough="false"><param name="greeting" src="$.greeting" datatype="string"/></service-output>
    </service>
    <service id="greetxml" type="plainxmlserviceConnector">
      <service-config><config-param name="endpointUrl" value="http://localhost:8000/$name.xml"/></service-config>
      <service-input passthrough="false"><param name="name" src="request" datatype="string"/></service-input>
      <service-output passthrough="false"><param name="greeting" src="//greeting" datatype="string"/></service-output>
    </service>
    <service id="greetsoap" type="soapserviceConnector">
      <service-config><config-param name="endpointUrl" value="http://localhost:8000/soap"/></service-config>
      <service-input passthrough="false">
        <param name="name" src="request" datatype="string"/>
        <template-param name="envelope" value="&lt;soap:Envelope xmlns:soap=&quot;http://schemas.xmlsoap.org/soap/envelope/&quot;&gt;&lt;soap:Body&gt;&lt;Greet&gt;&lt;name&gt;$name&lt;/name&gt;&lt;/Greet&gt;&lt;/soap:Body&gt;&lt;/soap:Envelope&gt;"/>
      </service-input>
      <service-output passthrough="false"><param name="greeting" src="//greeting" datatype="string"/></service-output>
    </service>
    <service id="proxy" type="APIProxyConnector">
      <service-config><config-param name="endpointUrl" value="http://localhost:8000/alice.json"/></service-config>
      <service-input passthrough="true"/>
      <service-output passthrough="true"/>
    </service>
    <service id="rule" type="rulesConnector">
      <service-config>
        <config-param name="rules.input.template" value="name: greet&#10;condition: &quot;name != empty&quot;&#10;actions:&#10;  - &quot;results.addParam(&apos;greeting&apos;, &apos;rule hi &apos; + name)&quot;&#10;"/>
      </service-config>
      <service-input passthrough="false"><param name="name" src="request" datatype="string"/></service-input>
      <service-output passthrough="false"/>
    </service>
    <service id="both" type="CompositeConnector">
      <service-config><config-param name="service" value="rule"/><config-param name="service" value="greet"/></service-config>
      <service-input passthrough="false"/>
      <service-output passthrough="false"/>
    </service>
    <service id="menu" type="javaConnector">
      <service-config><config-param name="className" value="com.wellato.eia.Hamburger"/></service-config>
      <service-input passthrough="false"/>
      <service-output passthrough="false"/>
    </service>
  </services>
</application>');
