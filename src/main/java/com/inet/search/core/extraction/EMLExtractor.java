/*
 * Pulls indexable text out of a raw e-mail. extractText(byte[]) parses the bytes as a MIME
 * message; getBody and bodyPartParser collect inline text parts keyed by their full content type;
 * getBodyHTML picks an HTML body or converts a plain one to HTML; HTMLParser then turns that HTML
 * into text. The encoding field links these steps: getBody sets it only for a message whose top
 * level is text, and extractText passes it to HTMLParser. The header methods and the stream
 * overload throw, and the File overload returns null.
 */
package com.inet.search.core.extraction;

import com.inet.base.logging.INetLogger;
import com.inet.search.core.extraction.html.HTMLParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.htmlparser.util.ParserException;

public class EMLExtractor implements Extractor {
    static final INetLogger logger = INetLogger.getLogger(EMLExtractor.class);
    
    private static final String DEFAULT_CHARSET    = "UTF-8";
    private static final String ASCII_CHARSET      = "ASCII";
    /**
     * Starts as UTF-8 and persists across calls on the same instance. A multipart message does not
     * update it, so it keeps the value left by the previous single-part message.
     */
    private String              encoding           = DEFAULT_CHARSET;

    public HeaderMetaData extractHeader(File file) throws ExtractionException {
        throw new ExtractionException("This function is not supported.");
    }

    public HeaderMetaData extractHeader(InputStream istream) throws ExtractionException {
        throw new ExtractionException("This function is not supported.");
    }

    public HeaderMetaData extractHeader(byte[] data) throws ExtractionException {
        throw new ExtractionException("This function is not supported.");
    }

    /**
     * Returns null instead of throwing, unlike the other unsupported overloads.
     */
    public String extractText(File file) throws ExtractionException {
        return null;
    }

    public String extractText(InputStream istream) throws ExtractionException {
        throw new ExtractionException("This function is not supported.");
    }

    public String extractText(byte[] data) throws ExtractionException {
        try {
            
            // The whole array is parsed as one MIME message; parse failures surface as
            // MessagingException.
            MimeMessage message= new MimeMessage(null, new ByteArrayInputStream(data));
            encoding    = encoding==null?"ISO-8859-1":encoding;
            return HTMLParser.extractText(getBodyHTML(message), encoding);
        }
        catch (MessagingException e) {
            logger.error("Could not parse the content, message: ["+e.getMessage()+"]", e);
            throw new ExtractionException(e);
        }
        catch (ParserException e) {
            logger.error("Could not parse the content, message: ["+e.getMessage()+"]", e);
            throw new ExtractionException(e);
        }
        catch (UnsupportedEncodingException e) {
            logger.error("Could not parse the context, message: ["+e.getMessage()+"]", e);
            throw new ExtractionException(e);
        } catch (Exception e) {
            logger.error("Could not parse the context, message: ["+e.getMessage()+"]", e);
            throw new ExtractionException(e);
        }
    }
    
    /**
     * Returns the HTML body of the message, preferring a text/html part over text/plain.
     * @param m
     * @throws MessagingException
     * @throws IOException
     */
    private String getBodyHTML(Message m) throws MessagingException, IOException {
        
        Hashtable<String, String> bodyText = getBody(m);
        String html = null;
        // The Hashtable's iteration order is unspecified, but HTML still wins: plain text is
        // converted only while no HTML has been seen, and an HTML entry always overwrites. Keys
        // carry parameters, hence startsWith; with "text/plain; charset=utf-8" and "text/html;
        // charset=utf-8" present, the HTML text is returned.
        for (String cType : bodyText.keySet()) {
            // When only plain text exists, its raw text is wrapped as HTML with the default
            // charset; with no text entry at all the result stays null.
            if(html==null&&cType.startsWith("text/plain")) html    = HTMLParser.textToHtml(bodyText.get(cType), "iDesk-View", null, DEFAULT_CHARSET);
            if(cType.startsWith("text/html"))                       html    = bodyText.get(cType);
        }
        return html;
    }
    
