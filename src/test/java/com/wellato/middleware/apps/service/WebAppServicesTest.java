/*
 * Runs WebAppService and WebAppContentService against the admin database through a small Spring
 * context, and then reads the same rows through WebAppInfoDAO created outside Spring. setUp
 * inserts one webapp row under a random name and one content row tied to it. cleanUp deletes the
 * content row before the webapp row, so runs do not collide and leave no rows behind.
 */
package com.wellato.middleware.apps.service;

import static org.junit.Assert.assertEquals;

import com.solvavo.middleware.testsupport.AdminDb;
import com.wellato.middleware.apps.jdbc.dao.WebAppContentDAO;
import com.wellato.middleware.apps.jdbc.dao.WebAppDAO;
import com.wellato.middleware.apps.jdbc.dao.WebAppInfoDAO;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/** Hosted web apps: the app's properties and a content part read from webapp and webapp_content. */
public class WebAppServicesTest {

    /**
     * Eight characters of a random UUID keep the app name apart from other runs on the same
     * database.
     */
    private final String name = "testapp" + UUID.randomUUID().toString().substring(0, 8);
    private AnnotationConfigApplicationContext context;

    @Before
    public void setUp() throws Exception {
        DataSource dataSource = AdminDb.setUp();
        context = new AnnotationConfigApplicationContext();
        // The template is registered as a singleton before refresh, so it already exists when the
        // registered DAO and service classes are wired.
        context.getBeanFactory().registerSingleton("appsJdbcTemplate", new JdbcTemplate(dataSource));
        context.register(WebAppDAO.class, WebAppContentDAO.class, WebAppService.class, WebAppContentService.class);
        context.refresh();
        AdminDb.update("insert into webapp (webapp_name, webapp_properties) values (?, ?)", name,
                "{\"theme\":\"blue\"}");
        // The insert-select takes the webapp_id generated for the row just inserted, so it has to
        // run after that insert.
        AdminDb.update("insert into webapp_content (webapp_id, webapp_resource_path, webapp_content_part)"
                + " select webapp_id, ?, ? from webapp where webapp_name = ?", "index.html",
                "<html>hi</html>".getBytes(StandardCharsets.UTF_8), name);
    }

    @After
    public void cleanUp() throws Exception {
        // A multi-table delete that joins on the app name. Content goes first, because once the
        // webapp row is gone the join would match nothing and the content row would stay.
        AdminDb.update("delete webapp_content from webapp_content join webapp"
                + " on webapp.webapp_id = webapp_content.webapp_id where webapp.webapp_name = ?", name);
        AdminDb.update("delete from webapp where webapp_name = ?", name);
        context.close();
    }

    @Test
    public void readsPropertiesAndContentByAppName() throws Exception {
        assertEquals("{\"theme\":\"blue\"}",
                context.getBean(WebAppService.class).getWebAppMetaFile(name).getWebappProperties());
        Blob part = context.getBean(WebAppContentService.class).getWebAppContent("index.html", name)
                .getWebAppContentPart();
        // Blob positions start at 1, so getBytes(1, length) reads the whole part.
        assertEquals("<html>hi</html>", new String(part.getBytes(1, (int) part.length()), StandardCharsets.UTF_8));
    }

    /** The same rows through the DAO the app controller uses, on the tenant's schema. */
    @Test
    public void readsThroughTheInfoDaoOnASchema() throws Exception {
        WebAppInfoDAO dao = new WebAppInfoDAO();
        // The DAO is given the schema name as an argument on each call instead of being wired to a
        // template.
        assertEquals("{\"theme\":\"blue\"}", dao.getWebAppProperties(name, "mwadmin"));
        assertEquals("<html>hi</html>",
                IOUtils.toString(dao.getWebAppResourceBlob("index.html", name, "mwadmin"), StandardCharsets.UTF_8));
    }
}
