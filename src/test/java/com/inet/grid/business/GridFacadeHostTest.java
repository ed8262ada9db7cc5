/*
 * Runs the grid facade end to end: JBossHost deploys the beans, the tests look up the local facade
 * through JNDI, and each call goes to the grid the host starts. Documents are saved, loaded,
 * converted, indexed, searched, copied, updated, expired, deleted and uploaded, and missing uuids
 * give empty results instead of exceptions. Index changes only become visible to search after
 * host.drain(). Data and index directories lie in a JUnit temporary directory, and startWithALogin
 * runs last because it restarts the host.
 */
package com.inet.grid.business;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.grid.core.GridFactory;
import com.inet.grid.data.ContentDTO;
import com.inet.grid.data.DataFormat;
import com.inet.grid.data.GridSupportInfo;
import com.inet.grid.data.impl.SearchResultDTO;
import com.inet.magic.odt2html.OdfDocuments;
import com.inet.magic.service.IndexerServiceManagement;
import com.inet.search.metadata.PaperworkHeaderDTO;
import com.inet.search.metadata.ResultPaperworkDTO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import javax.naming.InitialContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.jboss.JBossHost;

/**
 * The grid jobs through the facade the host deploys, run on the grid its loader starts.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class GridFacadeHostTest {

    @TempDir
    static Path dir;

    /**
     * Shared by all tests; startWithALogin replaces it, and stop() then shuts down the newer host.
     */
    private static JBossHost host;

    /**
     * The local view of the facade, looked up again on every start.
     */
    private static GridFacadeSL grid;

    /**
     * Also called by startWithALogin after the host has been stopped.
     */
    @BeforeAll
    public static void start() throws Exception {
        // Both directories are set before the host starts, so the grid and the indexer see them
        // when they start.
        System.setProperty(MetaDataInfoSLBean.DATA_DIR, dir.resolve("grid").toString());
        System.setProperty(IndexerServiceManagement.INDEX_DIR, dir.resolve("index").toString());
        host = JBossHost.start();
        // The local JNDI name of the facade bean; the remote one is used in remoteViews.
        grid = (GridFacadeSL)new InitialContext().lookup("GridFacadeSLBean/local");
    }

    @AfterAll
    public static void stop() throws Exception {
        host.stop();
    }

    /**
     * All text in these tests is stored as UTF-8 and decoded the same way.
     */
    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] serialized(Serializable object) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream flushes it, which must happen before toByteArray or the array may be
        // incomplete.
        try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
            objects.writeObject(object);
        }
        return out.toByteArray();
    }

    /**
     * The metadata that index() receives in serialized form and that search returns for a hit.
     */
    private static PaperworkHeaderDTO header(String uuid, String subject, String author) {
        PaperworkHeaderDTO header = new PaperworkHeaderDTO();
        header.setUuid(uuid);
        header.setSubject(subject);
        header.setAuthor(author);
        return header;
    }

    @Test
    public void saveAndLoad() throws Exception {
        // save answers with the uuid it was given.
        assertEquals("save-1", grid.save("save-1", bytes("the report"), DataFormat.PLAIN_TEXT));
        ContentDTO content = grid.loadContent("save-1");
        assertEquals("the report", new String(content.getContent(), StandardCharsets.UTF_8));
        assertEquals(DataFormat.PLAIN_TEXT, content.getFormat());
    }

    @Test
    public void saveAndLoadACommaSeparatedFile() throws Exception {
        // The format is looked up by the extension "csv" and matches DataFormat.CSV, which is
        // asked for when loading.
        grid.save("csv-1", bytes("month,total"), DataFormat.getDataformat("csv"));
        ContentDTO content = grid.loadContent("csv-1", DataFormat.CSV);
        assertEquals("month,total", new String(content.getContent(), StandardCharsets.UTF_8));
        assertEquals("csv", content.getFormat().getExtension());
    }

    @Test
    public void loadInAnotherFormat() throws Exception {
        // An OpenDocument text whose body is a heading at outline level 2; the HTML conversion is
        // expected to turn it into an h2 element.
        grid.save("odt-1", OdfDocuments.text("<text:h text:outline-level=\"2\">Minutes</text:h>"), DataFormat.OPEN_OFFICE_WORD);
        ContentDTO html = grid.loadContent("odt-1", DataFormat.HTML);
        assertEquals(DataFormat.HTML, html.getFormat());
        assertTrue(new String(html.getContent(), StandardCharsets.UTF_8).contains("<h2>Minutes</h2>"));
        // No conversion to PDF is expected here, and the result is empty content, not an
        // exception.
        assertTrue(grid.loadContent("odt-1", DataFormat.PDF).isEmpty());
    }

    @Test
    public void fastHTML() throws Exception {
        grid.save("odt-2", OdfDocuments.text("<text:p>The budget was approved.</text:p>"), DataFormat.OPEN_OFFICE_WORD);
        assertTrue(new String(grid.fastHTML("odt-2").getContent(), StandardCharsets.UTF_8).contains("<p>The budget was approved.</p>"));
    }

    @Test
    public void saveExpiredAndDeleteExpired() throws Exception {
        // A document saved as expired, with metadata in the index.
        grid.saveExpired("expired-1", bytes("draft"), DataFormat.PLAIN_TEXT);
        grid.index("expired-1", serialized(header("expired-1", "Draft", "erin")));
        grid.save("kept-1", bytes("final"), DataFormat.PLAIN_TEXT);
        // Only the document saved with saveExpired counts as expired at the current time, so one
        // is removed and kept-1 stays.
        assertEquals(1, grid.expired(new Date()));
        // Lets the host finish its pending work before the index is searched.
        host.drain();
        assertTrue(grid.loadContent("expired-1").isEmpty());
        // Search arguments are the query text, three filters that are left empty here, the start
        // position and the page size; getMaxResult is the total number of hits.
        assertEquals(0, grid.search("draft", null, null, null, 0, 10).getMaxResult());
        assertEquals("final", new String(grid.loadContent("kept-1").getContent(), StandardCharsets.UTF_8));
    }

    @Test
    public void copy() throws Exception {
        grid.save("copy-1", bytes("original"), DataFormat.PLAIN_TEXT);
        // The copy gets a new uuid and the same content.
        String copy = grid.copy("copy-1");
        assertNotEquals("copy-1", copy);
        assertEquals("original", new String(grid.loadContent(copy).getContent(), StandardCharsets.UTF_8));
    }

    @Test
    public void update() throws Exception {
        grid.save("update-1", bytes("old"), DataFormat.PLAIN_TEXT);
        // update answers with the uuid of the changed document.
        assertEquals("update-1", grid.update("update-1", bytes("new")));
        assertEquals("new", new String(grid.loadContent("update-1").getContent(), StandardCharsets.UTF_8));
    }

    @Test
    public void delete() throws Exception {
        grid.save("delete-1", bytes("the shredded memo"), DataFormat.PLAIN_TEXT);
        grid.index("delete-1", serialized(header("delete-1", "Memo", "dave")));
        host.drain();
        // Before the delete the document can be found, so the zero hits afterwards come from the
        // delete itself.
        assertEquals(1, grid.search("shredded", null, null, null, 0, 10).getMaxResult());
        grid.delete("delete-1");
        host.drain();
        assertTrue(grid.loadContent("delete-1").isEmpty());
        assertEquals(0, grid.search("shredded", null, null, null, 0, 10).getMaxResult());
    }

    @Test
    public void findTheNodeOfADocument() throws Exception {
        // 256 zero bytes of an unknown format.
        grid.save("find-1", new byte[256], DataFormat.UNKNOWN);
        // existed answers with the size in bytes of the stored document, and -1 when there is
        // none.
        assertEquals(256L, grid.existed("find-1"));
    }

    @Test
    public void indexAndSearch() throws Exception {
        grid.save("index-1", bytes("the budget of the lease"), DataFormat.PLAIN_TEXT);
        assertEquals("index-1", grid.index("index-1", serialized(header("index-1", "Lease", "carla"))));
        // This overload indexes subject, content, header and format in one call without an earlier
        // save.
        assertEquals("index-2", grid.index("index-2", "Invoice", bytes("the invoice, over budget"), serialized(header("index-2", "Invoice", "bob")), DataFormat.PLAIN_TEXT));
        host.drain();

        SearchResultDTO found = grid.search("budget", null, null, null, 0, 10);
        assertEquals(2, found.getMaxResult());
        // The page token for one node that supplied both hits: node 1 at position 2.
        assertEquals("1:2", found.getKeySerial());
        // Hits are ordered by descending score.
        assertTrue(found.getLstResult().get(0).getScore() >= found.getLstResult().get(1).getScore());
        // The second argument filters by author, so only carla's lease remains.
        ResultPaperworkDTO hit = (ResultPaperworkDTO)grid.search("budget", "carla", null, null, 0, 10).getLstResult().get(0);
        assertEquals("index-1", hit.getUuid());
        assertEquals("Lease", hit.getSubject());
        // An empty query with an HTML sample document as the third filter and its type "html"; the
        // text of the sample finds the invoice.
        assertEquals("index-2", grid.search("", null, null, bytes("<p>an <b>invoice</b></p>"), "html", 0, 10).getLstResult().get(0).getUuid());
    }

    @Test
    public void indexAnOpenDocumentText() throws Exception {
        byte[] odt = OdfDocuments.text("<text:p>The quarterly <text:span>forecast</text:span></text:p>");
        grid.save("odt-3", odt, DataFormat.OPEN_OFFICE_WORD);
        grid.index("odt-3", serialized(header("odt-3", "Projection", "frank")));
        // Both documents get the same subject, but only the OpenDocument text is expected in the
        // index.
        grid.save("unknown-1", bytes("quarterly"), DataFormat.UNKNOWN);
        grid.index("unknown-1", serialized(header("unknown-1", "Projection", "frank")));
        host.drain();

        assertEquals("odt-3", grid.search("quarterly", null, null, null, 0, 10).getLstResult().get(0).getUuid());
        // One match for the shared subject shows that the document of unknown format is not in the
        // index.
        assertEquals(1, grid.search("", null, "Projection", null, 0, 10).getMaxResult());
        // Search by an OpenDocument sample whose word sits inside a span in the indexed document.
        assertEquals(1, grid.search("", null, null, OdfDocuments.text("<text:p>forecast</text:p>"), "odt", 0, 10).getMaxResult());
    }

    @Test
    public void remoteViews() throws Exception {
        // The remote views use their own JNDI names, and MetaDataInfo is a second bean used only
        // to count documents.
        GridFacadeRemoteSL remote = (GridFacadeRemoteSL)new InitialContext().lookup("GridFacadeSLBean/remote");
        MetaDataInfoRemoteSL documents = (MetaDataInfoRemoteSL)new InitialContext().lookup("MetaDataInfoSLBean/remote");
        int count = documents.count();
        assertEquals("remote-1", remote.save("remote-1", bytes("sent from afar"), DataFormat.PLAIN_TEXT));
        assertEquals("sent from afar", new String(remote.loadContent("remote-1").getContent(), StandardCharsets.UTF_8));
        // A save through the remote facade adds one document.
        assertEquals(count + 1, documents.count());
    }

    @Test
    public void uploadAndFetch() throws Exception {
        // upload stores the bytes under a new uuid; upload(uuid) reads them back.
        String uuid = grid.upload(bytes("uploaded bytes"));
        assertEquals("uploaded bytes", new String(grid.upload(uuid), StandardCharsets.UTF_8));
        // With true the stored bytes come back GZIP-compressed.
        byte[] compressed = grid.upload(uuid, true);
        assertArrayEquals(bytes("uploaded bytes"), new GZIPInputStream(new ByteArrayInputStream(compressed)).readAllBytes());
    }

    @Test
    public void uuidOfASupportInfo() throws Exception {
        GridSupportInfo info = new GridSupportInfo();
        // getUUID reads the uuid back from a serialized GridSupportInfo.
        assertEquals(info.getUuid(), GridFactory.getUUID(serialized(info)));
        // Bytes that are not a serialized GridSupportInfo give null, as do 513 zero bytes.
        assertNull(GridFactory.getUUID(bytes("no support info")));
        assertNull(GridFactory.getUUID(new byte[513]));
    }

    @Test
    public void missingDocuments() throws Exception {
        assertTrue(grid.loadContent("missing").isEmpty());
        assertEquals(-1L, grid.existed("missing"));
        assertEquals("", grid.copy("missing"));
        assertEquals("", grid.update("missing", bytes("x")));
        assertEquals("", grid.index("missing", serialized(header("missing", "x", "x"))));
        assertEquals(0, grid.upload("missing").length);
    }

    /**
     * Runs last: it restarts the host with the node's login settings.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    public void startWithALogin() throws Exception {
        // The running host is stopped before start() deploys a new one.
        host.stop();
        // The login properties must be set before start() so the node picks them up.
        System.setProperty("grid.node.strategy.securityPrincipal", "admin");
        System.setProperty("grid.node.strategy.securityCredentials", "secret");
        try {
            start();
        } finally {
            System.clearProperty("grid.node.strategy.securityPrincipal");
            System.clearProperty("grid.node.strategy.securityCredentials");
        }
        assertEquals("login-1", grid.save("login-1", bytes("signed"), DataFormat.PLAIN_TEXT));
        // The six bytes of "signed".
        assertEquals(6L, grid.existed("login-1"));
    }
}
