/*
 * Extracts text through the providers that the shipped IndexerEngine settings map to file
 * extensions, and also calls some extractors directly. Test strings are encoded as ISO-8859-1, so
 * each character becomes one byte. The tests cover stripping of HTML tags and scripts and decoding
 * of entities, choosing the body part of a MIME mail, ODF text, a UTF-8 character that spans a
 * read boundary, and the exceptions raised for input that cannot be read.
 */
package com.inet.search.core.extraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.magic.odt2html.OdfDocuments;
import com.inet.search.core.IndexerEngine;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Extracting the text of plain text, HTML and mails through the configured providers.
 */
public class ExtractorTest {

    /**
     * Each call builds a new engine and loads the settings again. getProvider returns null for an
     * extension that is not configured, so such an extension would fail here with a
     * NullPointerException.
     */
    private static String extract(String extension, String data) throws Exception {
        IndexerEngine engine = new IndexerEngine();
        engine.init();
        return engine.getProvider(extension).getExtractor().extractText(data.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void textHtmlAndMail() throws Exception {
        assertEquals("plain words", extract("txt", "plain words"));

        // Script content must not appear in the text, and the &amp; entity must come out as "&".
        String html = extract("html", "<html><head><title>T</title><script>var hidden = 1;</script></head>"
            + "<body><h1>Heading</h1><p>First &amp; second</p></body></html>");
        assertTrue(html.contains("Heading"), html);
        assertTrue(html.contains("First & second"), html);
        assertFalse(html.contains("hidden"), html);

        // In multipart/alternative, only the HTML part supplies the text; the plain-text
        // alternative must not appear.
        String mail = "From: anna@example.org\r\nSubject: Hello\r\nMIME-Version: 1.0\r\n"
            + "Content-Type: multipart/alternative; boundary=\"b1\"\r\n\r\n"
            + "--b1\r\nContent-Type: text/plain; charset=us-ascii\r\n\r\nplain body <not a tag>\r\n"
            + "--b1\r\nContent-Type: text/html; charset=us-ascii\r\n\r\n<html><body><p>html <b>body</b></p></body></html>\r\n"
            + "--b1--\r\n";
        String text = extract("eml", mail);
        assertTrue(text.contains("html body"), text);
        assertFalse(text.contains("plain body"), text);

        // A single-part plain mail keeps its body as it is, so "<two>" is not treated as a tag.
        String plainMail = "Subject: Plain\r\nContent-Type: text/plain; charset=us-ascii\r\n\r\nline one\r\nline <two>\r\n";
        String plain = extract("eml", plainMail);
        assertTrue(plain.contains("line one"), plain);
        assertTrue(plain.contains("line <two>"), plain);
    }

    @Test
    public void bodyInNestedOrInlineParts() throws Exception {
        // The HTML body sits in a multipart/related inside a multipart/mixed, next to an image
        // part. The extractor has to descend into the nested multipart to find it.
        String related = "Subject: Related\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"m1\"\r\n\r\n"
            + "--m1\r\nContent-Type: multipart/related; boundary=\"r1\"\r\n\r\n"
            + "--r1\r\nContent-Type: text/html; charset=us-ascii\r\n\r\n<html><body><p>related body</p></body></html>\r\n"
            + "--r1\r\nContent-Type: image/png\r\nContent-Transfer-Encoding: base64\r\n\r\niVBORw0KGgo=\r\n--r1--\r\n--m1--\r\n";
        String text = extract("eml", related);
        assertTrue(text.contains("related body"), text);

        // The inline text part counts as the body, while the text of the attachment part must be
        // left out.
        String inline = "Subject: Inline\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"m2\"\r\n\r\n"
            + "--m2\r\nContent-Type: text/plain; charset=us-ascii\r\nContent-Disposition: inline\r\n\r\ninline body\r\n"
            + "--m2\r\nContent-Type: text/plain; name=\"a.txt\"\r\nContent-Disposition: attachment; filename=\"a.txt\"\r\n\r\nattached\r\n--m2--\r\n";
        text = extract("eml", inline);
        assertTrue(text.contains("inline body"), text);
        assertFalse(text.contains("attached"), text);

        // The text that follows a nested span must survive, so a child element does not cut the
        // rest of the paragraph.
        String odt = new OOoExtractor().extractText(OdfDocuments.text("<text:p>before <text:span>bold</text:span> after</text:p>"));
        assertTrue(odt.contains("after"), odt);
    }

    @Test
    public void textStreamKeepsACharacterAcrossTheReadBoundary() throws Exception {
        // 1023 one-byte characters put the two bytes of é at byte positions 1023 and 1024. The
        // result must equal decoding the whole array at once.
        byte[] bytes = ("x".repeat(1023) + "\u00e9").getBytes(StandardCharsets.UTF_8);
        assertEquals(new String(bytes), new TextExtractor().extractText(new ByteArrayInputStream(bytes)));
    }

    @Test
    public void unsupportedSources() throws Exception {
        EMLExtractor mail = new EMLExtractor();
        // An empty header, a missing file and an unreadable ODF source must each fail with
        // ExtractionException.
        assertThrows(ExtractionException.class, () -> mail.extractHeader(new byte[0]));
        assertThrows(ExtractionException.class, () -> new HTMLExtractor().extractText(new java.io.File("no/such.html")));
        assertThrows(ExtractionException.class, () -> new OOoExtractor().extractText(OdfDocuments.zip(null)));
    }
}
