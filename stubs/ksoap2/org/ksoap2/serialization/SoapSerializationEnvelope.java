/*
 * Stand-in for the ksoap2 SOAP library (see org.ksoap2.SoapEnvelope): writes bodyOut as a SOAP 1.1
 * request and reads a reply's body element into bodyIn; a SOAP fault throws.
 */
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** .NET style: the method element declares its namespace as the default one, so its
	 * parameters are qualified too. */
	public boolean dotNet;
	boolean base64;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public byte[] createRequestData() {
		SoapObject request = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
		String method = dotNet ? request.getName() : "n0:" + request.getName();
		xml.append('<').append(method).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
				.append(escape(request.getNamespace())).append("\">");
		for (Map.Entry<String, Object> property : request.properties.entrySet()) {
			Object value = property.getValue();
			String text = base64 && value instanceof byte[]
					? Base64.getEncoder().encodeToString((byte[]) value) : String.valueOf(value);
			xml.append('<').append(property.getKey()).append('>').append(escape(text))
					.append("</").append(property.getKey()).append('>');
		}
		xml.append("</").append(method).append("></soap:Body></soap:Envelope>");
		return xml.toString().getBytes(StandardCharsets.UTF_8);
	}

	public void parseBody(byte[] response) throws IOException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response));
		} catch (Exception e) {
			throw new IOException("not a SOAP reply", e);
		}
		Element body = firstChild(firstChild(document.getDocumentElement(), "Body"), null);
		if (body == null) {
			throw new IOException("empty SOAP body");
		}
		if ("Fault".equals(body.getLocalName())) {
			Element reason = firstChild(body, "faultstring");
			throw new IOException("SOAP fault: " + (reason == null ? "" : reason.getTextContent()));
		}
		SoapObject result = new SoapObject(body.getNamespaceURI(), body.getLocalName());
		for (Node node = body.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				result.addProperty(node.getLocalName(), node.getTextContent());
			}
		}
		bodyIn = result;
	}

	private static Element firstChild(Element parent, String localName) {
		if (parent == null) {
			return null;
		}
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
				return (Element) node;
			}
		}
		return null;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
