/*
 * Parses XML from an InputSource into a DOM document for the metadata parser, the tests and other
 * callers.
 */
package com.lanlavex.jira.utils;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Util {

    /**
     * Parses XML into a namespace-aware DOM document.
     */
    public static Document parseXML(InputSource source) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes getLocalName and getElementsByTagNameNS return values; a
        // non-namespace-aware parser leaves the local name null.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(source);
    }
}
