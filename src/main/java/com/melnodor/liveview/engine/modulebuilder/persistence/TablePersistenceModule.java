/*
 * Renders the persistence application for one table by filling keywords in a template. build()
 * fills a keyword map with the table name, the data folder and fixed blocks of XML param elements
 * for inserts, updates, no-match defaults, ordering and key reads. It then loads the template text
 * through the Resource. toString() has the KeywordMapper, which this object is registered with as
 * its keyword source, replace each keyword written between '%' tags. The setters must come before
 * build(), and build() must come before toString(). The template is held in a static field, so all
 * instances share the text loaded by the latest build().
 */
package com.melnodor.liveview.engine.modulebuilder.persistence;

import com.melnodor.liveview.engine.modulebuilder.IKeywordMap;
import com.melnodor.liveview.engine.modulebuilder.KeywordMapper;
import com.melnodor.liveview.engine.modulebuilder.Resource;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

public class TablePersistenceModule implements IKeywordMap {

    // This text will be filled with the template read in build()
    private static String template = null;
    
    /**
     * Keyword names as they appear between '%' tags in the template. Each one must match a slot
     * name in the template text exactly, or that slot is not filled from this map.
     */
    private  static final String TABLE_NAME = "TABLE_NAME";
    private  static final String PERSISTENCE_PATH = "PERSISTENCE_PATH";
    
    private  static final String INSERT_VALUE_FOR_GLOBAL_TABLE = "INSERT_VALUE_FOR_GLOBAL_TABLE";
    private  static final String UPDATE_VALUE_FOR_GLOBAL_TABLE = "UPDATE_VALUE_FOR_GLOBAL_TABLE";   
    private static final String INSERT_VALUE = "INSERT_VALUE";
    private static final String INSERT_VALUE2 = "INSERT_VALUE2";
    private static final String UPDATE_VALUE = "UPDATE_VALUE";
    private static final String NO_MATCH_KEY = "NO_MATCH_KEY";
    private static final String NO_MATCH_VALUE = "NO_MATCH_VALUE";
    private static final String READ_BY_KEY = "READ_BY_KEY";
    private static final String ORDER_BY_KEY = "ORDER_BY_KEY";
    private Resource resource = null;
    /**
     * The keyword-to-text table that mapping() reads. It is refilled on every build().
     */
    private HashMap<String, String> map = null;
    private List<Tuple> dataSchema = null;

    private String templatename = null;     // table persistence template filename
    private String tablename = null;        // name of the table

    private String dataDir = null;
    private KeywordMapper mapper = null;
    
    /**
     * Registers this object as the mapper's keyword source and uses '%' as both delimiters, so a
     * slot is written as %TABLE_NAME% in the template.
     */
    public TablePersistenceModule(Resource resource) {
        this.map = new HashMap<String, String>();
        this.mapper = new KeywordMapper();
        mapper.setMap(this);
        mapper.setLeftTag('%');
        mapper.setRightTag('%');
        this.resource = resource;
    }

    public void setIsEnable(boolean isEnable) {
        
    }
    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    /**
     * Becomes the PERSISTENCE_PATH value and stays null if never set.
     */
    public void setPersistentFolder(String dataDir) {
        this.dataDir = dataDir;
    }

    public void setTemplatename(String templatename) {
        this.templatename = templatename;
    }

    public void setDataSchema(List<Tuple> dataSchema) {
        this.dataSchema = dataSchema;
    }

    /**
     * The map is cleared first so that no entry from an earlier build() on the same instance
     * survives. The template is read last, so a missing template throws only after the map is
     * filled. dataSchema must be set before this call, because getNoMatchValue dereferences it.
     */
    public void build() throws ResourceNotFoundException, StreamBaseException, IOException {
        this.map.clear();
        map.put(TABLE_NAME, tablename);
        map.put(PERSISTENCE_PATH,dataDir);
        map.put(INSERT_VALUE_FOR_GLOBAL_TABLE, getInsertKeyValueForGlobalTable());
        map.put(UPDATE_VALUE_FOR_GLOBAL_TABLE, getUpdateKeyValueForGlobalTable());
        map.put(INSERT_VALUE, getInsertKeyValue());
        map.put(INSERT_VALUE2, getInsertKeyValue2());
        map.put(UPDATE_VALUE, getUpdateKeyValue());   
        map.put(NO_MATCH_KEY, getNoMatchKey());
        map.put(NO_MATCH_VALUE, getNoMatchValue());
        map.put(ORDER_BY_KEY, getOrderByKey());
        map.put(READ_BY_KEY, getReadByKey());
        template = this.readTemplateAsString(templatename);      
    }

