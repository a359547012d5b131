package com.zaltador.core.xml;

import com.zaltador.logging.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class, you were supposed to layer your parsing algorithms through this
 * one. It performs the standard SAX2 parsing. Then as you create your tag rules
 * and behaviors, you based the callback on the values and actions implemented
 * in this class.
 * <p>
 * 
 * The object here is used to set any values that are attached to this object
 * (start_tag node). Then, the <CODE>text</CODE> <CODE>StringBuilder</CODE> is use as
 * the running String values. It gets the value between the open and close tags.
 * 
 */
public class SAXReflectionParser
extends DefaultHandler {

    private static final String LOGTAG = "SAXReflectionParser";
    private static final boolean DEBUG = true;

    protected StringBuilder text;
    protected Stack<String> elementStack;
    protected Object object;

    protected HashMap<String, Method> setterMap;

    // set the Date/DateTime formats
    private final SimpleDateFormat dateFormatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat dateFormatter2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    public SAXReflectionParser(Object object) {
	super();
	this.text = new StringBuilder();
	this.elementStack = new Stack<String>();
	this.object = object;
	this.setterMap = getSetterMap(object);
    }

    public Object parse(byte[] bytes)
    throws Exception {
	ByteArrayInputStream is = new ByteArrayInputStream(bytes);
	parse(is);
	is.close();
	return object;
    }

    public Object parse(InputStream is)
    throws Exception {
	SAXParserFactory factory = SAXParserFactory.newInstance();
	// keep external entities from being resolved
	try {
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	}
	catch (Exception e) {
	    Log.e(LOGTAG, e);
	}
	SAXParser saxParser = factory.newSAXParser();
	saxParser.parse(is, this);
	return object;
    }

    /**
     * start push the node pointer on the stack
     * 
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
     *      java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(String uri, String localName, String name, Attributes attributes)
    throws SAXException {
	super.startElement(uri, localName, name, attributes);
	this.elementStack.push(name);
    }

    /**
     * end pop the node pointer from the stack, clear String buffer
     * 
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
     *      java.lang.String, java.lang.String)
     */
    public void endElement(String uri, String localName, String name)
    throws SAXException {
	super.endElement(uri, localName, name);
	this.elementStack.pop();
	this.text.delete(0, this.text.length());
    }

    /**
     * character add any new characters to the StringBuilder. this data may represent the
     * value between the start and end tags or just plain text that is stored in
     * the middle.
     * 
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    public void characters(char[] ch, int start, int length)
    throws SAXException {
	super.characters(ch, start, length);
	text.append(ch, start, length);
    }

    protected HashMap<String, Method> getSetterMap(Object obj) {
	HashMap<String, Method> setterMap = new HashMap<String, Method>();

	Class<?> c = obj.getClass();

	Method[] methods = c.getMethods();
	Method method;
	for (int counter = 0; counter < methods.length; counter++) {
	    method = methods[counter];
	    String methodName = method.getName();
	    if (methodName.startsWith("set") && methodName.length() > 3) {
		Class<?>[] types = method.getParameterTypes();
		if (types != null) {
		    // only setter methods
		    if (types.length == 1) {
			char[] ca = methodName.substring(3).toCharArray();
			ca[0] = Character.toLowerCase(ca[0]);
			String varName = new String(ca);

			setterMap.put(varName, method);
		    }
		}
	    }
	}
	return setterMap;
    }

    protected boolean setValue(Object obj, String name, String value) {
	return setValue(this.setterMap, obj, name, value);
    }

    protected boolean setValue(HashMap<String, Method> setterMap, Object obj, String name, String value) {
	if (this.object != null) {
	    if (DEBUG) {
		Log.d(LOGTAG, "setValue.name=" + name);
		Log.d(LOGTAG, "setValue.value=" + value);
	    }
	    if (value.length() != 0) {
		Method method = setterMap.get(name);
		if (method == null) {
		    Log.e(LOGTAG, "setValue: Did not match Method: " + name);
		}
		else {
		    Class<?> type = method.getParameterTypes()[0];
		    if (DEBUG) {
			Log.d(LOGTAG, "setValue.method=" + method.toString());
			Log.d(LOGTAG, "setValue.type=" + type.getSimpleName());
		    }
		    try {
			if (type == String.class) {
			    method.invoke(obj, value.replace("&amp;", "&"));
			    return true;
			}
			else if (type == boolean.class) {
			    method.invoke(obj, Boolean.parseBoolean(value));
			    return true;
			}
			else if (type == int.class) {
			    method.invoke(obj, Integer.parseInt(value));
			    return true;
			}
			else if (type == float.class) {
			    method.invoke(obj, Float.parseFloat(value));
			    return true;
			}
			else if (type == double.class) {
			    method.invoke(obj, Double.parseDouble(value));
			    return true;
			}
			else if (type == byte.class) {
			    method.invoke(obj, Byte.parseByte(value));
			    return true;
			}
			else if (type == Integer.class) {
			    method.invoke(obj, new Integer(value));
			    return true;
			}
			else if (type == Float.class) {
			    method.invoke(obj, new Float(value));
			    return true;
			}
			else if (type == Double.class) {
			    method.invoke(obj, new Double(value));
			    return true;
			}
			else if (type == Boolean.class) {
			    method.invoke(obj, new Boolean(value));
			    return true;
			}
			else if (type == Byte.class) {
			    method.invoke(obj, new Byte(value));
			    return true;
			}
			else if (type == BigDecimal.class) {
			    method.invoke(obj, new BigDecimal(value));
			    return true;
			}
			else if (type == Date.class) {
			    Date date = parseDate(value);
			    if (date == null) {
				Log.e(LOGTAG, "setValue: Did not parse Date: " + value);
				return false;
			    }
			    method.invoke(obj, date);
			    return true;
			}
		    }
		    catch (NumberFormatException nfe) {
			Log.e(LOGTAG, nfe);
		    }
		    catch (IllegalArgumentException iae) {
			Log.e(LOGTAG, iae);
		    }
		    catch (IllegalAccessException iae) {
			Log.e(LOGTAG, iae);
		    }
		    catch (InvocationTargetException ite) {
			Log.e(LOGTAG, ite);
		    }

		    Log.e(LOGTAG, "setValue: Did not match Type: " + type.getSimpleName());
		}
	    }
	}
	return false;
    }

    // number as milliseconds or one of the two date formats
    private Date parseDate(String dateString) {
	Date date = null;

	try {
	    date = new Date(Long.parseLong(dateString));
	}
	catch (NumberFormatException nfe) {
	    // ignore
	}

	// yyyy-MM-dd HH:mm:ss
	if (date == null) {
	    if (DEBUG) {
		Log.d(LOGTAG, "Parsing: " + dateString);
	    }
	    try {
		date = dateFormatter1.parse(dateString);
	    }
	    catch (ParseException pe) {
		// ignore
	    }
	    if (date != null) {
		if (DEBUG) {
		    Log.d(LOGTAG, "Parsed to: " + dateFormatter1.format(date));
		}
	    }
	}

	// yyyy-MM-dd'T'HH:mm:ss.SSS
	if (date == null) {
	    try {
		date = dateFormatter2.parse(dateString);
	    }
	    catch (ParseException dpe) {
		// ignore
	    }
	    if (date != null) {
		if (DEBUG) {
		    Log.d(LOGTAG, "Parsed to: " + dateFormatter2.format(date));
		}
	    }
	}
	return date;
    }
}
