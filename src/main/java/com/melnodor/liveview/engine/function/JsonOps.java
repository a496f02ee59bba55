/*
 * Reads one named member of a JSON object given as text, as a String or an Integer. Both
 * extractors share one parser. That parser turns known fastjson syntax failures and a null parse
 * result into a StreamBaseException that names the input, and rethrows other JSONExceptions.
 */
package com.melnodor.liveview.engine.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.StreamBaseException;

public class JsonOps {
    public static String jsonExtractString(String target, String jasonText)
        throws StreamBaseException, Error {
        // A parsed array or scalar is not a JSONObject, so this cast throws ClassCastException.
        JSONObject jo = (JSONObject) parseJSONString(jasonText);
        return jo.getString(target);
    }

    public static Integer jsonExtractInt(String target, String jasonText)
        throws StreamBaseException, Error {
        JSONObject jo = (JSONObject) parseJSONString(jasonText);
        return jo.getInteger(target);
    }
    
    private static Object parseJSONString(String JSONString) throws StreamBaseException, Error {
        Object jsonObject = null; 
        try {
            jsonObject = JSON.parse(JSONString);
        } catch (JSONException e) {
            String msg = e.getMessage();
            // Only these message fragments count as a syntax problem; a null message or any other
            // text is rethrown unchanged.
            if (msg != null
                    && (  msg.contains("syntax error") || msg.contains("error parse") || msg.contains("TODO"))) {
                // Treat same as a null parse result, ie throw StreamBaseException("Invalid JSON string..."
            } else {
                throw e;
            }
        }
        if (jsonObject == null) {
            throw new StreamBaseException("Invalid JSON string: " + JSONString); 
        }
        return jsonObject;
    }
}
