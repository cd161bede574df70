-- A minimal app for trying the start: app "demo" (version 1.0) with one service "hello" on the stub
-- connector, which answers {"message": "hello"} without any backend. Load it into the admin database
-- before starting Tomcat (the apps are read at start):
--   MYSQL_PWD=mwadmin mariadb -h 127.0.0.1 -u mwadmin mwadmin < src/main/scripts/demo-app.sql
-- then: curl -X POST -d channel=rc http://localhost:8080/services/demo/hello
DELETE FROM app_info WHERE application_id = 'demo';
INSERT INTO app_info (application_id, app_version, app_status, col1, app_content) VALUES ('demo', '1.0', 'deployed', 'xml',
'<?xml version="1.0" encoding="UTF-8"?>
<application id="demo" name="demo">
  <services>
    <service id="hello" type="stubConnector" endpoint="default">
      <service-config>
        <config-param name="stub.input.template" value="{&quot;message&quot;: &quot;hello&quot;}"/>
      </service-config>
      <service-input passthrough="false"/>
      <service-output passthrough="false">
        <param name="message" src="$.message" datatype="string"/>
      </service-output>
    </service>
  </services>
</application>');
