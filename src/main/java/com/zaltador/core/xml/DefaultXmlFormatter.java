/*
 * Holds an object in an XML formatter whose constructor writes the header.
 */
package com.zaltador.core.xml;

public class DefaultXmlFormatter
extends AbstractXMLFormatter {

    private Object obj;

    public DefaultXmlFormatter(Object obj) {
        super();
        this.obj = obj;
    }

}
