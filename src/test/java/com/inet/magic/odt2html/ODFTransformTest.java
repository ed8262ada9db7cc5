/*
 * Checks the error cases of the ODF transform. Non-zip input, a zip without content.xml and
 * malformed XML all end in a ProcessingException. A document naming office.dtd still transforms,
 * and a stylesheet path that cannot be loaded ends in a ConfigurationException.
 */
package com.inet.magic.odt2html;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.magic.odf.ConfigurationException;
import com.inet.magic.odf.ProcessingException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * What the transform does with sources that are no ODF document, an old document naming a DTD, and a missing
 * stylesheet.
 */
public class ODFTransformTest {

    @Test
    public void sourcesAndStylesheet() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ODFTransform transform = new ODFTransform();
        assertThrows(ProcessingException.class, () -> transform.transform(out, "not a zip".getBytes(StandardCharsets.US_ASCII), new Date()));
        // A null content gives a zip with mimetype and manifest but no content.xml.
        assertThrows(ProcessingException.class, () -> transform.transform(out, OdfDocuments.zip(null), new Date()));
        // The content.xml is XML that is never closed.
        assertThrows(ProcessingException.class, () -> transform.transform(out, OdfDocuments.zip("<broken"), new Date()));

        // the DTD that OpenOffice 1.x documents name is not there; ResolveDTD answers for it
        transform.transform(out, OdfDocuments.zip("<?xml version=\"1.0\"?>\n<!DOCTYPE office:document-content PUBLIC"
            + " \"-//OpenOffice.org//DTD OfficeDocument 1.0//EN\" \"office.dtd\">\n"
            + "<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
            + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\"><office:body><office:text>"
            + "<text:p>old<text:s/>document</text:p></office:text></office:body></office:document-content>"), new Date());
        // The text:s element becomes a single space between the two words.
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("<p>old document</p>"), out.toString(StandardCharsets.UTF_8));

        // Only the stylesheet name is overridden, so the failure below comes from loading
        // META-INF/missing.xsl.
        ODTransform missing = new ODTransform() {
            @Override
            public String getXsltFileName() {
                return "META-INF/missing.xsl";
            }
        };
        // A stylesheet problem surfaces as a ConfigurationException, unlike bad input above.
        assertThrows(ConfigurationException.class, () -> missing.transform(out, OdfDocuments.text("<text:p>x</text:p>"), new Date()));
    }
}
