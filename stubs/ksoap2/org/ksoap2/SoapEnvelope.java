/*
 * Stand-in for the ksoap2 library (org.ksoap2), which no registry reachable here serves. Written
 * from the app's own calls and shared/pts-service.md; only the members the app uses.
 */
package org.ksoap2;

/**
 * The SOAP version constant the app passes to SoapSerializationEnvelope (110 = SOAP 1.1).
 */
public class SoapEnvelope {

    public static final int VER11 = 110;

    /** Namespace of the SOAP 1.1 envelope. */
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
}
