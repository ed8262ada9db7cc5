package com.inet.grid.persistence;

import com.inet.grid.data.DataFormat;

import java.io.Serializable;
import java.util.Date;

/**
 * A document of a grid node: its metadata and, in a {@link BigDataInfo}, its content.
 */
public class MetaDataInfo implements Serializable {

	/**
	 * Keeps the serialized form stable; change it only when the fields change incompatibly.
	 */
	private static final long serialVersionUID = -3503436426574914133L;

	/**
	 * Defaults to 0 until set.
	 */
	private long id;

	/**
	 * Name given when saving, the application of the document.
	 */
	private String name;

	/**
	 * Identifier the document is addressed by.
	 */
	private String uuid;

	private String description;

	private Date created;

	/**
	 * Time from which the document counts as expired; null for never.
	 */
	private Date expired;

	private DataFormat format;

	/**
	 * Null until set, so the metadata can exist without its content.
	 */
	private BigDataInfo data;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getCreated() {
		return created;
	}

	/**
	 * The Date is stored as given, not copied, so later changes to it change this record.
	 */
	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getExpired() {
		return expired;
	}

	public void setExpired(Date expired) {
		this.expired = expired;
	}

	public DataFormat getFormat() {
		return format;
	}

	public void setFormat(DataFormat format) {
		this.format = format;
	}

	public BigDataInfo getData() {
		return data;
	}

	public void setData(BigDataInfo data) {
		this.data = data;
	}
}
