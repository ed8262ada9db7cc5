/*
 * Turns a paperwork header DTO into searchable Lucene fields on a caller-supplied Document. Every
 * value is added as a tokenized field. Some values are stored and so can be read back from a hit,
 * while others are only indexed. Apart from the uuid, each value is added only when present. The
 * creation date goes through the inherited dateToString before it is indexed.
 */
package com.inet.search.metadata;

import com.inet.search.handler.HeaderHandler;
import com.inet.search.handler.HeaderHandlerException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Extends HeaderHandler, whose static isStrNull and dateToString helpers the method calls without
 * qualification.
 */
public class PaperworkHeaderHandler extends HeaderHandler 
{
	/**
	 * The uuid field is added with no check, so the DTO's uuid must be set; each other string
	 * field is skipped when isStrNull holds for it, and the date only when it is non-null, so a
	 * missing value leaves no field rather than an empty one.
	 */
	public static void buildHeader(PaperworkHeaderDTO pwh, Document doc) throws HeaderHandlerException
	{
		// UUID; Unique identifier for the Paperwork object
		doc.add( new Field("uuid",	pwh.getUuid(), Field.Store.YES, Field.Index.TOKENIZED));

	    // Paperwork header ID
		if(!isStrNull(pwh.getHeaderID()))
			doc.add( new Field("headerid",	pwh.getHeaderID(), Field.Store.YES, Field.Index.TOKENIZED));


		// Paperwork subject
		if(!isStrNull(pwh.getSubject()))
			doc.add( new Field("subject",	pwh.getSubject(), Field.Store.YES, Field.Index.TOKENIZED));


		// Paperwork author
		if(!isStrNull(pwh.getAuthor()))
			doc.add( new Field("author",	pwh.getAuthor(), Field.Store.NO, Field.Index.TOKENIZED));

		// Firm1
		if(!isStrNull(pwh.getFirm1()))
			doc.add( new Field("firm1",	pwh.getFirm1(), Field.Store.NO, Field.Index.TOKENIZED));

		// Firm2
		if(!isStrNull(pwh.getFirm2()))
			doc.add( new Field("firm2",	pwh.getFirm2(), Field.Store.NO, Field.Index.TOKENIZED));

		// Serial and book, like author, the two firms and code, use Store.NO: queries can match
		// them, but a hit's stored fields will not return them.
		if(!isStrNull(pwh.getSerial()))
			doc.add( new Field("serial",	pwh.getSerial(), Field.Store.NO, Field.Index.TOKENIZED));
		
		// Field names here are the names queries must use, so renaming one changes what existing
		// searches find.
		if(!isStrNull(pwh.getBook()))
			doc.add( new Field("book",	pwh.getBook(), Field.Store.NO, Field.Index.TOKENIZED));

		// category
		if(!isStrNull(pwh.getCategory()))
			doc.add( new Field("category",	pwh.getCategory(), Field.Store.YES, Field.Index.TOKENIZED));
		
		// date created
		if(pwh.getCreated() != null)
			doc.add( new Field("created",	dateToString(pwh.getCreated()), Field.Store.YES, Field.Index.TOKENIZED));
				
		// code
		if(!isStrNull(pwh.getCode()))
			doc.add( new Field("code",	pwh.getCode(), Field.Store.NO, Field.Index.TOKENIZED));

		// style
		if(!isStrNull(pwh.getStyle()))
			doc.add( new Field("style",	pwh.getStyle(), Field.Store.YES, Field.Index.TOKENIZED));
				
		
		// type
		if(!isStrNull(pwh.getType()))
			doc.add( new Field("type",	pwh.getType(), Field.Store.YES, Field.Index.TOKENIZED));		
	}
}
