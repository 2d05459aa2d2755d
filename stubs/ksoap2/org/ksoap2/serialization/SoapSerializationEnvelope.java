/*
 * Stand-in for the ksoap2 library (org.ksoap2), which no registry reachable here serves. Written
 * from the app's own calls and shared/pts-service.md; only the members the app uses.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Writes the request as a SOAP 1.1 envelope and reads the reply. With dotNet the parameters are in
 * the method's namespace, as an ASP.NET service expects; without it they are unqualified.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    public boolean dotNet;

    private SoapObject mRequest;
    private Object mResponse;

    public SoapSerializationEnvelope(int version) {
        // Only SOAP 1.1 (VER11) is spoken
    }

    public void setOutputSoapObject(SoapObject request) {
        mRequest = request;
    }

    /**
     * The method's result: a SoapObject named anyType when the result element has child elements
     * (an empty child is an empty anyType), otherwise the result's text. Null before a call, or
     * when the reply holds no result.
     */
    public Object getResponse() {
        return mResponse;
    }

    /** The request envelope, as sent by the transports. */
    public String write() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        String method = mRequest.getName();
        if (dotNet) {
            sb.append("<").append(method).append(" xmlns=\"").append(escape(mRequest.getNamespace())).append("\">");
        } else {
            method = "n0:" + method;
            sb.append("<").append(method).append(" xmlns:n0=\"").append(escape(mRequest.getNamespace())).append("\">");
        }
        for (Map.Entry<String, Object> property : mRequest.getProperties().entrySet()) {
            Object value = property.getValue();
            sb.append("<").append(property.getKey()).append(">")
                    .append(value == null ? "" : escape(value.toString()))
                    .append("</").append(property.getKey()).append(">");
        }
        return sb.append("</").append(method).append("></soap:Body></soap:Envelope>").toString();
    }

    /** Reads the reply envelope; a SOAP fault is thrown with its fault string. */
    public void parse(InputStream in) throws IOException {
        Element body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Node found = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV, "Body").item(0);
            if (found == null) {
                throw new IOException("No SOAP body in the reply");
            }
            body = (Element) found;
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException("Unreadable SOAP reply: " + ex.getMessage(), ex);
        }

        List<Element> content = children(body);
        if (content.isEmpty()) {
            mResponse = null;
            return;
        }
        Element methodResponse = content.get(0);
        if ("Fault".equals(methodResponse.getLocalName())) {
            List<Element> faultParts = children(methodResponse);
            String faultString = methodResponse.getTextContent().trim();
            for (Element part : faultParts) {
                if ("faultstring".equals(part.getLocalName())) {
                    faultString = part.getTextContent();
                }
            }
            throw new IOException("SOAP fault: " + faultString);
        }
        List<Element> results = children(methodResponse);
        mResponse = results.isEmpty() ? null : read(results.get(0), true);
    }

    private static Object read(Element element, boolean result) {
        List<Element> children = children(element);
        if (children.isEmpty() && (result || !element.getTextContent().isEmpty())) {
            return element.getTextContent();
        }
        SoapObject object = new SoapObject(element.getNamespaceURI(), "anyType");
        for (Element child : children) {
            object.addProperty(child.getLocalName(), read(child, false));
        }
        return object;
    }

    private static List<Element> children(Node node) {
        List<Element> elements = new ArrayList<>();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) child);
            }
        }
        return elements;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
