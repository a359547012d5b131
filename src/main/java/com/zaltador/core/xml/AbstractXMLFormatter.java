package com.zaltador.core.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

public abstract class AbstractXMLFormatter {

    public static final String XMLHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    protected int indentLevel = 0;
    protected String docid = null;
    protected PrintStream writer = null;
    protected ByteArrayOutputStream os = null;

    /**
     * Constructor
     */
    protected AbstractXMLFormatter() {
	super();
	writer = new PrintStream(os = new ByteArrayOutputStream());
	writer.println(XMLHeader);
    }

    /**
     * Starts the Document. Indents tag and adds start/end tag markup.
     * 
     * @param docid
     *            Tag name
     */
    public void startDocument(String docid) {
	this.docid = docid;
	startTag(docid);
    }

    /**
     * Ends the Document. Indents tag and adds start/end tag markup.
     */
    public void endDocument() {
	endTag(docid);
    }

    /**
     * Indents the tag and adds start markup.
     * 
     * @param tag
     *            Name of tag
     */
    public void startTag(String tag) {
	_startTag(tag);
	writer.println();
    }

    private void _startTag(String tag) {
	indent(indentLevel++);
	writer.print("<" + tag + ">");
    }

    /**
     * Indents the tag and adds end markup.
     * 
     * @param tag
     *            Name of tag
     */
    public void endTag(String tag) {
	indent(--indentLevel);
	_endTag(tag);
    }

    private void _endTag(String tag) {
	writer.println("</" + tag + ">");
    }

    /**
     * Writes the &lt;tag&gt;value&lt;/tag_end&gt; to the internal PrintStream.
     * <ul>
     * <li>starts with the tag name <em>tag</em>
     * <li>adds value. Does not do any formatting or value tests.
     * <li>ends with the tag name <em>tag</em>
     * </ul>
     * 
     * @param tag
     *            tag name to add
     * @param value
     *            tag value to created
     */
    public void addTag(String tag, int value) {
	addTag(tag, String.valueOf(value));
    }

    public void addTag(String tag, long value) {
	addTag(tag, String.valueOf(value));
    }

    public void addTag(String tag, Date value) {
	addTag(tag, value == null ? 0 : value.getTime());
    }

    public void addTag(String tag, boolean value) {
	addTag(tag, String.valueOf(value));
    }

    public void addTag(String tag, String value) {
	_startTag(tag);
	writer.print(value);
	_endTag(tag);
	indentLevel--;
    }

    /**
     * Adds white spaces to the output at the given indentation level. Done by
     * printing one space at each level.
     * 
     * @param level
     *            Number of spaces to add
     */
    public void indent(int level) {
	for (int i = 0; i < level; i++) {
	    writer.print(" ");
	}
    }

    /**
     * @return string representation of XML document
     */
    public String toString() {
	String returnString;
	writer.flush();
	try {
	    os.flush();
	}
	catch (IOException ignored) {
	}
	returnString = os.toString();
	return returnString;
    }

    public void close() {
	try {
	    os.close();
	    os = null;
	    writer.close();
	    writer = null;
	}
	catch (IOException e) {
	}
    }
}
