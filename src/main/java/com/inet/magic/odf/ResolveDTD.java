package com.inet.magic.odf;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Для работы с XML-файлами. Без этого происходит сбой при ошибке в dtd-схеме.
 */
public class ResolveDTD implements EntityResolver {
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// Any DTD reference is answered with a one-space document, so the parser neither fetches
		// nor validates it. Other entities return null and are resolved the default way.
		if (systemId.endsWith(".dtd")) {
			StringReader stringInput = new StringReader(" ");
			return new InputSource(stringInput);
		}
		return null;
	}
	
}
