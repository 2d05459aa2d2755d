/*
 * Stand-in for the ksoap2 library (org.ksoap2), which no registry reachable here serves. Written
 * from the app's own calls and shared/pts-service.md; only the members the app uses.
 */
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named element with named properties: the request the app builds (method name and parameters
 * in call order), and a structured reply. toString gives "name{Prop=value; Other=value; }", the
 * form the app's callers cut up by hand.
 */
public class SoapObject {

    private final String mNamespace;
    private final String mName;
    private final Map<String, Object> mProperties = new LinkedHashMap<>();

    public SoapObject(String namespace, String name) {
        mNamespace = namespace;
        mName = name;
    }

    public SoapObject addProperty(String name, Object value) {
        mProperties.put(name, value);
        return this;
    }

    public String getNamespace() {
        return mNamespace;
    }

    public String getName() {
        return mName;
    }

    public Map<String, Object> getProperties() {
        return mProperties;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(mName).append("{");
        for (Map.Entry<String, Object> property : mProperties.entrySet()) {
            sb.append(property.getKey()).append("=").append(property.getValue()).append("; ");
        }
        return sb.append("}").toString();
    }
}
