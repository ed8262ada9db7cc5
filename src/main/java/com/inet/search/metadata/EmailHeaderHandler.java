/*
 * Copies an EmailHeaderDTO onto a Lucene Document as stored, tokenized fields: uuid always, and
 * subject, sender, received date and header ID only when present.
 */
package com.inet.search.metadata;

import com.inet.search.handler.HeaderHandler;
import com.inet.search.handler.HeaderHandlerException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class EmailHeaderHandler extends HeaderHandler {

	public EmailHeaderHandler() {
		super();
	}

	public static void buildHeader(EmailHeaderDTO header,
			Document doc) throws HeaderHandlerException {

		// add immanent fields into document
		doc.add(new Field("uuid", header.getUuid(), Field.Store.YES, Field.Index.TOKENIZED));

		if (!isStrNull(header.getSubject())) {
			doc.add(new Field("subject", header.getSubject(), Field.Store.YES, Field.Index.TOKENIZED));
		}

		if (!isStrNull(header.getSender())) {
			// The sender goes under "author", the same field name PaperworkHeaderHandler uses for
			// a paperwork author.
			doc.add(new Field("author", header.getSender(), Field.Store.YES, Field.Index.TOKENIZED));
		}

		if (header.getReceived() != null) {
			// The received date is written as yyyyMMdd in GMT through dateToString, under the same
			// "created" field that paperwork headers use.
			doc.add(new Field("created", dateToString(header.getReceived()), Field.Store.YES, Field.Index.TOKENIZED));
		}

		if (!isStrNull(header.getHeaderID())) {
			doc.add(new Field("headerid", header.getHeaderID(), Field.Store.YES, Field.Index.TOKENIZED));
		}

	}
}
