/*
 * Strips the JDBC user, password, url and driver properties from a persistence document; params is
 * not read.
 */
package org.hibernate.plugins.edit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.hibernate.plugins.util.Util;

public class RemoveDBSettingsEditor
        implements Editor {

    private static final List<String> ATTR_NAMES =
            new ArrayList<String>() {{
                add("javax.persistence.jdbc.user");
                add("javax.persistence.jdbc.password");
                add("javax.persistence.jdbc.url");
                add("javax.persistence.jdbc.driver");
            }};

    @Override
    public void edit(Document doc, Map<String, Object> params) {
        for (String attrName : ATTR_NAMES) {
            // For each name only the first matching property anywhere in the document is removed,
            // with p bound to the root element's namespace. Names that are absent are skipped.
            Element property = (Element) Util.selectSingleNode(
                    "//p:property[@name='" + attrName + "']", doc);

            if (property != null) {
                property.getParent().remove(property);
            }
        }
    }
}
