/*
 * Generates the event-flow text that routes a table's incoming data through a list of redistribute
 * processor modules and on to remote table streams. build() walks the configured processor tuples.
 * For each one it records the tuple in the group-0 list, expands its late-binding connections into
 * qualified connection tuples returned by getConnections(), and saves that processor's own module
 * file through a reflectively loaded builder or the default one. It then clears the mapping and
 * stores two generated fragments: a forward switch, and the per-processor streams, module
 * applications and selects. Generated names such as DataRedistributeProcessor0_2 and
 * ToRemoteTable_0_2 must agree between the connection entries and the emitted text.
 */
package com.melnodor.liveview.engine.DataRedistributeProcess;

import com.melnodor.liveview.engine.modulebuilder.BaseModule;
import com.melnodor.liveview.engine.modulebuilder.Resource;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class DataRedistributeProcessorManager extends BaseModule {
    private String name = null;
    /**
     * Shared by every instance: it is loaded once by setTemplatename and returned by getTemplate.
     */
    private static String template = null;
    private static final String DATA_REDISTRIBUTE_PROCESSORS = "DATA_REDISTRIBUTE_PROCESSORS";
    private static final String DATA_FORWARD_SWITCH = "DATA_FORWARD_SWITCH";
    private static final String MANAGER_NAME = "DataRedistributeProcessorManager";
    private static final String MODULE_NAME = "DataRedistributeProcessor";
    private Logger logger = getLogger();
    /**
     * Maps each extra field appended by pass-through selects to the expression used as its value.
     * HashMap order decides the order these fields appear in the generated text.
     */
    private static final HashMap<String, String> extraFieldForTransform = new HashMap<String, String>();
    static {
        extraFieldForTransform.put("CQSDataUpdatePredicate", "string()");
        extraFieldForTransform.put("CQSDelete", "bool()");
    }
    /**
     * Middle segment of the qualified module path when a thread count is set. With more than one
     * thread it is followed by ':k' for each thread index k.
     */
    private final String moduleHost = "EngineFactory.EngineImpl";
    private String tablename = null;
    private String tableType = null;
    /**
     * -1 means no thread count was set, and late-binding names are then qualified with the table
     * name alone. Any other value below 1 produces no connection entries at all.
     */
    private int numberOfThreads = -1;
    /**
     * When false, the forward switch keeps DataOut and ConflatedDataOut but passes no tuples. It
     * is also one of the conditions for switching to the explicit interface field list.
     */
    private boolean forwadDataToNextModule = true;
    /**
     * Input set by setDataRedistributeProcessorList. A null list makes build() emit no processor
     * statements.
     */
    private List<Tuple> dataRedistributeProcessorList = null;
    /**
     * Group 0 processors, fed from DataIn. build() appends every configured tuple here, so a
     * tuple's index in this list is the i used in the generated names.
     */
    private List<Tuple> dataRedistributeProcessors = null;
    /**
     * Group 1 processors, fed from ConflatedDataIn. An empty list contributes no text.
     */
    private List<Tuple> conflatedDataRedistributeProcessors = null;
    /**
     * Processors that carry at least one late-binding connection. Their public output streams get
     * no deploy-time connection parameter.
     */
    private Set<Tuple> processorWithLateBindingConnections = new HashSet<Tuple>();
    /**
     * Qualified connection entries built in build(). getConnections returns this same list object,
     * so callers see any later additions.
     */
    private List<Tuple> allConnections = new ArrayList<Tuple>();
    
    public List<Tuple> getConnections() {
	return allConnections;
    }

    public DataRedistributeProcessorManager(Resource resource)
    {
        super(resource);
        // Uses '%' as both the left and right key tag for the mapping keys added in build().
        super.setLeftKeyTag("%");
        super.setRightKeyTag("%");

        dataRedistributeProcessors = new ArrayList<Tuple>();
        conflatedDataRedistributeProcessors = new ArrayList<Tuple>();

    }

    public void setForwadDataToNextModule(boolean forwadDataToNextModule) {
        this.forwadDataToNextModule = forwadDataToNextModule;
    }

    public void setDataRedistributeProcessorList(List<Tuple> dataRedistributeProcessorList) {
        this.dataRedistributeProcessorList = dataRedistributeProcessorList;
    }

    @Override
    protected String getTemplate() {
        return template;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Only the first call loads anything. The template is static, so later calls keep the first
     * one, even with another name and even from other instances.
     */
    public void setTemplatename(String templatename) throws ResourceNotFoundException, IOException, StreamBaseException {
        if (null == template)
            template = readTemplateAsString(templatename);
    }

    public void setNumberOfThreads(int numberOfThreads) {
        this.numberOfThreads = numberOfThreads;
    }

    @Override
    public void setTablename(String tablename)
    {
        this.tablename = tablename;
    }

    public void setTableType(String tableType)
    {
        this.tableType = tableType;
    }


    /**
     * Must run after the setters, since it reads tablename, numberOfThreads and the processor
     * list. Each call appends to the processor and connection lists again, while the mapping is
     * cleared and rebuilt.
     */
    public void build() throws ResourceNotFoundException, IOException, StreamBaseException
    {
        if (null != dataRedistributeProcessorList) {
            int size = dataRedistributeProcessorList.size();
            int nonconflatedDataConsumerCount = 0;
            for (int i=0; i<size; ++i) {
                Tuple processorTuple = dataRedistributeProcessorList.get(i);

                    // Every processor goes to group 0. Its index, count-1, matches the position
                    // used later in the generated stream and module names.
                    dataRedistributeProcessors.add(processorTuple);
                    ++nonconflatedDataConsumerCount;

                List<Tuple> LBConnections = null;
                if (!processorTuple.isNull("LateBindingConnections")) {
                    // LBConnections stays null when the field is null, and it is passed to the
                    // builder in that form.
                    LBConnections = (List<Tuple>)processorTuple.getList("LateBindingConnections");
                    if ( (null != LBConnections) && 0 < LBConnections.size() ) {
                        // need to tell outputter there is a late binding with this processor
                        processorWithLateBindingConnections.add(processorTuple);
                        // generate the connection table entry here right away.
                        for (int j=0; j<LBConnections.size(); ++j) {
                            Tuple aConnection = LBConnections.get(j);
                            String assignee = aConnection.getString("Assignee");
                            String assignor = aConnection.getString("Assignor");
                            // Combines group 0 with this processor's index. For example, the third
                            // processor gives '0_2', which matches the module alias
                            // DataRedistributeProcessor0_2 emitted later.
                            String moduleSuffix = "0_"+(nonconflatedDataConsumerCount-1);
                            String modulePrefix = null;
                            
                            // No thread count set: for table 'T', bare assignee 'x' becomes
                            // 'T.DataRedistributeProcessorManager.DataRedistributeProcessor0_2.x'.
                            // Names that already contain a dot are kept as given.
                            if (-1 == this.numberOfThreads) {
                                
                                modulePrefix = this.tablename + ".";
                                // Builds a fresh tuple of the same schema and sets only Assignee
                                // and Assignor on it, leaving the source connection tuple
                                // unchanged.
                                Tuple connectionClone = aConnection.getSchema().createTuple();
                                if (-1==assignee.indexOf('.')) {
                                    connectionClone.setString("Assignee", modulePrefix + MANAGER_NAME + "." + MODULE_NAME + moduleSuffix + "." + assignee ); 
                                } else {
                                    connectionClone.setString("Assignee", assignee );
                                }
                                if (-1==assignor.indexOf('.')) {
                                    connectionClone.setString("Assignor", modulePrefix + MANAGER_NAME + "." + MODULE_NAME + moduleSuffix + "." + assignor ); 
                                } else {
                                    connectionClone.setString("Assignor", assignor );
                                }
                                allConnections.add(connectionClone);
                            } else {
                                
                                // One entry per thread. With 3 threads and table 'T' the prefixes
                                // run from 'T.EngineFactory.EngineImpl:0.' to
                                // 'T.EngineFactory.EngineImpl:2.'; with exactly 1 thread the ':k'
                                // part is omitted.
                                for (int k=0; k<this.numberOfThreads; ++k) {
                                    
                                    if (1 == this.numberOfThreads) {
                                        modulePrefix = this.tablename + "." + this.moduleHost + "." ;
                                    } else {
                                        // sharedmodule is in sharedmodule group.
                                        modulePrefix = this.tablename + "." + this.moduleHost + ":" + k + "." ;
                                    }
                                    Tuple connectionClone = aConnection.getSchema().createTuple();
                                    if (-1==assignee.indexOf('.')) {
                                        connectionClone.setString("Assignee", modulePrefix + MANAGER_NAME + "." + MODULE_NAME + moduleSuffix + "." + assignee ); 
                                    } else {
                                        connectionClone.setString("Assignee", assignee );
                                    }
                                    if (-1==assignor.indexOf('.')) {
                                        // if assignor is "DataOut" then, it belong to shared module, otherwise belong to non-shared module
                                        if ( !("DataOut".equals(assignor)) ) {
                                            connectionClone.setString("Assignor", modulePrefix + MANAGER_NAME + "." + MODULE_NAME + moduleSuffix + "." + assignor ); 
                                        } else {
                                            // A bare 'DataOut' assignor names the processor's
                                            // public output stream, for example 'prefix +
                                            // DataRedistributeProcessorManager.ToRemoteTable_0_2'.
                                            // That stream is declared in
                                            // getDataRedistributeProcessor.
                                            connectionClone.setString("Assignor", modulePrefix + MANAGER_NAME + ".ToRemoteTable_" + moduleSuffix );  
                                        }
                                    } else {
                                        connectionClone.setString("Assignor", assignor );
                                    }
                                    allConnections.add(connectionClone);
                                }
                            }
                        }
                    }
                }

                String processor = null;
                String processorName = null;

                // Processor is mandatory
                if (!processorTuple.isNull("Processor")) {
                    processor = processorTuple.getString("Processor");
                    int pos = -1;
                    // Keeps everything up to and including the last dot, so 'a.b.Proc' gives
                    // 'a.b.'. A name without dots is used whole. Without a Processor field, both
                    // values stay null.
                    if (-1 != (pos=processor.lastIndexOf("."))) {
                        processorName = processor.substring(0, pos + 1);
                    } else {
                        processorName = processor;
                    }
                }

                // Builder is optional
                if (!processorTuple.isNull("Builder")) {
                    // The Builder field names a class loaded by reflection, which must be a
                    // DataRedistributeProcessor. Each caught reflection failure is rethrown
                    // unchecked, while I/O and StreamBase errors from its build propagate as
                    // declared.
                    try {
                        String builderClassname = null;
                        if (!processorTuple.isNull("Builder"))
                            builderClassname = processorTuple.getString("Builder");

                        String template = null;
                        if (!processorTuple.isNull("Template"))
                            template = processorTuple.getString("Template");

                        List<Tuple> properties = null;
                        if (!processorTuple.isNull("Properties")) {
                            properties = (List<Tuple>)processorTuple.getList("Properties");
                        }

                        String targetTable = null;
                        List<Tuple> targetTableDataSchema = null;
                        if (!processorTuple.isNull("TargetTable")) {
                            targetTable = processorTuple.getString("TargetTable");
                            // Looks up the target schema by table name; it stays null when there
                            // is no TargetTable.
                            targetTableDataSchema = tableSchemas.get(targetTable);
                        }

                        DataRedistributeProcessor drp =
                                (DataRedistributeProcessor)Class.forName(builderClassname).newInstance();
                        drp.setResource(resource);
                        drp.setTablename(tablename);
                        drp.setName(processorName);
                        // The local 'template' here is this processor's own template name, not the
                        // manager's static template.
                        drp.setTemplatename(template);
                        // The source data schema always comes from the manager's own table.
                        List<Tuple> dataschema = tableSchemas.get(tablename);
                        drp.setDataSchema(dataschema);
                        drp.setTargetTableDataSchema(targetTableDataSchema);
                        drp.setConnections(LBConnections);
                        drp.setProperties(properties);
                        drp.build();
                        // Writes the generated module text, keyed by the table name and the full
                        // Processor string.
                        resource.saveToFile(tablename, processor, drp.toString());
                    }
                    catch (IllegalArgumentException e) {
                        throw new RuntimeException(e);
                    }
                    catch (SecurityException e) {
                        throw new RuntimeException(e);
                    }
                    catch (InstantiationException e) {
                        throw new RuntimeException(e);
                    }
                    catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                    catch (ClassNotFoundException e) {
                        throw new RuntimeException(e);
                    }

                } else {

                    // Without a Builder, the full Processor string serves both as the default
                    // builder's template name and as the file key.
                    DataRedistributeProcessor drp = new DefaultProcessorBuilder();
                    drp.setResource(resource);
                    drp.setName( processorName);
                    drp.setTemplatename(processor);
                    resource.saveToFile(tablename, processor, drp.toString());
                }
            }
            
        }

        // Drops earlier mapping entries before the two generated fragments are added.
        super.clearMapping();

        super.addMapping(DATA_FORWARD_SWITCH, getDataForwardSwitch());
        super.addMapping(DATA_REDISTRIBUTE_PROCESSORS, getDataRedistributeProcessor());
    }

    private String getDataRedistributeProcessor()
            throws NullValueException, TupleException
    {
        // Group 0 text comes first, then group 1. Each group's stream and module names carry its
        // group number.
        StringBuffer sb = new StringBuffer();
        sb.append(getDataRedistributeProcessor(0, "DataIn", dataRedistributeProcessors));
        sb.append(getDataRedistributeProcessor(1, "ConflatedDataIn", conflatedDataRedistributeProcessors));
        return sb.toString();
    }

    private String getDataForwardSwitch()
    {
        StringBuffer sb = new StringBuffer();

        // With forwarding off this emits 'SELECT * FROM DataIn WHERE false INTO DataOut;' and the
        // same for ConflatedDataIn, so both output streams exist but stay empty.
        sb.append("SELECT * FROM DataIn ");
        if (!forwadDataToNextModule)
            sb.append("WHERE false ");
        sb.append("INTO DataOut;\n");

        sb.append("SELECT * FROM ConflatedDataIn ");
        if (!forwadDataToNextModule)
            sb.append("WHERE false ");
        sb.append("INTO ConflatedDataOut;\n");

        return sb.toString();
    }

    /**
     * Builds the text in five passes: output streams, split streams, a select into each split, the
     * module applications, and a final select per processor. The two declaration passes come
     * first, so later statements only refer to streams already declared.
     */
    private String getDataRedistributeProcessor(int group, String inputStreamName, List<Tuple> processorList)
            throws NullValueException, TupleException
    {
        StringBuffer sb = new StringBuffer();

        if ( null != processorList) {
            int size = processorList.size();
            Tuple processorTuple = null;
    
            for (int i=0; i<size; ++i) {
                processorTuple = processorList.get(i);
                // first create the connection stream(s), one per processor
                sb.append("CREATE  STREAM ToRemoteTable_"+group+"_"+i+"_Temp;\n");
                // Each processor i gets a _Temp stream for its module output and a public output
                // stream ToRemoteTable_group_i.
                sb.append("CREATE PUBLIC OUTPUT STREAM ToRemoteTable_"+group+"_"+i); // output stream(s)
                if (!processorWithLateBindingConnections.contains(processorTuple)) {
                    // only static processor connection need to add "WITH PARAMETERS(..."
                    String targetTable = processorTuple.getString("TargetTable");
                    sb.append("  WITH PARAMETERS( connection = \"'").append(targetTable).append(".DataIn'\" );\n"); // deployment parameters
                } else {
                    sb.append(";\n"); // deploy time parameter is not necessary at deploytime since the outputter will get the parameter from the connection table
                }
            }
            
            // one intermediate split stream per processor, feeding the processor module's input
            for (int i=0; i<size; ++i) {
                sb.append("CREATE STREAM out__Split_"+group+"_"+i+";\n");
            }
            // collect schema to auto generate default query.
            boolean isAgg = (tableType == null) ? false : tableType.equalsIgnoreCase("Aggregate");
            // Each setting has a default property plus a per-table override keyed by the
            // lowercased table name. For example, table 'Orders' reads
            // liveview.transform.enforceinterface.orders, which falls back to the default
            // property, and that falls back to true (false for v1interface).
            boolean enforceInterfaceSchemaDefault = 
                    Util.getBooleanSystemProperty(Msg.format("liveview.transform.enforceinterface.default"), true);
            boolean enforceInterfaceSchema = 
                    Util.getBooleanSystemProperty(Msg.format("liveview.transform.enforceinterface.{0}", tablename.toLowerCase()), enforceInterfaceSchemaDefault);
            boolean v1InterfaceDefault = 
                    Util.getBooleanSystemProperty(Msg.format("liveview.transform.v1interface.default"), false);
            boolean v1Interface = 
                    Util.getBooleanSystemProperty(Msg.format("liveview.transform.v1interface.{0}", tablename.toLowerCase()), v1InterfaceDefault);
            for (int i=0; i<size; ++i) {
                Tuple drt = processorList.get(i);
                boolean isTemplated = !drt.isNull("Template");
                
                // Explicit interface list: PublisherID, PublisherSN and CQSReferredCount, then
                // every table field, each also repeated as Old.<field> unless the v1 interface is
                // selected. For example, field Price adds 'DataIn.Price AS Price, DataIn.Old.Price
                // AS Old.Price'.
                if (enforceInterfaceSchema && !forwadDataToNextModule && !isAgg && !isTemplated)
                {
                    sb.append("SELECT "+inputStreamName+".PublisherID AS PublisherID, ");
                    sb.append(inputStreamName+".PublisherSN AS PublisherSN, ");
                    sb.append(inputStreamName+".CQSReferredCount AS CQSReferredCount ");
                    if (!v1Interface) {
                        sb.append(",");                    
                        sb.append(inputStreamName+".Old.PublisherID AS Old.PublisherID, ");
                        sb.append(inputStreamName+".Old.PublisherSN AS Old.PublisherSN, ");
                        sb.append(inputStreamName+".Old.CQSReferredCount AS Old.CQSReferredCount ");
                    }                    
                    List<Tuple> ts = tableSchemas.get(tablename);
                    for (Tuple dataSchema : ts)
                    {
                        sb.append(", ");
                        String f = dataSchema.getString("Fieldname");
                        sb.append(inputStreamName+Msg.format(".{0} AS {0}", f));
                        if (!v1Interface) {
                            sb.append(", ");
                            sb.append(inputStreamName+Msg.format(".Old.{0} AS Old.{0}", f));                        
                        }
                    }
                }
                else
                {
                    // Pass-through select: all input fields, plus each entry of
                    // extraFieldForTransform, for example ', bool() AS CQSDelete'.
                    sb.append("SELECT "+inputStreamName+".* AS *");
                    Set<Map.Entry<String, String>> entries = extraFieldForTransform.entrySet();
                    for (Map.Entry<String, String> entry : entries)
                    {
                        sb.append(", ").append(entry.getValue()).append(" AS ").append(entry.getKey());
                    }
                }
                // Either form feeds out__Split_group_i, which becomes the input of module i.
                sb.append(" FROM "+inputStreamName+" INTO out__Split_"+ group + "_"+ i + ";\n");
            }
            
            // finally, we connect our retransited datain streams to a Proc stream
            for (int i=0; i<size; ++i) {
                
                processorTuple = processorList.get(i);
                String processor = processorTuple.getString("Processor");
                
                // The alias is the module name plus group and index, for example
                // DataRedistributeProcessor0_2, the same name build() uses when qualifying
                // late-binding connections.
                sb.append("APPLY MODULE \"").append(processor).append("\" AS " + MODULE_NAME + group + "_");
                sb.append(i).append(" "); // Apply Module: ModuleName
                
                // Parameters are passed only to modules without a Builder. Properties named
                // internal.missingField.* are left out here and used in the final pass instead.
                if (processorList.get(i).isNull("Builder")) {
                    
                    List<Tuple> properties = null;
                    if (!processorTuple.isNull("Properties")) {
                        properties = (List<Tuple>)processorTuple.getList("Properties");
                        
                        List<Tuple> parameters = new ArrayList<Tuple>();
                        
                        if ( (null != properties) && (0 < properties.size()) ) {
                            // filter out specify parameter for system used
                            for (Tuple t : properties) {
                                if (!t.getString("name").startsWith("internal.missingField.")) {
                                    parameters.add(t);
                                }
                            }
                        }
                        
                        if ( 0 < parameters.size() ) {
                            int psize = parameters.size();
                            sb.append("( ");
                            for (int j=0; j<psize;++j) {
                                // For example, properties a=1 and b=2 give "( a='1',b='2' ) ". If
                                // every property is internal, no parentheses are written.
                                sb.append(parameters.get(j).getString("name")).append("='").append(parameters.get(j).getString("value")).append("'");
                                if (j!=psize-1) {
                                    sb.append(",");
                                }
                            }
    
                            sb.append(" ) ");
                        }
                    }
                }
                // Wires the module's DataIn to its split stream and its DataOut to the _Temp
                // stream declared in the first pass.
                sb.append(" FROM DataIn = out__Split_"+group+"_").append(i).append(" INTO DataOut = ToRemoteTable_"+group+"_").append(i).append("_Temp;\n");
            }

            for (int i=0; i<size; ++i) {
                processorTuple = processorList.get(i);
                // field name to field type of the table's data schema
                HashMap<String, String> localSchemaMap = new HashMap<String, String>();

                List<Tuple> tableDataSchema = tableSchemas.get(tablename);

                for (Tuple dataSchema : tableDataSchema)
                {
                    localSchemaMap.put(dataSchema.getString("Fieldname"), dataSchema.getString("Fieldtype"));
                }

                // Copies the module output to the public stream, adding each field that the
                // properties mark as missing.
                sb.append("SELECT ");
                sb.append("*"); // always send all fields to output
                List<Tuple> properties = null;
                if (!processorTuple.isNull("Properties")) {
                    properties = (List<Tuple>)processorTuple.getList("Properties");
                    if ( (null != properties) && (0 < properties.size()) ) {

                        for (Tuple t : properties) {
                            String tName = t.getString("name");
                            // For example, name 'internal.missingField.Price' with value 'double'
                            // appends ', double() AS Price'.
                            if (tName.startsWith("internal.missingField.")) {
                                // cut off token [internal.missingField.]
                                tName = tName.substring("internal.missingField.".length());
                                String type = t.getString("value");
                                sb.append(", ").append(type).append("() AS ").append(tName);
                            }
                        }
                    }
                }
                // The _Temp stream is the module output, and ToRemoteTable_group_i is the public
                // stream that build() names for 'DataOut' assignors.
                sb.append(" FROM ToRemoteTable_"+group+"_"+i+"_Temp INTO ToRemoteTable_"+group+"_"+i+";\n");
            }
        }
        return sb.toString();
    }

    @Override
    public String filename()
    {
        // Returns the name given by setName, or null if it was never set.
        return name;
    }
}
