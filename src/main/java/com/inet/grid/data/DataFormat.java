/*
 * Lists the document formats the grid handles, and each one pairs a numeric index with a file
 * extension and a MIME type. getDataformat and getMimetype map a string back to a constant by
 * comparing it, ignoring case, against a fixed chain of literals. The first match wins, and
 * anything unmatched, including null, yields UNKNOWN. For every constant, passing its own
 * extension or MIME type back through the matching lookup returns that same constant; UNKNOWN gets
 * there through the fallback.
 */
package com.inet.grid.data;

public enum DataFormat {
	/**
	 * UNKNOWN is the only constant with a negative index. Its "unk" and "unknown" strings are
	 * never tested explicitly, so they reach it only by falling through.
	 */
	UNKNOWN(-1,"unk","unknown"), 	
	//open office family
	OPEN_OFFICE_WORD(0,"odt","application/vnd.oasis.opendocument.text"), 
	OPEN_OFFICE_EXCEL(1,"ods","application/vnd.oasis.opendocument.spreadsheet"), 
	OPEN_OFFICE_POWERPOINT(2,"odp","application/vnd.oasis.opendocument.presentation"), 
	OPEN_OFFICE_GRAPPH(3,"odg","application/vnd.oasis.opendocument.graphics"), 
	OPEN_OFFICE_MATH(4,"odf","application/vnd.oasis.opendocument.math"), 
	OPEN_OFFICE_DATABASE(5,"odb","application/vnd.oasis.opendocument.database"), 

	// microsoft family
	MS_OFFICE_WORD(6,"doc","application/msword"), 
	MS_OFFICE_EXCEL(7,"xls","application/vnd.ms-excel"), 
	MS_OFFICE_POWERPOINT(8,"ppt","application/vnd.ms-powerpoint"), 
	MS_OFFICE_ACCESS(9,"mdb","application/vnd.ms-access"),
	MS_OFFICE_PROJECT(10,"mpp","application/vnd.ms-project"), 
	MS_OFFICE_VISIO(11,"vsd","application/vnd.ms-vsd"), 

	//other common format
	PLAIN_TEXT(12,"txt","text/plain"), 
	/**
	 * getDataformat also returns HTML for "htm", the only accepted extension that no constant
	 * stores.
	 */
	HTML(13,"html","text/html"),   
	XML(14,"xml","text/xml"),
	SWF(15,"swf","application/x-shockwave-flash"),
	XHTML(16,"xhtml","application/xhtml+xml"), 
	PDF(17,"pdf","application/pdf"), 
	/**
	 * Lookup by extension matches this exact string, so getDataformat("csv") returns CSV.
	 */
	CSV(18,"csv","text/csv"), 
	TSV(19,"tsv","text/tab-separated-values"), 
	RTF(20,"rtf","text/rtf"), 
	WORDPERFECT(21,"wpd","application/wordperfect"), 
	TAR(22,"tar","application/x-compressed-tar"), 
	ZIP(23,"zip","application/x-compressed-zip"),  
	/**
	 * The extension stored here is "gzip", so getDataformat("gz") does not reach GZIP and returns
	 * UNKNOWN.
	 */
	GZIP(24, "gzip", "application/x-compressed-gzip"), 
	SVG(25,"svg","image/svg+xml"),
	
	LDIF(26,"ldif","text/x-ldif"), 
	
	//image
	GIF(27,"gif","image/gif"),
	BMP(28,"bmp","image/bmp"),
	PNG(29,"png","image/png"),
	/**
	 * JPG and JPEG are separate constants: "jpg" and "image/jpg" map to JPG, while "jpeg" and
	 * "image/jpeg" map to JPEG, so a check for one does not match the other.
	 */
	JPG(30,"jpg","image/jpg"),
	JPEG(31,"jpeg","image/jpeg"),
	TIFF(32,"tiff","image/tiff"),
	RAR(33,"rar","application/x-rar-compressed"), 
	
	EML(34,"eml","message/rfc822"),
	
	//Microsoft 2007
	MS_OFFICE_WORDX(35,"docx","application/vnd.openxmlformats-officedocument.wordprocessingml.document"), 
	MS_OFFICE_POWERPOINTX(36,"pptx","application/vnd.openxmlformats-officedocument.presentationml.presentation"), 
	MS_OFFICE_EXCELX(37,"xlsx","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");

	/**
	 * Stored in lower case and returned unchanged by getExtension.
	 */
	private String extension;
	
	//Index of original format
	private int index;
	
	private  String mime;
	
	/**
	 * Index values run from -1 for UNKNOWN up to 37 in declaration order, so getIndex() is always
	 * ordinal() minus one; for example OPEN_OFFICE_WORD has ordinal 1 and index 0. Code that
	 * stores or compares indexes must not mix the two.
	 */
	DataFormat(int index, String ext, String mime) {
		this.extension = ext;
		this.index = index;
		this.mime = mime;
	}
	
