/*
 * Turns an object's public no-argument getters into a flat XML string. The constructor scans the
 * class once into getterMap, keyed by the property name derived from each getter name. format()
 * then calls every mapped getter on the stored object and wraps each value in its own element,
 * inside an optional root element named by startTag. Values are escaped for &, < and >; null
 * values (unless allowed) and getters that throw are left out. Element order follows HashMap
 * iteration, not declaration order.
 */
package com.zaltador.core.xml;

import com.zaltador.logging.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class ReflectionXmlFormatter {

    private static final String LOGTAG = "ReflectionXmlFormatter";
    private static final boolean DEBUG = true;

    private Object obj;
    /**
     * Property name to getter; fixed at construction, so later setters do not change which
     * properties are emitted.
     */
    private HashMap<String, Method> getterMap;

    private String startTag;
    /**
     * False by default, so null properties are dropped; when true they are written as the text
     * "null".
     */
    private boolean allowNullValues;
    /**
     * When true, format() returns only the sibling property elements without a wrapping root.
     */
    private boolean disableStartTag;

    /**
     * Constructor
     * 
     */
    public ReflectionXmlFormatter(Object obj) {
	super();
	this.obj = obj;
	this.getterMap = getGetterMap(obj);
	// Default root tag is the simple class name, e.g. "Person" for a class com.x.Person; a null
	// obj throws NullPointerException here or in getGetterMap.
	this.startTag = obj.getClass().getSimpleName();
    }

    /**
     * Constructor
     * 
     * @param obj
     * @param startTag
     */
    public ReflectionXmlFormatter(Object obj, String startTag) {
	// The getter map is built first, then the default tag is replaced.
	this(obj);
	this.startTag = startTag;
    }

    /**
     * @return Returns the startTag.
     */
    public String getStartTag() {
	return this.startTag;
    }

    /**
     * @param startTag
     *            The startTag to set.
     */
    public void setStartTag(String startTag) {
	this.startTag = startTag;
    }

    /**
     * @return Returns the allowNullValues.
     */
    public boolean isAllowNullValues() {
	return this.allowNullValues;
    }

    /**
     * @param allowNullValues
     *            The allowNullValues to set.
     */
    public void setAllowNullValues(boolean allowNullValues) {
	this.allowNullValues = allowNullValues;
    }

    /**
     * @return Returns the disableStartTag.
     */
    public boolean isDisableStartTag() {
	return disableStartTag;
    }

    /**
     * @param disableStartTag
     *            The disableStartTag to set.
     */
    public void setDisableStartTag(boolean disableStartTag) {
	this.disableStartTag = disableStartTag;
    }

    /**
     * Example: getName() returning "A&B", getAge() returning 3 and start tag "Person" give
     * "<Person><name>A&amp;B</name><age>3</age></Person>", with the two property elements in
     * either order.
     */
    public String format() {
	Method getter;
	String xmlTag;

	StringBuilder sb = new StringBuilder();

	if (!this.disableStartTag) {
	    sb.append("<");
	    sb.append(this.startTag);
	    sb.append(">");
	}

	for (String key : this.getterMap.keySet()) {
	    getter = this.getterMap.get(key);

	    // A null result means the property is skipped entirely, with no empty element.
	    xmlTag = formatValue(key, getter);
	    if (xmlTag != null) {
		sb.append(xmlTag);
	    }
	}

	if (!this.disableStartTag) {
	    sb.append("</");
	    sb.append(this.startTag);
	    sb.append(">");
	}

	return sb.toString();
    }

    private String formatValue(String name, Method method) {
	StringBuilder sb = new StringBuilder();
	sb.append("<");
	sb.append(name);
	sb.append(">");

	try {
	    Object value = method.invoke(this.obj);
	    // A null value is kept only when allowNullValues is set; String.valueOf then yields
	    // "null".
	    if (value == null) {
		if (this.allowNullValues == false) {
		    return null;
		}
	    }
	    // "&" is replaced first so the ampersands added for &lt; and &gt; are not escaped again;
	    // "a<b" becomes "a&lt;b".
	    sb.append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
	}
	catch (IllegalArgumentException e) {
	    Log.e(LOGTAG, e);
	    return null;
	}
	catch (IllegalAccessException e) {
	    Log.e(LOGTAG, e);
	    return null;
	}
	catch (InvocationTargetException e) {
	    Log.e(LOGTAG, e);
	    return null;
	}
	finally {

	    // The finally block also runs on the null returns, but that text is discarded; on success
	    // it supplies the closing tag.
	    sb.append("</");
	    sb.append(name);
	    sb.append(">");
	}

	return sb.toString();
    }

    protected HashMap<String, Method> getGetterMap(Object obj) {
	HashMap<String, Method> getterMap = new HashMap<String, Method>();

	Class<?> c = obj.getClass();

	// getMethods lists public methods only, including inherited ones.
	Method[] methods = c.getMethods();
	Method method;
	for (int counter = 0; counter < methods.length; counter++) {
	    method = methods[counter];
	    String methodName = method.getName();
	    // Requiring more than three characters skips a bare "get"; excluding getClass stops every
	    // object from emitting a class element.
	    if (methodName.startsWith("get") && methodName.length() > 3 && !methodName.equals("getClass")) {
		Class<?>[] types = method.getParameterTypes();
		for (int i = 0; i < types.length; i++) {
		    if (DEBUG) {
			Log.d(LOGTAG, "type=" + types[i].getName());
		    }
		}

		if (types != null) {
		    // only want methods without parameters
		    if (types.length > 0) {
			continue;
		    }
		    // Drops "get" and lowercases the first letter: getFirstName becomes firstName, and
		    // getURL becomes uRL.
		    char[] ca = methodName.substring(3).toCharArray();
		    ca[0] = Character.toLowerCase(ca[0]);
		    String varName = new String(ca);
		    Log.d(LOGTAG, "var,getter=" + varName + "," + methodName);

		    // If two getters map to the same name, such as getX and getx, the one later in
		    // getMethods order wins.
		    getterMap.put(varName, method);
		}
	    }
	}
	return getterMap;
    }
}
