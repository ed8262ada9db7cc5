package com.inet.search.core.extraction;

/**
 * Header data of an extracted document.
 */
public class HeaderMetaData {
}
