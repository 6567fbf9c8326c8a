/*
 * Sets hibernate.hbm2ddl.auto in the persistence document to "create" for the test copy and
 * "validate" otherwise, updating an existing property or adding the missing elements.
 */
package org.hibernate.plugins.edit;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.hibernate.plugins.util.Util;

public class SetAutoValidateEditor
        implements Editor {

    private static final String ATTR_NAME = "hibernate.hbm2ddl.auto";

    @Override
    public void edit(Document doc, Map<String, Object> params) {
        String autoVal = "validate";

        // Compares by identity: autoboxed true is Boolean.TRUE, so the test context yields
        // "create", while a missing key or false keeps "validate".
        if (params.get("test") == Boolean.TRUE) {
            autoVal = "create";
        }

        Element props = (Element) Util.selectSingleNode(
                "//p:persistence-unit/p:properties", doc);

        if (props != null) {
            Element autoElem = (Element) Util.selectSingleNode(
                    "//p:persistence-unit/p:properties/p:property[@name='" +
                            ATTR_NAME + "']", doc);

            // An existing property keeps its position and has only its value attribute replaced.
            if (autoElem != null) {
                autoElem.addAttribute("value", autoVal);
            } else {
                props.addElement("property").
                        addAttribute("name", ATTR_NAME).
                        addAttribute("value", autoVal);
            }
        } else {
            // With no properties element present, a new one holding the property is appended to
            // the first persistence-unit found.
            Element perUnit = (Element) Util.selectSingleNode(
                    "//p:persistence-unit", doc);

            perUnit.addElement("properties").
                    addElement("property").
                    addAttribute("name", ATTR_NAME).
                    addAttribute("value", autoVal);
        }
    }
}
