/*
 * Parses a small application XML with two objects in one group that relate to each other, builds
 * app metadata from it, and checks that the child metadata reached through a relation is the very
 * instance held at top level.
 */
package com.solvavo.middleware.registry.impl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.vo.Application;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** App metadata built from a service definition: its objects and their relations. */
public class ApplicationHelperTest {

    /**
     * One object element with id and ref fields and a single relation to the target id, joining
     * source id to target ref; the relation name is name + "To" + target, e.g. AccountToc1.
     */
    private static String object(String id, String name, String target, String type) {
        return "<object id=\"" + id + "\" name=\"" + name + "\"><object-params/><key><key-field name=\"id\"/></key>"
                + "<unique-keys/><fields><field name=\"id\" datatype=\"string\"/><field name=\"ref\" datatype=\"string\"/>"
                + "</fields><relations><relation name=\"" + name + "To" + target + "\" targetObject=\"" + target
                + "\" type=\"" + type + "\" cascade=\"false\"><relation-fields>"
                + "<relation-field sourceField=\"id\" targetField=\"ref\"/></relation-fields></relation></relations>"
                + "<indexes/></object>";
    }

    /** Two objects that name each other by id, ids other than their names, are each built once. */
    @Test
    public void objectsRelatedBothWaysAreBuiltOnce() throws Exception {
        // Account (id a1) points to c1 and Contact (id c1) points back to a1, so building either
        // object reaches the other through a cycle.
        String xml = "<application id=\"relapp\" name=\"relapp\"><object-groups><object-group name=\"g1\">"
                + object("a1", "Account", "c1", "OneToMany") + object("c1", "Contact", "a1", "ManyToOne")
                + "</object-group></object-groups></application>";
        Application application = ApplicationHelper
                .buildApplication(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        ApplicationMetadata metadata = ApplicationHelper.buildAppMetadata(application, new KonyAppCache(),
                new AppVersion("relapp", "1.0"), null);

        assertNotNull(metadata);
        // Child metadata is keyed by the target object's id (c1), not by its name; assertSame
        // requires one shared instance, not a second build.
        assertSame(metadata.getObjectMetadata("Contact"),
                metadata.getObjectMetadata("Account").getChildObjectMetadata().get("c1"));
    }
}
