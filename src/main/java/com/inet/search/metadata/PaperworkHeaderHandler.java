/*
 * Copies a PaperworkHeaderDTO onto a Lucene Document. uuid is added without any check. Each other
 * value is added only when it is non-blank, or for the created date, non-null. Every field is
 * tokenized. author, firm1 and firm2 are indexed but not stored, so they can be searched but are
 * not returned with a hit; the rest are stored.
 */
package com.inet.search.metadata;

import com.inet.search.handler.HeaderHandler;
import com.inet.search.handler.HeaderHandlerException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class PaperworkHeaderHandler extends HeaderHandler {

	public PaperworkHeaderHandler() {
		super();
	}

	public static void buildHeader(PaperworkHeaderDTO header,
			Document doc) throws HeaderHandlerException {

		// add immanent fields into document
		doc.add(new Field("uuid", header.getUuid(), Field.Store.YES, Field.Index.TOKENIZED));

		// add other fields into document
		if (!isStrNull(header.getHeaderID())) {
			doc.add(new Field("headerid", header.getHeaderID(), Field.Store.YES, Field.Index.TOKENIZED));
		}

		if (!isStrNull(header.getSubject())) {
			doc.add(new Field("subject", header.getSubject(), Field.Store.YES, Field.Index.TOKENIZED));
		}

		if (!isStrNull(header.getAuthor())) {
			// Not stored, unlike the stored "author" field that EmailHeaderHandler writes from the
			// sender.
			doc.add(new Field("author", header.getAuthor(), Field.Store.NO, Field.Index.TOKENIZED));
		}

		if (!isStrNull(header.getFirm1())){
			// firm1 and firm2 are separate fields, so a query has to name the one it targets.
			doc.add(new Field("firm1",header.getFirm1(), Field.Store.NO, Field.Index.TOKENIZED));
		}

		if (!isStrNull(header.getFirm2())){
			doc.add(new Field("firm2",header.getFirm2(), Field.Store.NO, Field.Index.TOKENIZED));
		}

		if (!isStrNull(header.getSerial())) {
			doc.add(new Field("serial", header.getSerial(), Field.Store.YES, Field.Index.TOKENIZED));
		}

		if(!isStrNull(header.getBook())){
			doc.add(new Field("book", header.getBook(), Field.Store.YES, Field.Index.TOKENIZED));
		}

		if (!isStrNull(header.getCategory())) {
			doc.add(new Field("category", header.getCategory(), Field.Store.YES, Field.Index.TOKENIZED));
		}

		if (header.getCreated() != null) {
			// Written as yyyyMMdd in GMT via dateToString, the same text form that mail headers
			// use for "created".
			doc.add(new Field("created", dateToString(header.getCreated()), Field.Store.YES, Field.Index.TOKENIZED));
		}

		if (!isStrNull(header.getCode())) {
			doc.add(new Field("code", header.getCode(), Field.Store.YES, Field.Index.TOKENIZED));
		}

		if (!isStrNull(header.getStyle())) {
			doc.add(new Field("style", header.getStyle(), Field.Store.YES, Field.Index.TOKENIZED));
		}

		if (!isStrNull(header.getType())) {
			doc.add(new Field("type", header.getType(), Field.Store.YES, Field.Index.TOKENIZED));
		}

	}

}
