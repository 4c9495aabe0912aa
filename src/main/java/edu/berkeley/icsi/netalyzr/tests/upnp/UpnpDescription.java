package edu.berkeley.icsi.netalyzr.tests.upnp;

import edu.berkeley.icsi.netalyzr.tests.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The device description of a UPnP gateway (fetched from the LOCATION of its
 * SSDP answer) with the service descriptions it names. Keeps every document
 * fetched and the result of every SOAP call made through call(), for
 * produceZip().
 */
public class UpnpDescription {

	static final int TIMEOUT = 3000;
	/**
	 * Cap on the bytes read from one answer.
	 */
	static final int MAX_DOC = 256 * 1024;

	/** Base the relative URLs of the description resolve against. */
	URL base;
	/** Per service: device type, service type, control URL. */
	ArrayList<String[]> services = new ArrayList<String[]>();
	/** Zip entry names and contents, in the order fetched or called. */
	ArrayList<String> names = new ArrayList<String>();
	ArrayList<byte[]> contents = new ArrayList<byte[]>();

	/**
	 * Fetches and parses the description at location, and the service
	 * descriptions (SCPD) it names.
	 */
	public UpnpDescription(URL location) throws Exception {
		byte[] doc = fetch(location, null, null);
		keep("description.xml", doc);
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(doc));
		// Relative URLs resolve against the description's own URL unless a non-empty URLBase
		// overrides it.
		base = location;
		String urlBase = text(d.getDocumentElement(), "URLBase");
		if (urlBase != null && urlBase.length() > 0)
			base = new URL(urlBase);

		NodeList list = d.getElementsByTagName("service");
		for (int i = 0; i < list.getLength(); i++) {
			Element service = (Element) list.item(i);
			// A service element sits in a serviceList inside its device, so its grandparent is the
			// device. deviceType stays null when that is not an element.
			Node device = service.getParentNode().getParentNode();
			String deviceType = device instanceof Element ? text((Element) device, "deviceType") : null;
			String[] s = { deviceType, text(service, "serviceType"), text(service, "controlURL") };
			services.add(s);
			String scpd = text(service, "SCPDURL");
			if (scpd == null)
				continue;
			try {
				// An SCPD that fails is kept as an .error entry and does not stop the others.
				// Entry index i matches the services index.
				keep("scpd" + i + ".xml", fetch(new URL(base, scpd), null, null));
			} catch (IOException e) {
				keep("scpd" + i + ".error", e.toString().getBytes());
			}
		}
	}

	/**
	 * Calls a SOAP action without arguments on every service of the given type
	 * (e.g. "WANCommonInterfaceConfig") of devices of the given type ("*" for
	 * any). The answers are kept under label; returns the last answer, or null
	 * if no call succeeded.
	 */
	public synchronized String call(String label, String deviceType, String service, String action) {
		String result = null;
		for (int i = 0; i < services.size(); i++) {
			String[] s = services.get(i);
			// The colons make the name match whole. "WANIPConnection" matches
			// "urn:schemas-upnp-org:service:WANIPConnection:1" but not a longer service name that
			// starts with it.
			if (s[1] == null || s[2] == null || s[1].indexOf(":service:" + service + ":") < 0)
				continue;
			// deviceType is matched as a substring of the device's type.
			if (!deviceType.equals("*") && (s[0] == null || s[0].indexOf(deviceType) < 0))
				continue;
			String body = "<?xml version=\"1.0\"?>\r\n"
					+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
					+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
					+ "<s:Body><u:" + action + " xmlns:u=\"" + s[1] + "\"></u:" + action + ">"
					+ "</s:Body></s:Envelope>\r\n";
			// The names.size() prefix keeps entry names unique; ZipOutputStream throws on a
			// duplicate entry name.
			String name = "call" + names.size() + "_" + label + "_" + service + "_" + action;
			try {
				// The SOAPAction header is the quoted "serviceType#action".
				byte[] answer = fetch(new URL(base, s[2]), "\"" + s[1] + "#" + action + "\"", body);
				keep(name + ".xml", answer);
				result = new String(answer, "UTF-8");
			} catch (IOException e) {
				Debug.debug("UPnP call " + action + " failed: " + e);
				keep(name + ".error", e.toString().getBytes());
			}
		}
		return result;
	}

	/**
	 * A zip of every document fetched and every call answer.
	 */
	public synchronized byte[] produceZip() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ZipOutputStream zip = new ZipOutputStream(out);
			for (int i = 0; i < names.size(); i++) {
				zip.putNextEntry(new ZipEntry(names.get(i)));
				zip.write(contents.get(i));
				zip.closeEntry();
			}
			zip.close();
		} catch (IOException e) {
			Debug.debug("Could not zip UPnP data: " + e);
		}
		// If zipping fails, the bytes written so far are returned, possibly an incomplete zip.
		return out.toByteArray();
	}

	void keep(String name, byte[] content) {
		names.add(name);
		contents.add(content);
	}

	/**
	 * GET url, or POST a SOAP body when soapAction is given; returns the body
	 * of the answer (of an error answer too: a SOAP fault says why).
	 */
	static byte[] fetch(URL url, String soapAction, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		if (soapAction != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			conn.setRequestProperty("SOAPAction", soapAction);
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		try {
			int code = conn.getResponseCode();
			// For 4xx and 5xx the error stream is read, so a SOAP fault body is kept. A null
			// stream becomes an IOException.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null)
				throw new IOException("HTTP " + code);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			// The size is checked before each read, so up to 4095 bytes past MAX_DOC can come
			// through: at most 262,144 + 4,095 bytes.
			while (buf.size() < MAX_DOC && (n = in.read(b)) >= 0)
				buf.write(b, 0, n);
			in.close();
			return buf.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	/** Text of the first child element of e with the given tag, or null. */
	static String text(Element e, String tag) {
		// Looks at direct children only and returns the first match, trimmed.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && tag.equals(((Element) n).getTagName()))
				return n.getTextContent().trim();
		return null;
	}
}
