/*
 * Turns a list of transformer description tuples into generated module text for one table. build
 * reads the source and target table schemas, saves one module per transformer through
 * resource.saveToFile, and records each late-binding connection with fully qualified endpoint
 * names in allConnections. It then fills the DATA_SOURCE_INPUT and DATA_TRANSFORMERS mappings with
 * stream statements that chain the transformers from DataIn to DataOut, add sequence numbering,
 * and, when no ID generator is present, answer the recovery signals directly. The setters,
 * including setTransformationList and setTemplatename, must be called before build, because build
 * and its helpers only read the fields those setters fill.
 */
package com.melnodor.liveview.engine.DataTransformation;

import com.melnodor.liveview.engine.modulebuilder.BaseModule;
import com.melnodor.liveview.engine.modulebuilder.Resource;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.util.Msg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads tablename, tableSchemas and resource from BaseModule during build; the constructor sets %
 * as both key tags for the mappings that build adds.
 */
public class DataTransformationManager extends BaseModule {

	private String templateName;
	
	/**
	 * Mapping keys that build fills with the text from getDataTransformers and getDataSourceInput.
	 */
	private static final String DATA_TRANSFORMERS="DATA_TRANSFORMERS";
	private static final String DATA_SOURCE_INPUT="DATA_SOURCE_INPUT";

	/**
	 * postIDGeneration drops the recovery streams and sequence numbering, newAggTransform drops
	 * the DataFromSourceTable input, hasCustomerIDChaining sends the last transformer straight to
	 * DataOut, and persistIDLookup is passed to each transformer's builder.
	 */
	private boolean newAggTransform = false;
	private boolean postIDGeneration = false;
	private boolean persistIDLookup = false;
	/**
	 * Joined with tablename as persistentFolder/tablename for the dbfilename module parameter, and
	 * passed to custom builders.
	 */
	private String persistentFolder = null;
	private boolean hasCustomerIDChaining = false;
	/**
	 * Inserted into connection endpoint names; the per-thread path splits it on dots and needs at
	 * least three segments, or build fails with an index error.
	 */
	private String modulenamePrefix = null;

	private String name;

	/**
	 * Key into tableSchemas; when it has a schema and newAggTransform is false, the generated code
	 * reads DataFromSourceTable from this table's DataRedistributeProcessManager.DataOut.
	 */
	private String sourceTable = null;

	private List<Tuple> dataSchemaList = null;
	private List<Tuple> srcDataSchemaList = null;

	//used for DataTransformer
	private List<Tuple> transformerList = null;
	/**
	 * Kept equal to transformerList.size() by setTransformationList; passing a null list leaves
	 * the count unchanged.
	 */
	private int NumberOfTransformer = 0;
	/**
	 * build appends to this list and never clears it, so each call to build adds its connection
	 * clones again.
	 */
	private List<Tuple> allConnections = new ArrayList<Tuple>();
	
	public List<Tuple> getConnections()
	{
		return allConnections;
	}
	
	/**
	 * The values -1 (the default) and 1 both give one endpoint name per connection without a
	 * thread suffix; 2 or more gives one name per thread with a :k suffix; 0 or anything below -1
	 * gives none.
	 */
	private int numberOfThreads = -1;

	public DataTransformationManager(Resource resource) {

		super(resource);

		super.setLeftKeyTag("%");
		super.setRightKeyTag("%");

	}

	/* Specify the list of transformations to be performed */
	public void setTransformationList (List<Tuple> transformerList) {

		this.transformerList = transformerList;

		if (null != transformerList) {
			NumberOfTransformer = transformerList.size();
		}

	}

