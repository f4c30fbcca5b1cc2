package com.velvotro.android.data.parsers;

import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a mobilereq answer, &lt;responses&gt;&lt;response a="…" b="…"/&gt;…&lt;/responses&gt;: each
 * response's attributes become one Hashtable.
 */
public class PMResponsesParser extends DefaultHandler {

	private final ArrayList<Hashtable> mResponses = new ArrayList<Hashtable>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String name = localName.length() > 0 ? localName : qName;
		if (name.equals("response")) {
			Hashtable<String, String> response = new Hashtable<String, String>();
			for (int i = 0; i < attributes.getLength(); i++) {
				String key = attributes.getLocalName(i).length() > 0 ? attributes.getLocalName(i) : attributes.getQName(i);
				response.put(key, attributes.getValue(i));
			}
			mResponses.add(response);
		}
	}

	/** The responses, or null when the answer held none. */
	public ArrayList<Hashtable> getResponses() {
		return mResponses.isEmpty() ? null : mResponses;
	}
}
