/*
 * Starts one application host for the whole class, with the index folder property pointed at a
 * JUnit temporary directory, and looks up the indexer bean through JNDI. Each test sends
 * Java-serialized header objects and raw content bytes to that bean. It calls host.drain() after
 * each batch of writes and before any search. Searches open a Lucene IndexSearcher on the index
 * directory of one application and run that application's query class on it. The host and the
 * index folder are shared by every test. The mail test and the paperwork test write to different
 * applications, "email" and "paperwork".
 */
package com.inet.search.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.inet.magic.service.IndexerServiceManagement;
import com.inet.search.core.query.QueryEmail;
import com.inet.search.handler.PaperworkIndexHandler;
import com.inet.search.core.query.QueryPaperwork;
import com.inet.search.metadata.EmailHeaderDTO;
import com.inet.search.metadata.EmailResultDTO;
import com.inet.search.metadata.PaperworkHeaderDTO;
import com.inet.search.metadata.ResultPaperworkDTO;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.naming.InitialContext;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.jboss.JBossHost;

/**
 * Indexing, updating, deleting and searching mails and paperwork through the beans the host deploys.
 */
public class IndexerHostTest {

    @TempDir
    static Path indexDir;

    private static JBossHost host;

    private static MDBIndexerSL indexer;

    @BeforeAll
    public static void start() throws Exception {
        // The property is set before the host starts. The searches below read index folders back
        // through IndexerServiceManagement.getIndexDirectory.
        System.setProperty(IndexerServiceManagement.INDEX_DIR, indexDir.toString());
        host = JBossHost.start();
        // The lookup comes after JBossHost.start(), so the bean has been deployed. It is cast to
        // the interface whose index, update and delete methods the tests call.
        indexer = (MDBIndexerSL)new InitialContext().lookup("MDBIndexerSLBean/local");
    }

    @AfterAll
    public static void stop() throws Exception {
        // Stops the host that start() began. JUnit removes the temporary index folder afterwards.
        host.stop();
    }

