package com.melnodor.liveview.config;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.config.model.lvconf.CustomIdGeneration;
import com.melnodor.liveview.config.model.lvconf.DataSources;
import com.melnodor.liveview.config.model.lvconf.DataSources.DataSource.Aggregation.Query;
import com.melnodor.liveview.config.model.lvconf.IndexType;
import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration;
import com.melnodor.liveview.config.model.lvconf.PreprocessorChain;
import com.melnodor.liveview.config.model.lvconf.TableType;
import org.apache.commons.io.IOUtils;
import com.melnodor.sb.util.Msg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static helpers that read and write LiveView configuration XML through one shared JAXB context,
 * and pull typed items out of the mixed lists in the generated model.
 */
public class LVConfUnmarshalUtil {

    /**
     * Built once at class load. A failure here surfaces as a class initialization error, and the
     * class cannot be used.
     */
    static final JAXBContext JAXB_CONTEXT;
    static {
        try {
            JAXB_CONTEXT = JAXBContext.newInstance(LiveviewConfiguration.class);
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns an unmarshaller with no schema validation.
     */
    public static Unmarshaller getUnmarshaller() throws JAXBException {
        Unmarshaller result = null;
        try {
            result = getUnmarshaller(IncludeValidation.NoValidate);
        } catch (SAXException e) {
            Msg.warn(e);
        }
        return result;
    }

    public enum IncludeValidation {
        Validate, NoValidate
    }

    ;

    public static Unmarshaller getUnmarshaller(IncludeValidation inc) throws JAXBException,
            SAXException {
        Unmarshaller unmarshaller = JAXB_CONTEXT.createUnmarshaller();
        if (inc == IncludeValidation.Validate) {
            // The schema is loaded from the classpath on every call, and a missing schema throws
            // RuntimeException.
            unmarshaller.setSchema(SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema").newSchema(
                    getConfigXSD()));
        }
        return unmarshaller;
    }

    public static LiveviewConfiguration unmarshal(Unmarshaller unmarshaller, File file)
            throws JAXBException, SAXException, FileNotFoundException {
        // The file's own URI is passed so that XInclude references resolve relative to the file.
        Reader reader = new FileReader(file);
        LiveviewConfiguration result = null;
        try {
            result = unmarshal(unmarshaller, file.toURI().toString(), reader, DoPreprocessing.Preprocess);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                // nothing to do ...
            }
        }
        return result;
    }

    public enum DoPreprocessing {
        Preprocess,
        SkipPreprocess
    }

    ;

    public static final LiveviewConfiguration unmarshal(Unmarshaller unmarshaller, final String uri,
            Reader readerInput, final DoPreprocessing doPreprocessing) throws SAXException,
            JAXBException {
        try {
            Reader reader = readerInput;
            if (doPreprocessing == DoPreprocessing.Preprocess) {
                reader = new StringReader(preprocess(uri, reader));
            }
            InputSource inputSource = new InputSource(reader);
            return (LiveviewConfiguration) unmarshaller.unmarshal(inputSource);
        } catch (JAXBException e) {
            // A parse error wrapped by JAXB is rethrown as the underlying SAXException, so callers
            // deal with one exception type for malformed XML.
            if (e.getLinkedException() instanceof SAXException) {
                throw (SAXException) e.getLinkedException();
            } else {
                throw e;
            }
        }
    }

    public static String preprocess(String uri, Reader reader) throws SAXException {
        // Without a URI there is nothing to resolve includes against, so the text is returned as
        // read.
        if (uri == null) {
            try {
                return IOUtils.toString(reader);
            } catch (IOException e) {
                throw new SAXException(e);
            }
        } else {
            return XMLParserUtil.xinclude(uri, reader);
        }
    }

    public static LiveviewConfiguration unmarshalResource(Unmarshaller unmarshaller, URL url)
            throws JAXBException {
        // Reads straight from the URL with no preprocessing step.
        return (LiveviewConfiguration) unmarshaller.unmarshal(url);
    }

    public static final String CONFIG_XSD = "LiveViewConfig.xsd";

    private static URL getConfigXSD() {
        URL schema = ValidationUtil.class.getResource(CONFIG_XSD);
        if (schema == null) {
            throw new RuntimeException("Could not find xsd " + CONFIG_XSD + " on the classpath");
        }
        return schema;
    }

    /**
     * Returns the first DataSources in the mixed list, or null if there is none.
     */
    public static DataSources getDataSources(TableType targetTable) {
        DataSources result = null;
        for (Object object : targetTable.getPreprocessorChainOrDataSources()) {
            if (object instanceof DataSources) {
                result = (DataSources) object;
                break;
            }
        }
        return result;
    }

