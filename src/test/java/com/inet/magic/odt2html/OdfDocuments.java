/*
 * Builds minimal ODF text packages as byte arrays for the tests. text wraps a body fragment in a
 * content.xml that declares the office, text and table namespaces. zip packs that content.xml, or
 * none at all, together with a mimetype entry and a manifest.
 */
package com.inet.magic.odt2html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Makes ODF text documents for the tests.
 */
public final class OdfDocuments {

    /**
     * Written both as the mimetype entry and as the media type of the root in the manifest, so the
     * two agree.
     */
    private static final String MIME_TYPE = "application/vnd.oasis.opendocument.text";

    /**
     * Only static helpers; no instances.
     */
    private OdfDocuments() {
    }

    /**
     * @param body the XML inside office:text, with the prefixes office, text and table
     * @return an .odt with the entries mimetype, content.xml and META-INF/manifest.xml
     */
    public static byte[] text(String body) throws IOException {
        // The body is inserted unescaped, so it must be well-formed XML using these prefixes.
        // Declaring table here is what lets table markup appear in a body.
        return zip("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<office:document-content"
            + " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
            + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
            + " xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\" office:version=\"1.2\">"
            + "<office:body><office:text>" + body + "</office:text></office:body></office:document-content>");
    }

    /**
     * @param content the content.xml, or null for a document without it
     * @return the zip
     */
    public static byte[] zip(String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // ODF expects mimetype as the first entry and uncompressed, so a package can be
            // recognised by its leading bytes.
            byte[] mimeType = MIME_TYPE.getBytes(StandardCharsets.US_ASCII);
            ZipEntry entry = new ZipEntry("mimetype");
            // A STORED entry needs its size and CRC-32 set before putNextEntry, or ZipOutputStream
            // throws a ZipException.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(mimeType.length);
            CRC32 crc = new CRC32();
            crc.update(mimeType);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(mimeType);
            // With null no content.xml is written, though the manifest below still lists it.
            if (content != null) {
                zip.putNextEntry(new ZipEntry("content.xml"));
                zip.write(content.getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
            zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">"
                + "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"" + MIME_TYPE + "\"/>"
                + "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>"
                + "</manifest:manifest>").getBytes(StandardCharsets.UTF_8));
        }
        // Read after the try block, because closing the ZipOutputStream writes the central
        // directory that makes the bytes a readable zip.
        return bytes.toByteArray();
    }
}
