/*
 * Abstract base for keyword replacement: subclasses implement process for each match, startToMap
 * zeroes sn before a pass, and endOfMapping stores the document that getResult returns, which is
 * null until then.
 */
package com.melnodor.liveview.engine.operator;

abstract class KeywordReplaceHandler {
    private String result = null;
    protected int sn = 0;    // serial number

    public KeywordReplaceHandler() {
        result = null;
    }

    public void startToMap()  { 
        sn = 0; 
    }    // reset serial number

    public abstract String process(String s);  

    public void endOfMapping(String document) {
        result = document;
    }   // override if required

    public String getResult() {
        return result;
    } 
    
}