	/**
	 * Calls equalsIgnoreCase on each literal rather than on ext, so a null ext matches nothing and
	 * returns UNKNOWN instead of throwing. Matching ignores case but is otherwise exact: "PDF"
	 * gives PDF, while ".pdf" or " pdf" give UNKNOWN, so callers must strip the dot and any
	 * whitespace themselves.
	 */
	public static DataFormat getDataformat(String ext) {
		if ("odt".equalsIgnoreCase(ext)) { 
			return OPEN_OFFICE_WORD;
		}if ("ods".equalsIgnoreCase(ext)) { 
			return OPEN_OFFICE_EXCEL;
		}if ("odp".equalsIgnoreCase(ext)) { 
			return OPEN_OFFICE_POWERPOINT;
		}if ("odg".equalsIgnoreCase(ext)) { 
			return OPEN_OFFICE_GRAPPH;
		}if ("odf".equalsIgnoreCase(ext)) { 
			return OPEN_OFFICE_MATH;
		}if ("odb".equalsIgnoreCase(ext)) { 
			return OPEN_OFFICE_DATABASE;
		}if ("doc".equalsIgnoreCase(ext)) { 
			return MS_OFFICE_WORD;
		}if ("xls".equalsIgnoreCase(ext)) { 
			return MS_OFFICE_EXCEL;
		}if ("ppt".equalsIgnoreCase(ext)) { 
			return MS_OFFICE_POWERPOINT;
		}if ("mdb".equalsIgnoreCase(ext)) { 
			return MS_OFFICE_ACCESS;
		}if ("mpp".equalsIgnoreCase(ext)) { 
			return MS_OFFICE_PROJECT;
		}if ("vsd".equalsIgnoreCase(ext)) { 
			return MS_OFFICE_VISIO;
		}if ("txt".equalsIgnoreCase(ext)) { 
			return PLAIN_TEXT;
		}if ("html".equalsIgnoreCase(ext)) { 
			return HTML;
		}if ("htm".equalsIgnoreCase(ext)) { 
			return HTML;
		}if ("xml".equalsIgnoreCase(ext)) { 
			return XML;
		}if ("swf".equalsIgnoreCase(ext)) { 
			return SWF;
		}if ("xhtml".equalsIgnoreCase(ext)) { 
			return XHTML;
		}if ("pdf".equalsIgnoreCase(ext)) { 
			return PDF;
		}if ("csv".equalsIgnoreCase(ext)) { 
			return CSV;
		}if ("tsv".equalsIgnoreCase(ext)) { 
			return TSV;
		}if ("rtf".equalsIgnoreCase(ext)) { 
			return RTF;
		}if ("wpd".equalsIgnoreCase(ext)) { 
			return WORDPERFECT;
		}if ("tar".equalsIgnoreCase(ext)) { 
			return TAR;
		}if ("zip".equalsIgnoreCase(ext)) { 
			return ZIP;
		}if ("gzip".equalsIgnoreCase(ext)) { 
			return GZIP;
		}if ("svg".equalsIgnoreCase(ext)) { 
			return SVG;
		}if ("ldif".equalsIgnoreCase(ext)) { 
			return LDIF;
		}if ("gif".equalsIgnoreCase(ext)) { 
			return GIF;
		}if ("bmp".equalsIgnoreCase(ext)) { 
			return BMP;
		}if ("png".equalsIgnoreCase(ext)) { 
			return PNG;
		}if ("jpg".equalsIgnoreCase(ext)) { 
			return JPG;
		}if ("jpeg".equalsIgnoreCase(ext)) { 
			return JPEG;
		}if ("tiff".equalsIgnoreCase(ext)) { 
			return TIFF;
		}if ("rar".equalsIgnoreCase(ext)) { 
			return RAR;
		}if ("eml".equalsIgnoreCase(ext)) { 
			return EML;
		}if ("docx".equalsIgnoreCase(ext)) { 
			return MS_OFFICE_WORDX;
		}if ("pptx".equalsIgnoreCase(ext)) { 
			return MS_OFFICE_POWERPOINTX;
		}if ("xlsx".equalsIgnoreCase(ext)) { 
			return MS_OFFICE_EXCELX;
		}
		
		// Reached for null, empty, dotted or unlisted extensions, for example "gz" or "jpe".
		return UNKNOWN;
	}
	
