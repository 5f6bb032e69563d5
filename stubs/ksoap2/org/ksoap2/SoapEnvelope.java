/*
 * Stand-in for the ksoap2 SOAP library, which no package registry serves: only the members the
 * app's SoapCaller uses, written from those calls. A SOAP 1.1 envelope's version and bodies.
 */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public int version;
	public Object bodyOut;
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
