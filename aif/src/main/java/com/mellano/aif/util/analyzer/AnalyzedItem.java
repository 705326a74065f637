package com.mellano.aif.util.analyzer;

/**
 * AnalyzedItem represents an element that should be analyzed for post-processing hints
 * (e.g. a class, a field, etc).
 */
public interface AnalyzedItem {

}
