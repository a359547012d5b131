package com.zaltador.core.xml;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Interface to add the ability to any Core model to parse information into
 * collections.
 * 
 */
public interface CollectionParser {

    /**
     * Creates and starts an object to add to the Collection.
     * <p>
     * Should only be called on the GROUP node of the XML tree. When done with
     * the object in the Collection, call <em>parseEndElement</em>
     * 
     * @param uri
     * @param localName
     * @param name
     * @param attribs
     */
    public void startElement(String uri, String localName, String name, Attributes attribs) throws SAXException;

    /**
     * @param uri
     * @param localName
     * @param name
     * @param content
     */
    public void parseEndElement(String uri, String localName, String name, String content);

    /**
     * @return the list of items in the Collection
     */
    public List<?> getList();
}
