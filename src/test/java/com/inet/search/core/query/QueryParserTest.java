/*
 * Compares the exact query strings that EmailParser and PaperworkParser build from a header and
 * free text, spaces included. Any change to the spacing or ordering of these builders breaks these
 * equality checks.
 */
package com.inet.search.core.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.search.metadata.EmailHeaderDTO;
import com.inet.search.metadata.PaperworkHeaderDTO;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Turning a header and free text into a Lucene query string.
 */
public class QueryParserTest {

    @Test
    public void headerFieldsAndFreeText() throws Exception {
        EmailHeaderDTO mail = new EmailHeaderDTO();
        // With an empty header, the free text is looked up in content, subject and author inside
        // one required group.
        assertEquals("+ (content:report  subject:report  author:report  )", new EmailParser().parseQuery(mail, "report"));
        mail.setSubject("  ");
        mail.setSender("anna");
        // The blank subject is skipped and the sender becomes an author term. "EXOR draft" adds a
        // negated term for each field.
        assertEquals("+ author:anna  +(content:report -content:draft  subject:report -subject:draft  )",
                     new EmailParser().parseQuery(mail, "report EXOR draft"));
        mail.setUuid(" m1 ");
        // A uuid, trimmed, takes over the whole query, and the free text is ignored.
        assertEquals("uuid:m1", new EmailParser().parseQuery(mail, "ignored"));

        PaperworkHeaderDTO paper = new PaperworkHeaderDTO();
        paper.setCategory("contract");
        paper.setCreated(new Date(0));
        // Empty and null free text give the same string. The first required term begins with "+ "
        // and later ones with "+".
        assertEquals("+ category:contract  +created:19700101 ", new PaperworkParser().parseQuery(paper, ""));
        assertEquals("+ category:contract  +created:19700101 ", new PaperworkParser().parseQuery(paper, null));

        EmailHeaderDTO headers = new EmailHeaderDTO();
        headers.setSender("bob");
        assertEquals("+ author:bob ", new EmailParser().parseQuery(headers, null));
        headers.setSubject("Holiday");
        assertEquals("+ subject:Holiday  +author:bob ", new EmailParser().parseQuery(headers, ""));
    }
}