    /**
     * Produces the byte form that the indexer and the query classes take as their header argument.
     * The ObjectOutputStream is closed before toByteArray so that all of its buffered data reaches
     * out.
     */
    static byte[] bytes(Serializable header) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
            objects.writeObject(header);
        }
        return out.toByteArray();
    }

    /**
     * The header ID is derived from the uuid: "m1" gives "h-m1", which the first test reads back
     * from a hit. Null arguments leave those fields unset, so the same helper also builds filter
     * headers that have only a sender or only a uuid.
     */
    private static EmailHeaderDTO mail(String uuid, String subject, String sender, Date received) {
        EmailHeaderDTO header = new EmailHeaderDTO();
        header.setUuid(uuid);
        header.setHeaderID("h-" + uuid);
        header.setSubject(subject);
        header.setSender(sender);
        header.setReceived(received);
        header.setLanguage("en");
        return header;
    }

    /**
     * A new searcher is opened on each call, so it reads the index as it stands after the last
     * drain. A null header is passed on as null bytes, meaning no header filter. The page starts
     * at 0 and holds at most 10 hits.
     */
    private static List<EmailResultDTO> searchMail(EmailHeaderDTO header, String query) throws Exception {
        List<EmailResultDTO> result = new ArrayList<>();
        IndexSearcher searcher = new IndexSearcher(IndexerServiceManagement.getIndexDirectory("email").getPath());
        new QueryEmail().search(result, searcher, new StandardAnalyzer(), header == null ? null : bytes(header), query, 0, 10);
        searcher.close();
        return result;
    }

    @Test
    public void indexUpdateDeleteAndSearchMails() throws Exception {
        Date received = new Date(1710460800000L); // 2024-03-15 GMT
        // One mail is plain text and one is HTML. The HTML markup must not stop the word "lake"
        // from being found in the second mail.
        indexer.index(bytes(mail("m1", "Quarterly figures", "anna", received)), "the report is attached".getBytes(StandardCharsets.UTF_8), "txt", "email");
        indexer.index(bytes(mail("m2", "Holiday plans", "bob", received)), "<p>see you at the <b>lake</b></p>".getBytes(StandardCharsets.UTF_8), "html", "email");
        // Without this, the searches below could run before the two index calls have taken effect.
        host.drain();

        List<EmailResultDTO> found = searchMail(null, "report");
        assertEquals(1, found.size());
        EmailResultDTO hit = found.get(0);
        assertEquals("m1", hit.getUuid());
        assertEquals("h-m1", hit.getHeaderID());
        assertEquals("Quarterly figures", hit.getSubject());
        assertEquals("anna", hit.getSender());
        assertEquals(received, hit.getReceived());
        assertEquals("m2", searchMail(null, "lake").get(0).getUuid());
        // An empty query text with a header that names only the sender "bob" finds m2 by its
        // sender field alone.
        assertEquals("m2", searchMail(mail(null, null, "bob", null), "").get(0).getUuid());

        // The update gives m1 new content. The old word "report" must no longer match, and the new
        // word "budget" must.
        indexer.update("m1", bytes(mail("m1", "Quarterly figures", "anna", received)), "budget instead".getBytes(StandardCharsets.UTF_8), "txt", "email");
        indexer.delete("email", "m2");
        host.drain();
        assertEquals(0, searchMail(null, "report").size());
        assertEquals("m1", searchMail(null, "budget").get(0).getUuid());
        assertEquals(0, searchMail(null, "lake").size());
        // A filter header that has only a uuid set finds m1 by uuid. The deletion of m2 has left
        // m1 in the index.
        assertEquals(1, searchMail(mail("m1", null, null, null), "").size());
    }

    @Test
    public void indexAndSearchPaperwork() throws Exception {
        Date created = new Date(1704067200000L); // 2024-01-01 GMT
        // The two items differ only in their subject and category. The category filter below
        // separates them, while the shared author "carla" matches both.
        for (String uuid : new String[] { "p1", "p2" }) {
            PaperworkHeaderDTO header = new PaperworkHeaderDTO();
            header.setUuid(uuid);
            header.setSubject("Lease " + uuid);
            header.setAuthor("carla");
            header.setBook("ledger");
            header.setCategory(uuid.equals("p1") ? "contract" : "invoice");
            header.setCreated(created);
            header.setStyle("formal");
            header.setType("scan");
            // A serial of only spaces must not stop the document from being indexed.
            header.setSerial("  ");
            indexer.index(bytes(header), ("text of " + uuid).getBytes(StandardCharsets.UTF_8), "txt", "paperwork");
        }
        // "calendar" is not a configured application, so this call must not create an index
        // directory; the last assertion checks that.
        indexer.index(bytes(new PaperworkHeaderDTO()), "no application".getBytes(StandardCharsets.UTF_8), "txt", "calendar");
        host.drain();

        PaperworkHeaderDTO filter = new PaperworkHeaderDTO();
        filter.setCategory("contract");
        List<ResultPaperworkDTO> result = new ArrayList<>();
        IndexSearcher searcher = new IndexSearcher(IndexerServiceManagement.getIndexDirectory("paperwork").getPath());
        // search returns the hit count. "lease" occurs in both subjects, and the contract filter
        // cuts the hits to p1 alone.
        assertEquals(1, new QueryPaperwork().search(result, searcher, new StandardAnalyzer(), bytes(filter), "lease", 0, 10));
        // With a null header there is no filter, so the author name matches both documents.
        assertEquals(2, new QueryPaperwork().search(new ArrayList<>(), searcher, new StandardAnalyzer(), null, "carla", 0, 10));
        searcher.close();
        ResultPaperworkDTO hit = result.get(0);
        assertEquals("p1", hit.getUuid());
        assertEquals("Lease p1", hit.getSubject());
        assertEquals("ledger", hit.getBook());
        assertEquals("contract", hit.getCategory());
        assertEquals(created, hit.getCreated());
        assertEquals("formal", hit.getStyle());
        assertEquals("scan", hit.getType());
        assertFalse(IndexerServiceManagement.getIndexDirectory("calendar").exists());
    }

    @Test
    public void blankHeaderFieldsAreSkipped() throws Exception {
        PaperworkHeaderDTO header = new PaperworkHeaderDTO();
        header.setUuid("p3");
        header.setSubject(" ");
        // The handler is used directly, without the host. A blank subject and blank content must
        // both be left out of the document, while the uuid is kept.
        Document doc = new PaperworkIndexHandler().getDocument(bytes(header), "  ");
        assertEquals("p3", doc.get("uuid"));
        assertNull(doc.getField("subject"));
        assertNull(doc.getField("content"));
        // A null header gives a null language, not an exception.
        assertNull(new PaperworkIndexHandler().getLanguage(null));
    }
}
