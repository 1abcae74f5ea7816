package com.dortanex.xpath.xbobpath;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.xpath.XPathFactoryImpl;

/**
 * Compiles XBobPath: an XPath 2.0 expression, optionally followed by
 * {xmlns:prefix='uri' ...} declaring the prefixes it uses.
 */
public class XBobPathBuilder {

    private static final Pattern DECLARATION = Pattern.compile("xmlns:([\\w.-]+)\\s*=\\s*'([^']*)'");

    public static XBobPathBuilder newInstance() {
        return new XBobPathBuilder();
    }

    public XPathExpression parse(String xbobPath) throws XPathExpressionException {
        int declarations = xbobPath.contains("{xmlns:") ? xbobPath.lastIndexOf("{xmlns:") : xbobPath.length();
        Map<String, String> namespaces = new HashMap<>();
        for (Matcher declaration = DECLARATION.matcher(xbobPath.substring(declarations)); declaration.find(); ) {
            namespaces.put(declaration.group(1), declaration.group(2));
        }
        XPath xpath = new XPathFactoryImpl().newXPath();
        xpath.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                return namespaces.getOrDefault(prefix, "");
            }

            public String getPrefix(String namespaceURI) {
                return null;
            }

            public Iterator<String> getPrefixes(String namespaceURI) {
                return null;
            }
        });
        return xpath.compile(xbobPath.substring(0, declarations));
    }
}
