package com.melnodor.liveview.engine.modulebuilder;

/**
 * Supplies replacement text for each keyword. KeywordMapper leaves a keyword that maps to null in
 * place with its tags.
 */
public interface IKeywordMap {
    /**
     * Return map value
     * 
     * @param keyword
     * @return value for the keyword
     */
    public String mapping( String keyword );
    
}