    /**
     * Substitutes a KEYWORD in the template with its value from 'map'.
     */
    @Override
    public String mapping(String key) {       
        // Returns null for any keyword that has no entry in the map.
        return map.get(key);
    }
    
    /**
     * A global-table insert writes only PublisherSN, copied from the incoming tuple.
     */
    private String getInsertKeyValueForGlobalTable() throws NullValueException, TupleException {
        StringBuffer sb = new StringBuffer();  
        
        
        sb.append("            <param name=\"insert-field.0\" value=\"PublisherSN\"/>\n") ;
        sb.append("            <param name=\"insert-value.0\" value=\"input.PublisherSN\"/>\n");
                       
        return sb.toString();
    }
    
    /**
     * update-field.n is written by the expression in update-value.n, so the two indices must stay
     * paired.
     */
    private String getUpdateKeyValueForGlobalTable() throws NullValueException, TupleException {
        StringBuffer sb = new StringBuffer();           
        
        sb.append("            <param name=\"update-field.0\" value=\"PublisherSN\"/>\n") ;
        // "&lt;" is used because the text lands inside an XML attribute, where a raw '<' is not
        // allowed. The expression keeps the smaller PublisherSN of the stored and incoming values.
        sb.append("            <param name=\"update-value.0\" value=\"if(old.PublisherSN&lt;input1.PublisherSN) then old.PublisherSN else input1.PublisherSN\"/>");
 
        return sb.toString();
    }
    
    /**
     * Field index n takes value index n, so all three columns are copied directly from the input
     * tuple. Adding a column needs both a field line and a value line with the same new index.
     */
    private String getInsertKeyValue() throws NullValueException, TupleException {
        StringBuffer sb = new StringBuffer();   
        
        sb.append("            <param name=\"insert-field.0\" value=\"CQSSequenceNumber\"/>\n") ;
        sb.append("            <param name=\"insert-field.1\" value=\"CQSInternalID\"/>\n") ;
        sb.append("            <param name=\"insert-field.2\" value=\"PublisherSN\"/>\n") ;
        sb.append("            <param name=\"insert-value.0\" value=\"input.CQSSequenceNumber\"/>\n");       
        sb.append("            <param name=\"insert-value.1\" value=\"input.CQSInternalID\"/>\n");       
        sb.append("            <param name=\"insert-value.2\" value=\"input.PublisherSN\"/>\n");
       
        
        return sb.toString();
    }
    
    /**
     * Emits update params, not insert params. All three values test the same comparison, so the
     * row is kept or replaced as a whole. If the stored CQSSequenceNumber is smaller, all three
     * old values stay: old 5 against input 9 keeps the old row. Otherwise the input wins: old 9
     * against input 5, or equal numbers, take the input values.
     */
    private String getInsertKeyValue2() throws NullValueException, TupleException {
        StringBuffer sb = new StringBuffer();   
        
        sb.append("            <param name=\"update-field.0\" value=\"CQSSequenceNumber\"/>\n") ;
        sb.append("            <param name=\"update-field.1\" value=\"CQSInternalID\"/>\n") ;
        sb.append("            <param name=\"update-field.2\" value=\"PublisherSN\"/>\n") ;
        sb.append("            <param name=\"update-value.0\" value=\"if(old.CQSSequenceNumber&lt;input1.CQSSequenceNumber) then old.CQSSequenceNumber else input1.CQSSequenceNumber\"/>");
        sb.append("            <param name=\"update-value.1\" value=\"if(old.CQSSequenceNumber&lt;input1.CQSSequenceNumber) then old.CQSInternalID else input1.CQSInternalID\"/>");
        sb.append("            <param name=\"update-value.2\" value=\"if(old.CQSSequenceNumber&lt;input1.CQSSequenceNumber) then old.PublisherSN else input1.PublisherSN\"/>");
       
        return sb.toString();
    }