    /**
     * @param m
     * @return the text bodies of the message keyed by content type
     * @throws MessagingException
     * @throws IOException
     */
    private Hashtable<String, String> getBody(Message m) throws MessagingException, IOException {

        Hashtable<String, String> bodyText = new Hashtable<String, String>();
        
        // A message whose own type is text is read as a single body; anything else is treated as a
        // multipart container.
        if (isBodyText(m)) {
            String cType = m.getContentType();
            boolean isPlain = isPlain(m);
            String charset = getCharset(cType);
            StringBuffer sb = new StringBuffer();
            BufferedReader instream = getTextReader(m);
            String line = null;
            // readLine drops line endings. Plain text gets a newline back after each line, while
            // HTML and other text types are joined directly, so lines "a" and "b" become "a\nb" or
            // "ab".
            while ( (line = instream.readLine()) != null) {
                if(isPlain) {
                    sb.append(line+'\n');
                }
                else {
                    sb.append(line);
                }
            }
            // Records the charset for extractText, lowercased by getCharset; with no charset
            // parameter UTF-8 is used.
            encoding    = charset==null?"UTF-8":charset;
            
            // Plain text is stored raw, as for the parts below; getBodyHTML turns it into HTML once.
            bodyText.put(cType, sb.toString());
        }
        else {
            // Only top-level parts that are text or multipart are visited, so a body inside a
            // multipart/related or other nested multipart is found too.
            Multipart mp = (Multipart) m.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart bp = mp.getBodyPart(i);
                if (isBodyText(bp) || (isMultipart(bp))) {
                    bodyPartParser(bp, bodyText);
                }
            }
        }
        return bodyText;
    }

    /**
     * Collects inline text parts, descending into multipart containers.
     * @param p
     * @param bodyText
     * @throws MessagingException
     * @throws IOException
     */
    private void bodyPartParser(Part p, Hashtable<String, String> bodyText) throws MessagingException,
                                                                                   IOException {
        // Parts that have a disposition other than inline, such as attachments, are skipped.
        if (isBodyText(p) && (p.getDisposition() == null || Part.INLINE.equalsIgnoreCase(p.getDisposition()))) {
            String cType = p.getContentType();
            
            // Only the first part for each exact content-type string is kept. A second
            // "text/plain; charset=utf-8" part is skipped, but one with a different charset
            // parameter is stored under its own key.
            if (bodyText.containsKey(cType)) {
                return;
            }
            
            boolean isPlain = isPlain(p);
            String charset = getCharset(cType);
            StringBuffer sb = new StringBuffer();
            BufferedReader instream = getTextReader(p);
            String line = null;
            while ( (line = instream.readLine()) != null) {
                if(isPlain) {
                    sb.append(line+'\n');
                }
                else {
                    sb.append(line);
                }
            }
            if(isPlain)  bodyText.put(cType, HTMLParser.textToHtml(sb.toString(), "iDesk-View", null, charset==null?DEFAULT_CHARSET:charset));
            bodyText.put(cType, sb.toString());
        }
        else {
            // Nested multiparts of any kind are walked here, as at the top level.
            if (isMultipart(p) || (isAlternative(p))) {
                // The content is cast to Multipart, and nested parts pass the same
                // text-or-multipart filter before recursing.
                Multipart mp = (Multipart) p.getContent();
                int count = mp.getCount();
                for (int i = 0; i < count; i++) {
                    BodyPart bp = mp.getBodyPart(i);
                    if (isBodyText(bp) || (isMultipart(bp))) {
                        bodyPartParser(bp, bodyText);
                    }
                }
            }
        }
    }

    /**
     * Opens a reader for the part using its charset, falling back to ASCII.
     * @param p
     * @return
     * @throws MessagingException
     */
    private BufferedReader getTextReader(Part p) throws MessagingException {
        try {
            InputStream inputStream = p.getInputStream();
            String charset = getCharset(p.getContentType());
            String encoding = null;
            
            // The MIME charset name is mapped to a Java charset name, with UTF-8 when the part
            // names none.
            if (charset != null) {
                encoding = MimeUtility.javaCharset(charset);
            }
            else {
                encoding    = MimeUtility.javaCharset(DEFAULT_CHARSET);
            }
            
            InputStreamReader reader = null;
            try {
                reader = new InputStreamReader(inputStream, encoding);
            }
            catch (UnsupportedEncodingException uee) {
                reader = null;
            }
            catch (IllegalArgumentException iae) {
                reader = null;
            }
            // An unknown or illegal charset name falls back to ASCII on the same, still unread
            // stream.
            if (reader == null) {
                encoding = MimeUtility.javaCharset(ASCII_CHARSET);
                reader = new InputStreamReader(inputStream, encoding);
            }
            return new BufferedReader(reader);
        }
        catch (IOException ioe) {
            // I/O errors become MessagingException, so callers handle one exception type.
            throw new MessagingException(ioe.toString());
        }
    }

    /**
     * @param type content type
     * @return the charset parameter, or null
     * @throws MessagingException
     */
    private String getCharset(String type) throws MessagingException {
        // The whole type is lowercased first, so the charset comes back lowercase as well: "UTF-8"
        // is returned as "utf-8". A malformed type throws a MessagingException subclass.
        ContentType cType = new ContentType(type.toLowerCase());
        String charset = cType.getParameter("charset");
        return charset;
    }

    private boolean isBodyText(Part p) {
        return isText(p);
    }

    private boolean isText(Part p) {
        // A failure while reading the type counts as no match here and in the sibling checks, so
        // such a part is skipped rather than aborting extraction.
        try {
            return p.isMimeType("text/*");
        }
        catch (Exception ex) {
            return false;
        }
    }

    private boolean isAlternative(Part p) {
        try {
            return p.isMimeType("multipart/alternative");
        }
        catch (Exception ex) {
            return false;
        }
    }

    private boolean isPlain(Part p) {
        try {
            return p.isMimeType("text/plain");
        }
        catch (Exception ex) {
            return false;
        }
    }

    private boolean isMultipart(Part m) {
        try {
            return m.isMimeType("multipart/*");
        }
        catch (Exception ex) {
            return false;
        }
    }

}