	protected String getTemplate() {
		return templateName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPersistentFolder(String persistentFolder) {
		this.persistentFolder = persistentFolder;
	}

	public void setModulenamePrefix(String modulenamePrefix) {
		this.modulenamePrefix = modulenamePrefix;
	}

	public void setPostIDGeneration(boolean postIDGeneration) {
		this.postIDGeneration = postIDGeneration;
	}

	public void setHasCustomerIDChaining(boolean hasCustomerIDChaining) {
		this.hasCustomerIDChaining = hasCustomerIDChaining;
	}

	public void setPersistIDLookup(boolean persistIDLookup) {
		this.persistIDLookup = persistIDLookup;
	}

	public void setNewAggTransform(boolean newAggTransform) {
		this.newAggTransform = newAggTransform;
	}

	public void setTemplatename(String templatename) throws ResourceNotFoundException,
			IOException, StreamBaseException {

		// The template is read only while templateName is still null, so later calls keep the
		// first template.
		if (null == templateName)
			templateName = readTemplateAsString(templatename);
	}

	public void setNumberOfThreads(int numberOfThreads) {
		this.numberOfThreads = numberOfThreads;
	}

	public void setSourceTable(String sourceTable) {
		this.sourceTable = sourceTable;
	}

	/**
	 * Handles the transformers in list order: transformer i is named Transformer_i in endpoint
	 * names, and its module is saved under its Transformer value. TupleException and reflection
	 * failures from a custom Builder class are rethrown as RuntimeException.
	 */
	@SuppressWarnings("unused")
public void build() throws ResourceNotFoundException,IOException, StreamBaseException {

		try {

			// Either lookup is null when its table has no schema entry; a null srcDataSchemaList
			// removes the DataFromSourceTable declaration and wiring in the helpers.
			srcDataSchemaList = tableSchemas.get(sourceTable);
			dataSchemaList = tableSchemas.get(tablename);

			// transform
			if (0 < NumberOfTransformer) // if NumberOfTransformer is 0, there
											// are no transform.
			{
				for (int i = 0; i < NumberOfTransformer; ++i) {

					Tuple transformerTuple = transformerList.get(i);
					String processor = null;
					if (! transformerTuple.isNull("Transformer")) {
						processor = transformerTuple.getString("Transformer");
					}

					List<Tuple> LBConnections = null;
					if (! transformerTuple.isNull("LateBindingConnections")) {
						LBConnections = (List<Tuple>) transformerTuple.getList("LateBindingConnections");

						if (null != LBConnections) {
							String tablemodule = null;
							String modulePrefix = null;
							for (int j = 0; j < LBConnections.size(); ++j) {
								Tuple aConnection = LBConnections.get(j);
								String assignee = aConnection
										.getString("Assignee");
								String assignor = aConnection
										.getString("Assignor");

								// Single-path naming: with tablename T, modulenamePrefix a.b.c and
								// i 0, an Assignee of In becomes T.a.b.c.Transformer_0.In, while a
								// name that already contains a dot is copied unchanged.
								if (-1 == numberOfThreads
										|| 1 == numberOfThreads) {
									tablemodule = tablename
											+ "."
											+ modulenamePrefix
											+ ".Transformer_" + i;
									// conn mapping add.
									Tuple connectionClone = aConnection
											.getSchema().createTuple();
									if (-1 == assignee.indexOf('.')) {
										connectionClone.setString("Assignee",
												tablemodule + "." + assignee);
									} else {
										connectionClone.setString("Assignee",
												assignee);
									}
									if (-1 == assignor.indexOf('.')) {
										connectionClone.setString("Assignor",
												tablemodule + "." + assignor);
									} else {
										connectionClone.setString("Assignor",
												assignor);
									}
									allConnections.add(connectionClone);
								} else { // one connection per thread

									// Per-thread naming: a.b.c splits into firstPart a.b and
									// secondPart c, and thread k gives the prefix T.a.b:k.c. With
									// two threads, In becomes T.a.b:0.c.Transformer_0.In and
									// T.a.b:1.c.Transformer_0.In.
									String[] pathName = modulenamePrefix
											.split("\\.");
									String firstPart = Msg.format(
											"{0}.{1}", pathName[0],
											pathName[1]);
									String secondPart = pathName[2];

									for (int k = 0; k < numberOfThreads; ++k) {

										if (1 == numberOfThreads) {
											modulePrefix = tablename + "."
													+ firstPart + "."
													+ secondPart;
										} else {
											modulePrefix = tablename + "."
													+ firstPart + ":" + k + "."
													+ secondPart;
										}

										Tuple connectionClone = aConnection
												.getSchema().createTuple();
										if (-1 == assignee.indexOf('.')) {
											connectionClone
													.setString(
															"Assignee",
															modulePrefix +".Transformer_" + i + "." + assignee);
										} else {
											connectionClone.setString(
													"Assignee", assignee);
										}
										if (-1 == assignor.indexOf('.')) {
											connectionClone
													.setString(
															"Assignor",
															modulePrefix+".Transformer_" + i + "." + assignor);
										} else {
											connectionClone.setString(
													"Assignor", assignor);
										}
										allConnections.add(connectionClone);
									}
								}
							}
						}
					}

					// With no Builder field, a DefaultTransformerBuilder loads the template named
					// by the Transformer value, and its toString output is saved under that name;
					// the transformer's properties are passed as module parameters in
					// getDataTransformers instead.
					if (transformerList.get(i).isNull("Builder"))// do it for default module only.
					{

						DefaultTransformerBuilder drp = new DefaultTransformerBuilder();

						drp.setPersistIDLookup(persistIDLookup);
						drp.setResource(resource);

						drp.setTemplatename(processor);

						resource.saveToFile(tablename, processor, drp.toString());
					} else {
						try {

							String builderClassname = null;
							if (! transformerTuple.isNull("Builder")) {
								builderClassname = transformerTuple.getString("Builder");
							}
							String templateName = null;
							if (! transformerTuple.isNull("Template")) {
								templateName = transformerTuple.getString("Template");
							}

							List<Tuple> properties = null;
							if (! transformerTuple.isNull("Properties")) {
								properties = (List<Tuple>) transformerTuple.getList("Properties");
							}

							// The Builder value is a class name loaded by reflection. The class
							// needs an accessible no-argument constructor and must extend
							// DataTransformer, or the cast throws an unchecked ClassCastException.
							DataTransformer dt = (DataTransformer) Class.forName(builderClassname)
									.newInstance();

							// All fields are set before build, which reads them;
							// FIXIDChainingBuilder, for example, uses persistIDLookup,
							// persistentFolder, tablename and properties there.
							dt.setPersistIDLookup(persistIDLookup);
							dt.setResource(resource);
							dt.setTablename(tablename);
							dt.setPersistentFolder(persistentFolder);

							dt.setTemplatename(templateName);

							dt.setTableSchemas(tableSchemas);
							dt.setDataSchema(dataSchemaList);

							// The builder receives the connections as listed in the tuple, without
							// the qualified names stored in allConnections.
							dt.setConnections(LBConnections);

							dt.setProperties(properties);

							dt.build();

							resource.saveToFile(tablename, processor, dt.toString());
						} catch (IllegalArgumentException e) {
							throw new RuntimeException(e);
						} catch (SecurityException e) {
							throw new RuntimeException(e);
						} catch (InstantiationException e) {
							throw new RuntimeException(e);
						} catch (IllegalAccessException e) {
							throw new RuntimeException(e);
						} catch (ClassNotFoundException e) {
							throw new RuntimeException(e);
						}

					} // end of else
				} // end of for statement
			}// end of transformerList.size()

			// start to build enviroment.
			super.clearMapping();

			// clearMapping runs first, so each key holds only this build's text; both helpers read
			// the flags and the srcDataSchemaList fetched at the start of build.
			super.addMapping(DATA_SOURCE_INPUT,getDataSourceInput());
			super.addMapping(DATA_TRANSFORMERS,getDataTransformers());
			// end to build enviroment.
		} catch (TupleException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Declares the recovery input and output streams unless postIDGeneration is set;
	 * getDataTransformers then wires them to the ID generator or answers them itself.
	 */
	private String getDataSourceInput() throws NullValueException, TupleException {

		StringBuffer sb = new StringBuffer();

		if (!postIDGeneration)
		{
			sb.append(
					"CREATE INPUT STREAM DeleteSignalIn DeleteSignalSchema;\n")
					.append("CREATE INPUT STREAM QueryTheLastGoodRecord TheLastGoodRecordQuerySchema;\n")
					.append("CREATE INPUT STREAM RecoverSignalIn RecoverSignalSchema;\n")
					.append("CREATE INPUT STREAM RecoveryDoneSignalIn RecoverDoneSignalSchema;\n")
	
					.append("CREATE OUTPUT STREAM LastGoodRecordOut TheLastGoodRecordResponseSchema;\n")
					.append("CREATE OUTPUT STREAM DataRecoverSignalOut RecoverSignalSchema;\n")
					.append("CREATE OUTPUT STREAM RecoveryDoneSignalOut RecoverSignalSchema;\n")
					;
		}

		if (null != srcDataSchemaList && ! newAggTransform ) {
			sb.append(
					"CREATE INPUT STREAM DataFromSourceTable ForeignDataSchema WITH PARAMETERS( connection = \"'")
					.append(sourceTable).append(".DataRedistributeProcessManager.DataOut'\" );");
		}
		
		return sb.toString();
	}

	/**
	 * Builds the chain. With three transformers, Join_0_1 and Join_1_2 are declared, Transformer_0
	 * reads DataIn into Join_0_1, Transformer_1 reads Join_0_1 into Join_1_2, and Transformer_2
	 * reads Join_1_2 into BeforeOut, or into DataOut when postIDGeneration or
	 * hasCustomerIDChaining is set.
	 */
	private String getDataTransformers() throws NullValueException, TupleException {
		
		boolean hasIDGenerator = false;
		
		StringBuffer sb = new StringBuffer();

		if (0 < NumberOfTransformer) {

			// create module...
			if (!postIDGeneration && !hasCustomerIDChaining) //if has fixID chaining, the input and output stream name for output is DataOut, not BeforeOut.
				sb.append("CREATE STREAM ").append("BeforeOut").append(" ;\n");

			int size = transformerList.size();
			for (int i = 0; i < size; ++i) {
				// add output of stream transformer
				if (i > 0)
					sb.append("CREATE STREAM ").append("Join_").append((i - 1))
							.append("_").append(i).append(" ;");
			}

			Tuple transformerTuple = null;
			for (int i = 0; i < size; ++i) {
				transformerTuple = transformerList.get(i);

				String transformer = transformerTuple.getString("Transformer");
				boolean isIDGenerator = transformerTuple.getBoolean("IDGenerator");
				if(!hasIDGenerator && isIDGenerator)
					hasIDGenerator = true;
				
				// An ID-generating transformer is applied as IDGenerator and fed from
				// out__Sequence, numbered from its own input: DataIn at index 0, Join_(i-1)_i
				// after that. It also gets the recovery streams. Under postIDGeneration it is
				// treated like any other transformer.
				if (isIDGenerator && !postIDGeneration) {
					sb.append(getCQSSequenceNumberGenerator("DataIn", i));
					sb.append("APPLY MODULE \"").append(transformer)
							.append("\" AS IDGenerator").append(" \n");
				} else {
					sb.append("APPLY MODULE \"").append(transformer).append("\" AS Transformer_").append(i).append(" \n");
				}
				
				// default module: pass its properties as module parameters
				if (transformerTuple.isNull("Builder")) {
					List<Tuple> properties = null;
					if (! transformerTuple.isNull("Properties")) {
						properties = (List<Tuple>) transformerTuple.getList("Properties");
					}
					// Properties become ( name="value", ... ) with double quotes in values
					// escaped, so name k with value a"b gives ( k="a\"b" ); dbfilename is added
					// only inside a non-empty list.
					if (null != properties && 0 < properties.size()) {
						int psize = properties.size();
						sb.append("( ");
						for (int j = 0; j < psize; ++j) {
							String prop = properties.get(j).getString("value");
							
							prop = escapeQuotes(prop);
							
							sb.append(properties.get(j).getString("name"))
									.append("=\"").append(prop).append("\"");
							if (j != psize - 1)
								sb.append(",");
						}

						if (persistIDLookup) {
							sb.append(", dbfilename=\"").append(persistentFolder)
									.append("/").append(tablename).append("\"");
						}
						sb.append(" ) ");
					}
				}

				sb.append(" FROM ");// transformer

				// Uses the same condition as getDataSourceInput, so every transformer receives
				// DataFromSourceTable exactly when that stream is declared.
				if (null != srcDataSchemaList && ! newAggTransform){
					sb.append("DataFromSourceTable = DataFromSourceTable,");
				}
				
				if(isIDGenerator && !postIDGeneration)
				{
					sb.append(" DeleteSignalIn = DeleteSignalIn, QueryTheLastGoodRecord = QueryTheLastGoodRecord, RecoverSignalIn = RecoverSignalIn, RecoveryDoneSignalIn = RecoveryDoneSignalIn,");
				}

				if(isIDGenerator && !postIDGeneration)
					sb.append(" DataIn = out__Sequence INTO\n");
				else if (0 != i) {
					sb.append(" DataIn = ").append("Join_").append(i - 1)
							.append("_").append(i).append(" INTO\n");
				} else {
					sb.append(" DataIn = DataIn INTO\n");
				}
				
				if(isIDGenerator && !postIDGeneration)
				{
					sb.append(" LastGoodRecordOut = LastGoodRecordOut, DataRecoverSignalOut = DataRecoverSignalOut, RecoveryDoneSignalOut = RecoveryDoneSignalOut,");
				}
				
				// Every transformer except the last writes to the Join stream that the next one
				// reads.
				if (size > i + 1) {
					sb.append(" DataOut = ").append("Join_").append(i).append("_").append(i + 1).append(" ;\n");
				}
				else{
					if(!postIDGeneration && !hasCustomerIDChaining)//if has fixID chaining, the input and output stream name for output is DataOut, not BeforeOut.
					{
						// The last output passes through BeforeOut, gets sequence numbers there
						// (index 0 keeps the name BeforeOut), and gains CQSErrorCode and
						// CQSInternalID columns from int() and long() before reaching DataOut.
						sb.append("\n DataOut = BeforeOut ;\n").append(getCQSSequenceNumberGenerator("BeforeOut", 0)).append("SELECT out__Sequence.* as *, int() as CQSErrorCode, long() as CQSInternalID FROM out__Sequence INTO DataOut ;");
					}
					else
						sb.append(" DataOut = DataOut ;\n");
				}
			} // end of for.

		}
		else {
			// With no transformers, DataIn goes straight to DataOut under postIDGeneration;
			// otherwise it goes through the sequence generator and gets the two extra columns.
			if (postIDGeneration)
				sb.append("SELECT * FROM DataIn INTO DataOut ;\n");
			else {
				sb.append(getCQSSequenceNumberGenerator("DataIn", 0));
				sb.append("SELECT out__Sequence.* as *, int() as CQSErrorCode, long() as CQSInternalID FROM out__Sequence INTO DataOut ;\n");
			}
		}
		
		// without an ID generator module, answer the recovery signals here.
		if(!hasIDGenerator && !postIDGeneration)
		{
			// Each RecoverSignalIn tuple is copied to two streams. One reports RecoverStillOnGoing
			// true with maxlong as its sequence number on DataRecoverSignalOut; the other reports
			// false on RecoveryDoneSignalOut. Status ONGOING is reported as DONE in both.
			sb.append("CREATE STREAM out__Split_1 ;\n")
			.append("CREATE STREAM out__Split_2 ;\n");
			sb.append("SELECT * FROM RecoverSignalIn INTO out__Split_1 ;\n")
			.append("SELECT * FROM RecoverSignalIn INTO out__Split_2 ;\n");
		
			sb.append(
					"SELECT out__Split_1.time AS time, bool(true) AS RecoverStillOnGoing, maxlong() AS CQSSequenceNumber, out__Split_1.PeerURI AS PeerURI, if (out__Split_1.Status=='ONGOING') then 'DONE' else out__Split_1.Status AS Status FROM out__Split_1 INTO DataRecoverSignalOut ;\n")
					.append("SELECT out__Split_2.time AS time, bool(false) AS RecoverStillOnGoing, long() AS CQSSequenceNumber, out__Split_2.PeerURI AS PeerURI, if (out__Split_2.Status=='ONGOING') then 'DONE' else out__Split_2.Status AS Status FROM out__Split_2 INTO RecoveryDoneSignalOut ;\n");
			// A last-good-record query is answered at once, with maxlong in the ID, serial and
			// sequence fields and with Done and RecoveredFromFile true.
			sb.append(
			"SELECT QueryTheLastGoodRecord.CQSConnectionID AS CQSConnectionID, QueryTheLastGoodRecord.PublisherID AS PublisherID, maxlong() AS PublisherSN, maxlong() AS CQSInternalID, maxlong() AS CQSSequenceNumber, bool(true) AS RecoveredFromFile, QueryTheLastGoodRecord.Tablename AS Tablename, bool(true) AS Done FROM QueryTheLastGoodRecord INTO LastGoodRecordOut ;\n");
		}
		
		return sb.toString();
	}

	/**
	 * Emits a sequenceid variable that starts at 0 and is reset from LastCQSSequenceID on
	 * RecoveryDoneSignalIn. Each tuple of inputStream goes to out__Sequence with sequenceid as its
	 * CQSSequenceNumber and writes sequenceid + 1 back through gen__seqIdSetter. Callers read the
	 * result from out__Sequence.
	 */
	private String getCQSSequenceNumberGenerator(String inputStream, int preprocessorSN) {
		
		StringBuffer sb = new StringBuffer();
		
		// A positive index replaces the given stream name with Join_<index-1>_<index>.
		if(0 < preprocessorSN)
			inputStream = "Join_"+(preprocessorSN-1)+"_"+preprocessorSN;
		
		sb.append("\n\nDECLARE sequenceid long DEFAULT 0L;\n")
		.append("-- support recovery initing sequence number\n")
		.append("CREATE STREAM gen__seqIdInit (\n")
		.append("    CQSSequenceNumber long\n")
		.append(");\n")
				
		.append("SELECT LastCQSSequenceID as CQSSequenceNumber FROM RecoveryDoneSignalIn INTO gen__seqIdInit;\n")
		.append("UPDATE sequenceid FROM (SELECT * FROM gen__seqIdInit);\n\n")
		
		.append(" -- seqIdSetter\n")
		.append("CREATE STREAM gen__seqIdSetter (\n")
		.append("    CQSSequenceNumber long\n")
		.append(");\n")
				
		.append("CREATE STREAM out__Sequence;\n")
		.append("SELECT sequenceid + long(1) AS CQSSequenceNumber FROM ")
		.append(inputStream)
		.append(" INTO gen__seqIdSetter;\n")
		.append("SELECT *, sequenceid AS CQSSequenceNumber FROM ")
		.append(inputStream)
		.append(" INTO out__Sequence;\n")
		.append("UPDATE sequenceid FROM (SELECT * FROM gen__seqIdSetter);\n\n\n");
				
		return sb.toString();

	}

	/**
	 * Generates a new <code>String</code> from the given {@code input}
	 * <code>String</code>, adding a backslash escape character
	 * before any double quote in this <code>String</code>.
	 *
	 * @param input A non-null, possibly empty input <code>String</code>
	 * @return An escaped version of {@code input}
	 */
	private String escapeQuotes(CharSequence input) {
		// A null input throws NullPointerException at length(). Only double quotes gain a
		// backslash; every other character, backslashes included, is copied unchanged, so "x"
		// becomes \"x\".
		StringBuilder output = new StringBuilder(input.length());

		for (int i = 0; i < input.length(); i++) {
			char ch = input.charAt(i);

			switch (ch) {
				case '"':
					// Escape the quote
					output.append('\\');
					// FALL THROUGH
				default:
					output.append(ch);
					break;
			}
		}

		return output.toString();
	}
	
	/**
	 * Returns the name given to setName, or null if it was never set.
	 */
	public String filename() {
		return name;
	}

}
