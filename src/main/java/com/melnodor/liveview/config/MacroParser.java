package com.melnodor.liveview.config;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A quick and dirty way to split parameter values in a string. Used to parse the xml config preprocessor elements
 * with parameters.
 * 
 *
 */
final class MacroParser {
    //The text to parse
    private final String text;
    //the macro id
    private String macroId;
    //The parameters at the end of the parse
    private List<String> parameterValues = new ArrayList<>();

    /**
     * Standard constructor.
     * 
     * @param text The String to parse
     */
    MacroParser(String text) {
        // Null text stays null and makes parse() return false.
        if (text != null) {
            this.text = text.trim();
        } else {
            this.text = null;
        }
    }

    /**
     * Parse method.
     * 
     * @return True if the String is a macro and False otherwise. If the method returns false, the results are undefined.
     */
    boolean parse() {
        //We need a value to parse
        if (text == null) {
            return false;
        }

        //Our easiest way to find out what we have is to ask if we have a pattern matching a macro.
        if (text.trim().matches("^[a-zA-Z]\\S*\\(.*\\)$")) {
            //This is a macro.
        } else {
            return false;
        }

        //Find the parenthesis and then grab the chars before that to be our macro name
        int idx = text.indexOf('(');
        // The id is everything before the first '(' and the parameters are everything up to the
        // final character, which the pattern guarantees is ')'. For example "f(a, b\,c)" gives id
        // "f" and the values "a" and "b,c".
        macroId = text.substring(0, idx);

        //Now parse out the parameter values.
        Params params = new Params(text.substring(idx + 1, text.length()-1) );
        String param;
        // getParam returns null for an empty item, so "f(a,,b)" stops after "a" and "f()" yields
        // no values.
        while ((param = params.getParam()) != null) {
            parameterValues.add(param.trim());
        }
        return true;
    }

    List<String> getParameterValues() {
        return this.parameterValues;
    }

    String getMacroId() {
        return macroId;
    }

    /**
     * Nasty implementation of a finite machine to split parameters as following:
     * - Split on commas, but allow for escaped commas
     * - return the param values
     *
     * Note that this does not understand commas inside of strings.
     * 
     */
    private final class Params {
        private final PushbackReader reader;
        private final StringBuilder sb = new StringBuilder();

        private Params(String params) {
            this.reader = new PushbackReader(new StringReader(params));
        }

        private String getCurrent() {
            if (sb.length() == 0) {
                return null;
            } else {
                return sb.toString().trim();
            }
        }

        private int read() {
            try {
                return reader.read();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * A backslash makes the next character literal, so "\," stays in the value, and a trailing
         * backslash is kept as is. Each call resumes where the previous one stopped.
         */
        private String getParam() {
            sb.setLength(0);
            int next;
            while ((next = read()) != -1) {
                char c = (char) next;
                switch (c) {
                    case '\\':
                        next = read();
                        if (next == -1) {
                            sb.append(c);
                            return getCurrent();
                        }
                        sb.append((char) next);
                        break;
                    case ',':
                        return getCurrent();
                    default:
                        sb.append(c);
                }

            }
            return getCurrent();
        }
    }




}
