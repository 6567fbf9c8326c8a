/*
 * Contract for an in-place edit of a persistence document, with parameters supplied by
 * EditPersistence.
 */
package org.hibernate.plugins.edit;

import java.util.Map;

import org.dom4j.Document;

/**
 * Editor interface.
 */
public interface Editor {

    void edit(Document doc, Map<String, Object> params);
}
