package com.inet.search.core;

import org.apache.lucene.analysis.Analyzer;

/**
 * Holds a configured analyzer under its name.
 */
public class AnalyzerContainer {
    private String name;
    /**
     * Holds the reference it is given; this class neither creates nor closes the analyzer.
     */
    private Analyzer analyzer;
    private boolean standard;

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the analyzer
     */
    public Analyzer getAnalyzer() {
        return analyzer;
    }

    /**
     * @param analyzer the analyzer to set
     */
    public void setAnalyzer(Analyzer analyzer) {
        this.analyzer = analyzer;
    }

    /**
     * @param standard true if this is the standard analyzer
     */
    public void setStandard(boolean standard) {
        // Stored only; this class has no getter for the flag.
        this.standard = standard;
    }
}
