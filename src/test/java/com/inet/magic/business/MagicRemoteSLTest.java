/*
 * Starts a host once for the class and looks up the deployed transform bean through JNDI. It
 * checks the HTML the bean writes for an ODF text document built in memory and for an RTF document
 * converted through the office process the extension provides. Bytes that are no zip are also
 * tried.
 */
package com.inet.magic.business;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.base.ejb.exception.EJBException;
import com.inet.magic.odf.core.DocumentFormat;
import com.inet.magic.odf.connection.OfficeProcess;
import com.inet.magic.odt2html.OdfDocuments;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.naming.InitialContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.jboss.JBossHost;

/**
 * Transforming documents to HTML through the bean the host deploys.
 */
@ExtendWith(OfficeProcess.Resolver.class)
public class MagicRemoteSLTest {

    /**
     * Shared by all tests; set in start and released in stop.
     */
    private static JBossHost host;

    private static MagicRemoteSL magic;

    @BeforeAll
    public static void start() throws Exception {
        host = JBossHost.start();
        // The lookup needs the running host, so it comes after JBossHost.start.
        magic = (MagicRemoteSL)new InitialContext().lookup("MagicRemoteSLBean/local");
    }

    @AfterAll
    public static void stop() throws Exception {
        host.stop();
    }

    @Test
    public void transformsAnOdfTextDocument() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Covers a level-2 heading, an inline span, a list and a table. The expected HTML drops
        // the span around its text and turns the list into ul and li.
        magic.transform(out, OdfDocuments.text("<text:h text:outline-level=\"2\">Quarterly report</text:h>"
            + "<text:p>Sales rose by <text:span>ten</text:span> percent.</text:p>"
            + "<text:list><text:list-item><text:p>North</text:p></text:list-item></text:list>"
            + "<table:table><table:table-row><table:table-cell><text:p>A1</text:p></table:table-cell></table:table-row></table:table>"));
        String html = out.toString(StandardCharsets.UTF_8);
        assertTrue(html.contains("<h2>Quarterly report</h2><p>Sales rose by ten percent.</p>"
            + "<ul><li><p>North</p></li></ul><table><tr><td><p>A1</p></td></tr></table>"), html);

        // Input that is no zip reaches the caller as an EJBException.
        assertThrows(EJBException.class, () -> magic.transform(new ByteArrayOutputStream(), "not a zip".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void transformsAnRtfDocumentThroughTheOfficeProcess(OfficeProcess office) throws Exception {
        // Hands the pipe name of the shared office process to the bean through its system property
        // before the call.
        System.setProperty(MagicRemoteSLBean.PIPE_NAME_PROPERTY, office.getPipeName());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        magic.transform(out, "{\\rtf1\\ansi{\\fonttbl\\f0 Times;}\\f0 Minutes of the meeting\\par The budget was approved.\\par}"
            .getBytes(StandardCharsets.US_ASCII), DocumentFormat.RTF);
        String html = out.toString(StandardCharsets.UTF_8);
        // Each \par closes a paragraph, giving two p elements.
        assertTrue(html.contains("<p>Minutes of the meeting</p><p>The budget was approved.</p>"), html);
    }
}
