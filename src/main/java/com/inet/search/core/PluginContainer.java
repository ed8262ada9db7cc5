package com.inet.search.core;

import com.inet.search.core.extraction.Extractor;

/**
 * Pairs an extractor with the extension string it serves. The extension may list several
 * extensions, separated by commas; a lookup matches any whole entry of that list.
 */
public class PluginContainer {
    private String extension;
    
    private Extractor extractor;

    /**
     * @return the extension
     */
    public String getExtension() {
        return extension;
    }

    /**
     * @param extension the extension to set
     */
    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * @return the extractor
     */
    public Extractor getExtractor() {
        return extractor;
    }

    /**
     * @param extractor the extractor to set
     */
    public void setExtractor(Extractor extractor) {
        this.extractor = extractor;
    }   
       
}
