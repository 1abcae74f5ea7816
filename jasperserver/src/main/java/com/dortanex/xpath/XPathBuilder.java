/*
 * Splits an expression at its last "{xmlns:" into the XPath text and its prefix declarations. It
 * binds those prefixes in a namespace context and compiles the text with Saxon.
 */
package com.dortanex.xpath;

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
 * Compiles an XPath 2.0 expression, optionally followed by
 * {xmlns:prefix='uri' ...} declaring the prefixes it uses.
 */
public class XPathBuilder {

    private static final Pattern DECLARATION = Pattern.compile("xmlns:([\\w.-]+)\\s*=\\s*'([^']*)'");

    public static XPathBuilder newInstance() {
        return new XPathBuilder();
    }

    public XPathExpression parse(String expression) throws XPathExpressionException {
        // For "/r:a {xmlns:r='urn:x'}" the declarations start at the brace, giving r → urn:x and
        // compiling "/r:a " with its trailing space. With no brace, the whole string is compiled
        // and no prefix is bound.
        int declarations = expression.contains("{xmlns:") ? expression.lastIndexOf("{xmlns:") : expression.length();
        Map<String, String> namespaces = new HashMap<>();
        for (Matcher declaration = DECLARATION.matcher(expression.substring(declarations)); declaration.find(); ) {
            namespaces.put(declaration.group(1), declaration.group(2));
        }
        XPath xpath = new XPathFactoryImpl().newXPath();
        xpath.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                // An undeclared prefix maps to the empty URI, that is, no namespace.
                return namespaces.getOrDefault(prefix, "");
            }

            public String getPrefix(String namespaceURI) {
                return null;
            }

            public Iterator<String> getPrefixes(String namespaceURI) {
                return null;
            }
        });
        return xpath.compile(expression.substring(0, declarations));
    }
}
