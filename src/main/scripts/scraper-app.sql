-- App "scraper" for trying the scraper connector and a frontend URL. Load it before starting Tomcat (the apps
-- are read at start), or after it followed by a publish (README):
--   MYSQL_PWD=mwadmin mariadb -h 127.0.0.1 -u mwadmin mwadmin < src/main/scripts/scraper-app.sql
-- * item (scraperConnector): its DSL is the asset scraper_1_0_item.dsl (type DSL): above "-----" the page to
--   fetch (url`<url>`get; repurlparam`ITEMID puts the request's ITEMID into it), below it the fields read
--   from the page by xpath (the page is parsed as XHTML: any prefix but fn names its namespace).
--   The page comes from http://localhost:8000/item<ITEMID>.html (python3 -m http.server 8000 serves files).
--   curl -X POST -d 'channel=rc&ITEMID=1' http://localhost:8080/services/scraper/item
-- * the same service on its frontend URL (config-params frontend_url, frontend_supported_method; GET allowed
--   by kony_http_supported_methods): curl http://localhost:8080/services/items/1
DELETE FROM app_asset_info WHERE asset_id IN (SELECT asset_id FROM asset_info WHERE asset_name = 'scraper_1_0_item.dsl');
DELETE FROM asset_info WHERE asset_name = 'scraper_1_0_item.dsl';
DELETE FROM app_info WHERE application_id = 'scraper';
INSERT INTO app_info (application_id, app_version, app_status, col1, app_content) VALUES ('scraper', '1.0', 'deployed', 'xml',
'<?xml version="1.0" encoding="UTF-8"?>
<application id="scraper" name="scraper">
  <services>
    <service id="item" type="scraperConnector" endpoint="default">
      <service-config>
        <config-param name="frontend_url" value="/items/{ITEMID}"/>
        <config-param name="frontend_supported_method" value="GET"/>
        <config-param name="kony_http_supported_methods" value="GET,POST"/>
      </service-config>
      <service-input passthrough="false">
        <param name="ITEMID" src="request" datatype="string"/>
      </service-input>
      <service-output passthrough="false"/>
    </service>
  </services>
</application>');
INSERT INTO asset_info (asset_name, asset_type, col1, asset_content) VALUES ('scraper_1_0_item.dsl', 'DSL', 'xml',
'url`http://localhost:8000/itemITEMID.html`get
repurlparam`ITEMID
-----
field`name`//h:h1[@id=''name'']`
field`price`//h:span[@id=''price'']`
');
INSERT INTO app_asset_info (app_id, asset_id) SELECT a.app_id, s.asset_id FROM app_info a, asset_info s
  WHERE a.application_id = 'scraper' AND s.asset_name = 'scraper_1_0_item.dsl';