	/**
	 * Works the same way as getDataformat but is keyed on the MIME strings. Parameters after a
	 * semicolon are not stripped, so "text/html; charset=UTF-8" returns UNKNOWN, and so does null.
	 */
	public static DataFormat getMimetype(String mimetype) {
		if ("application/vnd.oasis.opendocument.text".equalsIgnoreCase(mimetype)) { 
			return OPEN_OFFICE_WORD;
		}if ("application/vnd.oasis.opendocument.spreadsheet".equalsIgnoreCase(mimetype)) { 
			return OPEN_OFFICE_EXCEL;
		}if ("application/vnd.oasis.opendocument.presentation".equalsIgnoreCase(mimetype)) { 
			return OPEN_OFFICE_POWERPOINT;
		}if ("application/vnd.oasis.opendocument.graphics".equalsIgnoreCase(mimetype)) { 
			return OPEN_OFFICE_GRAPPH;
		}if ("application/vnd.oasis.opendocument.math".equalsIgnoreCase(mimetype)) { 
			return OPEN_OFFICE_MATH;
		}if ("application/vnd.oasis.opendocument.database".equalsIgnoreCase(mimetype)) { 
			return OPEN_OFFICE_DATABASE;
		}if ("application/msword".equalsIgnoreCase(mimetype)) { 
			return MS_OFFICE_WORD;
		}if ("application/vnd.ms-excel".equalsIgnoreCase(mimetype)) { 
			return MS_OFFICE_EXCEL;
		}if ("application/vnd.ms-powerpoint".equalsIgnoreCase(mimetype)) { 
			return MS_OFFICE_POWERPOINT;
		}if ("application/vnd.ms-access".equalsIgnoreCase(mimetype)) { 
			return MS_OFFICE_ACCESS;
		}if ("application/vnd.ms-project".equalsIgnoreCase(mimetype)) { 
			return MS_OFFICE_PROJECT;
		}if ("application/vnd.ms-vsd".equalsIgnoreCase(mimetype)) { 
			return MS_OFFICE_VISIO;
		}if ("text/plain".equalsIgnoreCase(mimetype)) { 
			return PLAIN_TEXT;
		}if ("text/html".equalsIgnoreCase(mimetype)) { 
			return HTML;
		}if ("text/xml".equalsIgnoreCase(mimetype)) { 
			return XML;
		}if ("application/x-shockwave-flash".equalsIgnoreCase(mimetype)) { 
			return SWF;
		}if ("application/xhtml+xml".equalsIgnoreCase(mimetype)) { 
			return XHTML;
		}if ("application/pdf".equalsIgnoreCase(mimetype)) { 
			return PDF;
		}if ("text/csv".equalsIgnoreCase(mimetype)) { 
			return CSV;
		}if ("text/tab-separated-values".equalsIgnoreCase(mimetype)) { 
			return TSV;
		}if ("text/rtf".equalsIgnoreCase(mimetype)) { 
			return RTF;
		}if ("application/wordperfect".equalsIgnoreCase(mimetype)) { 
			return WORDPERFECT;
		}if ("application/x-compressed-tar".equalsIgnoreCase(mimetype)) { 
			return TAR;
		}if ("application/x-compressed-zip".equalsIgnoreCase(mimetype)) { 
			return ZIP;
		}if ("application/x-compressed-gzip".equalsIgnoreCase(mimetype)) { 
			return GZIP;
		}if ("image/svg+xml".equalsIgnoreCase(mimetype)) { 
			return SVG;
		}if ("text/x-ldif".equalsIgnoreCase(mimetype)) { 
			return LDIF;
		}if ("image/gif".equalsIgnoreCase(mimetype)) { 
			return GIF;
		}if ("image/bmp".equalsIgnoreCase(mimetype)) { 
			return BMP;
		}if ("image/png".equalsIgnoreCase(mimetype)) { 
			return PNG;
		}if ("image/jpg".equalsIgnoreCase(mimetype)) { 
			return JPG;
		}if ("image/jpeg".equalsIgnoreCase(mimetype)) { 
			return JPEG;
		}if ("image/tiff".equalsIgnoreCase(mimetype)) { 
			return TIFF;
		}if ("application/x-rar-compressed".equalsIgnoreCase(mimetype)) { 
			return RAR;
		}if ("message/rfc822".equalsIgnoreCase(mimetype)) { 
			return EML;
		}if ("application/vnd.openxmlformats-officedocument.wordprocessingml.document".equalsIgnoreCase(mimetype)) { 
			return MS_OFFICE_WORDX;
		}if ("application/vnd.openxmlformats-officedocument.presentationml.presentation".equalsIgnoreCase(mimetype)) { 
			return MS_OFFICE_POWERPOINTX;
		}if ("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equalsIgnoreCase(mimetype)) { 
			return MS_OFFICE_EXCELX;
		}
		
		// Also the result for any MIME alias not stored on a constant, because this chain checks
		// no aliases.
		return UNKNOWN;
	}

	public String getExtension() {
		return this.extension;
	}
	
	/**
	 * Returns the stored index, which is offset by one from ordinal().
	 */
	public int getIndex() {
		return this.index;
	}

	/**
	 * For UNKNOWN this returns "unknown", which, unlike every other constant's value, has no
	 * type/subtype slash.
	 */
	public String getMime() {
		return this.mime; 
	}
}
