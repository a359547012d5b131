/*
 * Tests for writing XML from beans and reading it back. ReflectionXmlFormatter builds elements
 * from a bean's getters, DefaultXmlFormatter builds a document from explicit tag calls, and
 * SAXReflectionParser fills a bean through its typed setters. Most parser tests subclass the
 * parser so that setValue runs with the element name and its collected text each time an element
 * ends. The nested Bean has getters only for name and count, so formatter output shows just those
 * two. Its other fields have setters only, and the tests read them directly because Bean is nested
 * in the test class.
 */
package com.zaltador.core.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.xml.sax.SAXException;

public class XmlTest {

    public static class Bean {
        private String name;
        private int count;
        private boolean on;
        private double ratio;
        /**
         * Each of the three dates is fed a different text form: epoch milliseconds, a
         * space-separated date and time, and an ISO-style form with T and milliseconds.
         */
        private Date millis, spaced, iso;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
        public void setOn(boolean on) { this.on = on; }
        public void setRatio(double ratio) { this.ratio = ratio; }
        public void setMillis(Date d) { millis = d; }
        public void setSpaced(Date d) { spaced = d; }
        public void setIso(Date d) { iso = d; }
    }

    @Test
    public void reflectionFormatterWritesGetters() {
        Bean bean = new Bean();
        bean.setCount(3);
        ReflectionXmlFormatter formatter = new ReflectionXmlFormatter(bean, "bean");
        String xml = formatter.format();
        assertTrue(xml, xml.startsWith("<bean>") && xml.endsWith("</bean>"));
        assertTrue(xml, xml.contains("<count>3</count>"));
        // name is still null and null values are not allowed yet, so no name element is written.
        assertFalse(xml, xml.contains("<name>"));

        bean.setName("n");
        // The same formatter reads the bean again, so the new name appears, but without the
        // wrapping bean element.
        formatter.setDisableStartTag(true);
        xml = formatter.format();
        assertTrue(xml, xml.contains("<name>n</name>") && !xml.contains("<bean>"));
        formatter = new ReflectionXmlFormatter(new Bean());
        // With nulls allowed, the unset name is written as the literal text null.
        formatter.setAllowNullValues(true);
        assertTrue(formatter.format().contains("<name>null</name>"));
    }

    @Test
    public void defaultFormatterWritesIndentedDocument() {
        DefaultXmlFormatter formatter = new DefaultXmlFormatter(null);
        formatter.startDocument("doc");
        formatter.addTag("count", 2);
        formatter.startTag("item");
        formatter.addTag("on", true);
        // A null Date is written as 0, as the expected document shows.
        formatter.addTag("at", (Date) null);
        formatter.endTag("item");
        formatter.endDocument();
        String n = System.lineSeparator();
        // The header comes first, each nesting level adds one space of indent, and every line ends
        // with the platform line separator.
        assertEquals(AbstractXMLFormatter.XMLHeader + n + "<doc>" + n + " <count>2</count>" + n + " <item>" + n
                + "  <on>true</on>" + n + "  <at>0</at>" + n + " </item>" + n + "</doc>" + n, formatter.toString());
    }

    @Test
    public void saxParserFillsTypedSetters() throws Exception {
        Bean bean = new Bean();
        // Each element end calls setValue with the element's name and collected text, and then
        // runs the superclass handling.
        SAXReflectionParser parser = new SAXReflectionParser(bean) {
            public void endElement(String uri, String localName, String name) throws SAXException {
                setValue(object, name, text.toString());
                super.endElement(uri, localName, name);
            }
        };
        // The XML parser turns &amp;amp; into &amp;, and the expected value a&b shows a second
        // decoding. Unknown elements and the bean element itself have no setter and must not stop
        // the parse.
        String xml = "<bean><name>a&amp;amp;b</name><count>42</count><on>true</on><ratio>2.5</ratio>"
                + "<millis>1000</millis><spaced>2012-03-04 05:06:07</spaced>"
                + "<iso>2012-03-04T05:06:07.089</iso><unknown>x</unknown></bean>";
        // parse returns the same object it was given, not a copy.
        assertTrue(parser.parse(xml.getBytes()) == bean);
        assertEquals("a&b", bean.name);
        assertEquals(42, bean.count);
        assertTrue(bean.on);
        assertEquals(2.5, bean.ratio, 0);
        assertEquals(1000, bean.millis.getTime());
        // The check formats in the default time zone, so the parsed date must have been read as
        // local time.
        assertEquals("2012-03-04 05:06:07", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(bean.spaced));
        assertEquals("2012-03-04 05:06:07.089", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(bean.iso));

        Bean other = new Bean();
        new SAXReflectionParser(other) {
            public void endElement(String uri, String localName, String name) throws SAXException {
                setValue(object, name, text.toString());
                super.endElement(uri, localName, name);
            }
        }.parse("<bean><count>many</count><iso>04/03/2012</iso></bean>".getBytes());
        // Text that cannot be converted leaves the defaults unchanged, 0 and null, without raising
        // an error.
        assertEquals(0, other.count);
        assertNull(other.iso);
    }

    @Test
    public void reflectionFormatterSkipsBareGetAndClassAndEscapesValues() {
        // Optional exposes only get and getClass as getter-style methods, and both are skipped, so
        // the element is empty.
        assertEquals("<o></o>", new ReflectionXmlFormatter(java.util.Optional.of("x"), "o").format());
        Bean bean = new Bean();
        bean.setName("a<b&c");
        String xml = new ReflectionXmlFormatter(bean).format();
        // The value is escaped: < becomes &lt; and & becomes &amp;.
        assertTrue(xml, xml.contains("<name>a&lt;b&amp;c</name>"));
    }

    @Test
    public void saxParserStacksElementNames() throws Exception {
        final StringBuilder seen = new StringBuilder();
        new SAXReflectionParser(new Bean()) {
            public void endElement(String uri, String localName, String name) throws SAXException {
                // The stack is read before the superclass call, so its top is the element that is
                // closing; the recorded order, name then bean, shows the innermost element first.
                seen.append(elementStack.peek()).append(' ');
                super.endElement(uri, localName, name);
            }
        }.parse("<bean><name>n</name></bean>".getBytes());
        assertEquals("name bean ", seen.toString());
    }

    @Test
    public void parsersOnTwoThreadsReadTheirOwnDates() throws Exception {
        // Two threads, each with its own parser, parse different dates 1000 times. Each thread's
        // loop stops at the first wrong result, because the loop condition requires right[k] to
        // equal i.
        final String[] dates = { "2012-03-04 05:06:07", "1999-12-31 23:59:58" };
        final int[] right = new int[2];
        Thread[] threads = new Thread[2];
        for (int t = 0; t < 2; t++) {
            final int k = t;
            threads[t] = new Thread() {
                public void run() {
                    Bean bean = new Bean();
                    SAXReflectionParser parser = new SAXReflectionParser(bean);
                    // Each thread checks with its own formatter because SimpleDateFormat instances
                    // are not safe to share between threads.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    for (int i = 0; i < 1000 && right[k] == i; i++) {
                        // The field is cleared first, so a parse that leaves it untouched is not
                        // counted as correct by reusing the previous pass's date.
                        bean.spaced = null;
                        parser.setValue(bean, "spaced", dates[k]);
                        right[k] += bean.spaced != null && dates[k].equals(format.format(bean.spaced)) ? 1 : 0;
                    }
                }
            };
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertTrue(right[0] + " " + right[1], right[0] == 1000 && right[1] == 1000);
    }
}
