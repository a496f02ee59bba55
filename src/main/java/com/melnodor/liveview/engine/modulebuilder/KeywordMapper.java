package com.melnodor.liveview.engine.modulebuilder;

/**
 * Replace the keyword in the text for the provided mapping
 * 
 */
public final class KeywordMapper {
    /**
     * Ignore the text out of tags that stands for the keywords.
     */
    private boolean keywordOnly     = false;
    /**
     * Both tags default to "$".
     */
    private String slefttag = "$";
    private String srighttag = "$";
    private int slefttaglen  = 1;
    private int srighttaglen = 1;
    
    /**
     * These buffers are reused across calls, so one instance must not run replace from two threads
     * at once.
     */
    private StringBuffer document = new StringBuffer(100);
    private StringBuffer keyword = new StringBuffer(100);
    KeywordReplaceHandler mh = null;
    
    /**
     * Create an KeywordMapper with default configurations.
     */
    public KeywordMapper() {
        mh = new KeywordReplaceHandler();
    }
    
    /**
     * Set key word map for the replacement.
     */
    public void setMap( IKeywordMap map ) {
        mh.setMap(map);
     }
    
    /**
     * Ignore the text out of tags that stands for the keywords.
     */
    public void setKeywordOnly( boolean ko ) {
        keywordOnly = ko;
    }
    
    /**
     * Set left tag of the key word. Tag length will be set to 1.
     */
    public void setLeftTag( char lt ) {
    	slefttag = new StringBuffer().append(lt).toString();
    	slefttaglen = 1;
    }

    /**
     * Set right tag of the key word. Tag length will be set to 1.
     */
    public void setRightTag( char rt ) {
    	srighttag = new StringBuffer().append(rt).toString();
    	srighttaglen = 1;
    }
    
    /**
     * Set left tag of the key word.
     */
    public void setLeftTag( String slt ) {
        slefttag = slt;
        slefttaglen  = slt.length();
    }

    /**
     * Set right tag of the key word.
     */
    public void setRightTag( String srt ) {
        srighttag = srt;
        srighttaglen  = srt.length();
    }
    
    /**
     * Replace the keyword in the text for the provided mapping. If the value for a keyword is
     * <code>null</code>, tags of the keyword are not replaced and they will be returned as is.
     * 
     * @param template
     * @return replacement result on the template text
     */
    public String replace( String template ) {
        // A null template gives null.
        if ( null == template )
            return null;
        
        document.delete( 0, document.length());
        keyword.delete( 0, keyword.length());
        boolean scope = false;
        boolean boundary = false;
        String skeyword;
        String svalue;
        mh.startToMap();
        for ( int i = 0; i < template.length(); i ++) {
            // Only the first character is compared before the full tag check.
            if ( !scope && ( template.charAt( i ) == slefttag.charAt( 0 ))) {
                if ( isATag( i, slefttag, template )) {
                    keyword.delete( 0, keyword.length());
                    scope = true;
                }
                    
            } else if ( scope && ( template.charAt( i ) == srighttag.charAt( 0 ))) {
                if ( isATag( i, srighttag, template )) {
                    // Skips the rest of the right tag so it is not copied into the output.
                    i += srighttaglen - 1;
                    // For "$KEY1$" the buffer holds "$KEY1", which gives the keyword "KEY1".
                    skeyword = keyword.substring( slefttaglen, keyword.length());
                    svalue = mh.replace( skeyword );
                    // An unmapped keyword is written back with its tags, so "$KEY1$" stays
                    // "$KEY1$".
                    if ( null == svalue )
                        svalue = new StringBuffer( slefttag ).append( skeyword ).append( srighttag ).toString();
                    document.append( svalue );
                    boundary = true;
                    scope = false;
                }
            }
            if ( !boundary ) {
                // With keywordOnly, text outside tags goes into the keyword buffer. That buffer is
                // cleared at the next left tag, so only mapped values reach the output. A left tag
                // with no closing tag is written out as is with the text after it.
                if ( scope || keywordOnly ) {
                    keyword.append(template.charAt( i ));
                    
                } else 
                    document.append( template.charAt( i ));
            } else 
                boundary = false;
        }
        if ( scope )
            document.append( keyword );
        mh.endOfMapping( document.toString() ); 
        return mh.getResult();
    }
    
    /**
     * Returns false when the tag would run past the end of the template.
     */
    private static boolean isATag( int i, String tag, String template ) {
        for ( int j = 0; j < tag.length(); j ++) 
            if (( i + j >= template.length()) || ( tag.charAt( j )) != ( template.charAt( i + j )))
                return false;
        return true;
    }
    
        final class KeywordReplaceHandler {
        
        String result = null;
        IKeywordMap map = null;
        
        /**
         * Replacement handler works as a event listener to listen the key word and parse it
         * to replace the text out of tags.
         */
        public KeywordReplaceHandler() {
        }

        public void setMap( IKeywordMap map ){
            this.map = map;
        }
        /**
         * Parser is started to parse a document.
         *
         */
        public void startToMap() {
            result = null;
        }

        /**
         * A key word is met to be substituted with this value possibly.
         *
         * @param key Delimited with tags.
         * @return value Replace key word with this value or tags of this key word unchanged when <code>null</code>.
         */
        public String replace( String key ) {
            if ( null == map )
                return null;
            return map.mapping( key );
        }

        /**
         * Parsing a document is finished with the replacement result.
         *
         * @param doc replacement result on the template.
         */
        public void endOfMapping( String doc ){
            result = doc;
        }
        
        public String getResult() {
            return result;
        }
    }
    
    public static void main(String[] args){
        KeywordMapper ikm = new KeywordMapper();
        // No map is set, so every keyword maps to null and the input prints unchanged.
        System.out.println("Result ---> " + ikm.replace("parameter1=$KEY1$,parameter2=$KEY2$,parameter3=$KEY3$"));
    }
}
