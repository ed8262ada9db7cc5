package com.inet.search.metadata;

import java.io.Serializable;

/**
 * Base for search hits; natural order is by score ascending, so a descending list needs a reversed
 * comparator.
 */
public abstract class ResultBaseDTO implements Serializable, Comparable<ResultBaseDTO>{
	
	private static final long serialVersionUID = 8672320537265711825L;

	private String uuid;
	
	private String headerID;
	
	private double score;

	/**
	 * @return the uuid
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * @param uuid the uuid to set
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * @return the score
	 */
	public double getScore() {
		return score;
	}

	/**
	 * @param score the score to set
	 */
	public void setScore(double score) {
		this.score = score;
	}

	/**
	 * @return the headerID
	 */
	public String getHeaderID() {
		return headerID;
	}

	/**
	 * @param headerID the headerID to set
	 */
	public void setHeaderID(String headerID) {
		this.headerID = headerID;
	}

	/**
	 * Equal scores give 0, so sorted collections that rely on compareTo treat them as duplicates.
	 */
	public int compareTo(ResultBaseDTO o) {
		if (this.getScore() > o.getScore()) return 1;
		else if (this.getScore() < o.getScore()) return -1;
		else return 0;
	}
	
	
}
