/*
 * Parses an XML string into a DOM and returns its root element. Any parser setup or parse failure
 * is wrapped in WtcXmlException, so callers catch one checked type.
 */
package com.telraren.wave.thinclient.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class WtcXml {
    public static class WtcXmlException extends Exception {
        public WtcXmlException(Exception inner) { super(inner); }
    }

    /** Parses the text and returns the document's root element. */
    public static Element toXmlDoc(String xml) throws WtcXmlException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            // The parser's exception stays reachable through getCause.
            throw new WtcXmlException(e);
        }
    }
}