    /**
     * An unconditional update: every field takes the incoming value, unlike the comparison-based
     * form built by getInsertKeyValue2.
     */
    private String getUpdateKeyValue() throws NullValueException, TupleException {
        StringBuffer sb = new StringBuffer();  
        
        String temp = null;     

        sb.append("            <param name=\"update-field.0\" value=\"CQSSequenceNumber\"/>\n");
        sb.append("            <param name=\"update-field.1\" value=\"CQSInternalID\"/>\n") ;
        sb.append("            <param name=\"update-field.2\" value=\"PublisherSN\"/>\n") ;
        sb.append("            <param name=\"update-value.0\" value=\"input.CQSSequenceNumber\"/>\n");
        sb.append("            <param name=\"update-value.1\" value=\"input.CQSInternalID\"/>\n");
        sb.append("            <param name=\"update-value.2\" value=\"input.PublisherSN\"/>\n");
               
        return sb.toString();
    }

    /**
     * Lists four fields, one more than the insert and update lists, because PublisherID is added.
     * Each no-match-field.n pairs with no-match-value.n from getNoMatchValue, so both lists must
     * keep the same length and order.
     */
    private String getNoMatchKey() throws NullValueException, TupleException {
        StringBuffer sb = new StringBuffer();   
        
        
        sb.append("            <param name=\"no-match-field.0\" value=\"CQSSequenceNumber\"/>\n");
        sb.append("            <param name=\"no-match-field.1\" value=\"CQSInternalID\"/>\n");
        sb.append("            <param name=\"no-match-field.2\" value=\"PublisherID\"/>\n");
        sb.append("            <param name=\"no-match-field.3\" value=\"PublisherSN\"/>\n");
             
        
        return sb.toString();
    }
    
    /**
     * Sets each of the four no-match fields to null, index for index with getNoMatchKey. The
     * size() call throws if dataSchema was never set.
     */
    private String getNoMatchValue() {
        dataSchema.size();
        StringBuffer sb = new StringBuffer();   
              
        sb.append("            <param name=\"no-match-value.0\" value=\"null\"/>\n");
        sb.append("            <param name=\"no-match-value.1\" value=\"null\"/>\n");
        sb.append("            <param name=\"no-match-value.2\" value=\"null\"/>\n");
        sb.append("            <param name=\"no-match-value.3\" value=\"null\"/>\n");
            

        return sb.toString();
    }
    
    /**
     * Orders by CQSInternalID, the same field that getReadByKey uses as the lookup key.
     */
    private String getOrderByKey() throws NullValueException, TupleException {
         StringBuffer sb = new StringBuffer();         
         

         sb.append("            <param name=\"order-by-key-field.0\" value=\"CQSInternalID\"/>");
         
         return sb.toString();
    }
    
    /**
     * Matches rows whose CQSInternalID equals the input's value. The upper-bound operation and
     * value are emitted empty, so only the equality lower bound is given.
     */
    private String getReadByKey() throws NullValueException, TupleException {
        StringBuffer sb = new StringBuffer();         
        

        sb.append("            <param name=\"key-field.0\" value=\"CQSInternalID\"/>");
        sb.append("            <param name=\"key-lowerbound-operation.0\" value=\"eq\"/>");
        sb.append("            <param name=\"key-lowerbound-value.0\" value=\"input.CQSInternalID\"/>");
        sb.append("            <param name=\"key-upperbound-operation.0\" value=\"\"/>");
        sb.append("            <param name=\"key-upperbound-value.0\" value=\"\"/>");
        
        return sb.toString();
   }
    
    /**
     * Reads the named resource line by line and appends the system line separator after each line,
     * including the last one; the separator falls back to "\n" if the property is unset. As a
     * result, the original line endings are normalized. The reader uses the platform default
     * charset and is closed in the finally block even if a read fails.
     */
    public String readTemplateAsString(String templatename) throws ResourceNotFoundException, StreamBaseException, IOException {
        InputStream in = resource.getResourceContents(templatename);
        BufferedReader br = null;
        StringBuffer file = new StringBuffer();
        InputStreamReader isr = new InputStreamReader(in);
        br = new BufferedReader(isr);

        String temp = null;
        try {
            while ((temp = br.readLine()) != null) {
                file.append(temp).append(System.getProperty("line.separator", "\n"));
            }
        } finally {
            br.close();
        }
        return file.toString();
    }

    /**
     * TablePersistenceManager saves the rendered output under this name.
     */
    public String filename() {
        return "TablePersistenceModule.sbapp";
    }

    /**
     * Returns the template with its keywords replaced.
     */
    @Override
    public String toString() {
        // Renders the template cached by the most recent build() on any instance. Before any
        // build() has run, the template passed here is still null.
        return mapper.replace(template);
    }
}
