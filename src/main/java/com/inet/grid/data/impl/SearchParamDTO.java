package com.inet.grid.data.impl;

import com.inet.grid.data.IParameter;

/** <code>SearchParamDTO</code>*/
public class SearchParamDTO implements IParameter {

	/** 
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = 3270180427357702113L;

	/**
	 * Key of the application whose index is searched, e.g. email or paperwork.
	 */
	private String application;

	/**
	 * Language whose analyzer parses the query; null for the standard analyzer.
	 */
	private String language;

	/**
	 * The query text.
	 */
	private String content;

	/**
	 * Serialized header whose filled fields the hits must match; null or empty for none.
	 */
	private byte[] moresearch;

	/**
	 * Page token of the previous result: pairs of node index and start position, e.g. "1:20:3:0".
	 */
	private String token;

	/**
	 * Start position when no token is given; with a token, SearchDataTask.map overwrites it on
	 * each node's copy.
	 */
	private int startAt;

	/**
	 * Maximum number of hits requested, passed unchanged to every node's job.
	 */
	private int maxResult;

	public SearchParamDTO(String application, String language, String content, byte[] moresearch, String token, int startAt, int maxResult) {
		this.application = application;
		this.language = language;
		this.content = content;
		this.moresearch = moresearch;
		this.token = token;
		this.startAt = startAt;
		this.maxResult = maxResult;
	}

	public String getApplication() {
		return application;
	}

	public String getLanguage() {
		return language;
	}

	public String getContent() {
		return content;
	}

	public byte[] getMoresearch() {
		return moresearch;
	}

	public String getToken() {
		return token;
	}

	public int getStartAt() {
		return startAt;
	}

	/**
	 * SearchDataTask.map calls this on a per-node copy, so the caller's object keeps its own start
	 * position.
	 */
	public void setStartAt(int startAt) {
		this.startAt = startAt;
	}

	public int getMaxResult() {
		return maxResult;
	}

	/**
	 * Always true: every node searches its own index.
	 */
	@Override
	public boolean isAllNodeRequired() {
		return true;
	}
}