    public static PreprocessorChain getPreprocessorChain(TableType targetTable) {
        PreprocessorChain result = null;
        for (Object object : targetTable.getPreprocessorChainOrDataSources()) {
            if (object instanceof PreprocessorChain) {
                result = (PreprocessorChain) object;
                break;
            }
        }
        return result;
    }


    public static IndexType getPrimryKey(TableType lvTable) {
        List<Object> objs = lvTable.getPrimaryKeyOrCustomIdGeneration();
        if (null != objs) {
            for (Object obj : objs) {
                if (obj instanceof IndexType) {
                    return (IndexType) obj;
                }
            }
        }
        return null;
    }


    public static CustomIdGeneration getCustomIdGeneration(TableType lvTable) {
        List<Object> objs = lvTable.getPrimaryKeyOrCustomIdGeneration();
        if (null != objs) {
            for (Object obj : objs) {
                if (obj instanceof CustomIdGeneration) {
                    return (CustomIdGeneration) obj;
                }
            }
        }
        return null;
    }

    public static void setDataSources(TableType targetTable, DataSources dataSources) {
        // This appends, so a table that already has a DataSources element ends up with two, and
        // getDataSources still returns the first.
        targetTable.getPreprocessorChainOrDataSources().add(dataSources);
    }

    public static String getProjection(Query query) {
        if (query == null) {
            return null;
        }

        return getStrFromList(query.getProjection());
    }

    /**
     * Trims each term and joins the terms with commas, without doubling a comma that a term
     * already carries at its start or end. For example [" a ", "b,", "c"] gives "a,b,c" and ["a",
     * ",b"] gives "a,b". An empty list gives "".
     */
    public static String getStrFromList(List<String> projectionList) {
        StringBuilder builder = new StringBuilder();
        String sep = "";
        for (String term : projectionList) {
            term = term.trim();
            if (!term.startsWith(",")) {
                builder.append(sep);
            }
            builder.append(term);
            sep = term.endsWith(",") ? "" : ",";
        }

        return builder.toString();
    }

    public static String getGroupBy(Query query) {
        if (query == null) {
            return null;
        } else {
            return getStrFromList(query.getGroupby());
        }
    }

    public static String getPredicate(Query query) {
        if (query == null) {
            return null;
        }

        return getPredicate(query.getPredicate());
    }

    /**
     * Joins trimmed terms with " AND ", or with a single space where a term already ends with a
     * whole-word and/or. For example ["x > 1", "y < 2"] gives "x > 1 AND y < 2", and ["x > 1 or",
     * "y < 2"] gives "x > 1 or y < 2". An empty list returns null, not "".
     */
    public static String getPredicate(List<String> predicateList) {
        if (predicateList.isEmpty()) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        String sep = "";
        for (String term : predicateList) {
            term = term.trim();
            String lcTerm = term.toLowerCase();
            int termLen = term.length();
            // A separator longer than one character means " AND " is pending. It is swapped for a
            // space when this term starts with and/or followed by whitespace, so ["a = 1", "or b =
            // 2"] gives "a = 1 or b = 2".
            if (sep.length() > 1
                    && termLen > 3
                    && ((lcTerm.startsWith("and") && Character.isWhitespace(lcTerm.charAt(3))) || (lcTerm
                            .startsWith("or") && Character.isWhitespace(lcTerm.charAt(2))))) {
                sep = " ";
            }
            builder.append(sep);
            builder.append(term);
            sep = termLen > 3
                    && ((lcTerm.endsWith("and") && Character.isWhitespace(lcTerm.charAt(termLen - 4))) || (lcTerm
                            .endsWith("or") && Character.isWhitespace(lcTerm.charAt(termLen - 3)))) ? " "
                    : " AND ";
        }
        return builder.toString();
    }

    public static File saveToFile(String name, LiveviewConfiguration conf, File directory, boolean makeTemp,
            boolean overwrite) throws JAXBException, LiveViewException {
        Marshaller marshaller = JAXB_CONTEXT.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        // The file is name plus ".lvconf" in the directory. An existing file raises
        // DUPLICATE_TABLE unless overwrite is set, and with makeTemp the file is deleted when the
        // JVM exits.
        File file = new File(directory, name + ".lvconf");
        if(file.exists()) {
            if(!overwrite) {
                throw LiveViewExceptionType.DUPLICATE_TABLE.error(file.getAbsolutePath()); 
            } else {
                file.delete();
            }
        }
        if (makeTemp) {
            file.deleteOnExit();

        }
        marshaller.marshal(conf, file);
        return file;
    }



}
