/*
 * Deletes the first hibernate.dialect property element found anywhere in the document, whichever
 * persistence unit holds it. A document without one is left unchanged, and params is not read.
 */
package org.hibernate.plugins.edit;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.hibernate.plugins.util.Util;

public class RemoveDialectEditor
        implements Editor {

    public static final String ATTR_NAME = "hibernate.dialect";

    @Override
    public void edit(Document doc, Map<String, Object> params) {
        Element dialect = (Element) Util.selectSingleNode(
                "//p:property[@name='" + ATTR_NAME + "']", doc);

        if (dialect != null) {
            dialect.getParent().remove(dialect);
        }
    }
}
