/*
 * Stand-in for the ksoap2 SOAP library (see org.ksoap2.SoapEnvelope): once registered, byte[]
 * values are written as base64 text.
 */
package org.ksoap2.serialization;

public class MarshalBase64 {
	public void register(SoapSerializationEnvelope envelope) {
		envelope.base64 = true;
	}
}
