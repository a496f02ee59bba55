package com.melnodor.liveview.engine.operator;

import java.util.HashMap;

/**
 * TextPreserver class helps parse a tagged/marked substring from a tagged/marked string, 
 * substitute it, replace it with a key, or perform an operation upon it, and finally
 * put the marked substring back in.
 * 
 * There are following parameters to be set:
 * Keyword Tag: Tag for the keyword in text, beginning and end, may contain multiple characters.
 * To set the keyword tag, you can use setLeftTag and setRightTag, and you can also
 * pass a character when you use them.
 * Keyword Collect Flag: If TRUE, the processed document string will contain keywords only,
 * whereas FALSE keeps the whole document.
 * 
 * How a keyword is replaced or used for anything else is based upon the
 * KeywordReplaceHandler instance set by replace() or restore().
 */
public class TextPreserver {
	private boolean keywordOnly		= false;
	private String slefttag			= "$";
	private String srighttag		= "$";
	/**
	 * The lengths are kept alongside the tags because process() uses them to strip the left tag
	 * and skip the right tag.
	 */
	private int slefttaglen			= 1;
	private int srighttaglen		= 1;
	private StringBuffer document	= new StringBuffer(100);
	private StringBuffer keyword  	= new StringBuffer(100);
	
	/**
	 * Keys are tagged replacement strings built in replace(); values are the original keyword
	 * text.
	 */
	private HashMap<String, String> map = null;
	KeywordReplaceHandler mh = null;
	
	/**
	 * TextPreserver ctor
	 */
	public TextPreserver() {
		map = new HashMap<String, String>();
	}
	
	/**
	 * Set the mapping of text substitution
	 * @param key
	 * @param value
	 */
	public void setMapping(String key, String value) {
		map.put(key, value);
	}
	
	/**
	 * Get the mapping of text substitution. Based on the substitution key, you can 
	 * obtain the original value.
	 * @param key
	 */
    public String getMapping(String key) {
		return map.get(key);
	}
    
	/**
	 * Set if only the marked keyword gets collected.
	 * If true, everything out of the tag-marked section is
	 * filtered out of the processed document.
	 * 
	 * @param keywordOnly If true, only keyword is collected into the parsed buffer.
	 */
	public void setKeywordOnly(boolean keywordOnly) {
		this.keywordOnly = keywordOnly;
	}
	
	/**
	 * Set the left tag open character.
	 * @param lt Left bracket character.
	 */
	public void setLeftTag(char lt) {
		this.slefttag = (new StringBuffer()).append(lt).toString();
		this.slefttaglen = 1;
	}

	/**
	 * Set the right tag close character.
	 * @param rt Right bracket character.
	 */
	public void setRightTag(char rt) {
		this.srighttag = (new StringBuffer()).append(rt).toString();
		this.srighttaglen = 1;
	}

	/**
	 * Set the left tag open string.
	 * @param slt Left bracket string.
	 */
	public void setLeftTag(String slt) {
		this.slefttag = slt;
		this.slefttaglen = slt.length();
	}

	/**
	 * Set the right tag close string.
	 * @param srt Right bracket string.
	 */
	public void setRightTag(String srt) {
		this.srighttag = srt;
		this.srighttaglen = srt.length();
	}
	
	/**
	 * Replace each keyword with a tagged sequence number and remember the original text.
	 * @param template The string or document strings to process
	 * @return The processed strings or document strings
	 */
	public String replace(String template) {

		mh = new KeywordReplaceHandler(){
			public String process(String key) {
				sn++;
				
				// The tagged text goes into the document, and the original keyword is stored under
				// it so restore() can look it up.
				String textReplacement = slefttag+String.valueOf(sn)+srighttag;
				setMapping(textReplacement, key);
				return textReplacement;
			}
		};
		return process(template);
	}

	/**
	 * Replace the tagged sequence numbers with the original text.
	 * @param template The string or document strings to process
	 * @return The processed strings or document strings
	 */
	public String restore(String template) {

		mh = new KeywordReplaceHandler(){
			public String process(String key) {
				sn++;
				
				// This rebuilds the same tagged key replace() produced, so keywords must appear in
				// the same order as when replaced. A keyword "t" is further wrapped as
				// timestamp(...).
				String value = slefttag + getMapping(slefttag+String.valueOf(sn)+srighttag) + srighttag;
				if ("t".equals(key)){
					value = "timestamp(" + value + ")";
				}
				
				return value;
			}
		};
		return process(template);
	}

	/**
	 * Process a string or a document strings. It may have
	 * one or more marked keywords.
	 * @param template The string or document strings to process
	 * @return The processed strings or document strings
	 */
	public String process(String template) {
		// A null template returns null before the handler is notified.
		if (null == template)
			return null;
		// The buffers are instance fields reused on every call, so they are cleared here, and one
		// instance cannot serve concurrent calls.
		document.delete(0, document.length());
		keyword.delete(0, keyword.length());
		
		boolean scope			= false;
		boolean boundary		= false;
		String  skeyword		= null;
		String  svalue			= null;
		// The handler is told before and after the scan, and the returned string comes from the
		// handler rather than directly from the document buffer.
		mh.startToMap();
		int i = 0;
		for(i = 0; i < template.length(); i++) {
			
			if ((!scope) && (template.charAt(i)==slefttag.charAt(0))){
				if (isATag(i, slefttag, template)) {
					// Collection starts at the left tag itself; its characters are stripped later
					// by substring(slefttaglen).
					keyword.delete(0, keyword.length());
					scope = true;
				}
				
			}else if ((scope) && (template.charAt(i)==srighttag.charAt(0))){
				if (isATag(i, srighttag, template)){
					// This moves i onto the last right-tag character; the loop increment then
					// steps past the tag.
					i += srighttaglen - 1;
					skeyword = keyword.substring(slefttaglen, keyword.length());
					// When the handler returns null, the keyword is kept with its original tags
					// around it.
					if (null == (svalue = mh.process(skeyword))) {
						svalue = (new StringBuffer(slefttag)).append(skeyword).append(srighttag).toString();
					}
					document.append(svalue);
					// boundary stops the current right-tag character from being appended on this
					// iteration.
					boundary = true;
					scope	 = false;
				}
			}
			
			if (!boundary) {
				// With keywordOnly set, text outside tags goes into the keyword buffer, which is
				// cleared at the next left tag, so it is dropped.
				if (scope || keywordOnly) {
					keyword.append(template.charAt(i));
				}else{
					document.append(template.charAt(i));	
				}
			} else{
				boundary = false;
			}
		}
		// Text after a left tag with no matching right tag is written out as is, tag included.
		if (scope) {
			document.append(keyword);
		}
		mh.endOfMapping(document.toString());
		return mh.getResult();
	}
	
	private static boolean isATag(int i, String tag, String template){
		for (int j=0; j<tag.length(); j++){
			// A tag running past the end of the template does not match.
			if (i+j >= template.length() || tag.charAt(j)!=template.charAt(i+j)){
				return false;
			}
		}
		return true;
	}

	/**
	 * Test main
	 * @param argc Argument
	 */
	public static void main(String argc[]) {
		TextPreserver ikm = new TextPreserver();
		ikm.setLeftTag("\'");
		ikm.setRightTag("\'");
		String originalString = "parameter1=\'KEY1\',parameter2=\'2011-07-29 10:49:30\',parameter3=\'KEY3\'";
		ikm.replace(originalString);
		String k = "parameter1=\'s\',parameter2=\'t\',parameter3=\'s\'";
		
	}
}
