package com.melnodor.liveview.engine.DataRedistributeProcess;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the processor that feeds an aggregate table from the table it aggregates (the builder an
 * aggregation data source without a query names, with AggregateProcessor.template). The primary
 * key fields of the aggregate table are its groups, taken from the source row by name. Each other
 * field of a number type that the source table has too is summed: a row adds its value to its
 * group, and the value it had before (Old) is taken back from the group it was in; the aggregate
 * table adds these changes up. Its other fields stay null.
 */
public class AggregateProcessorBuilder extends DataRedistributeProcessor {

	private static final String DATA_IN_SCHEMA = "DATA_IN_SCHEMA";
	private static final String ADD = "ADD";
	private static final String SUBTRACT = "SUBTRACT";
	private static final String HAS_ROW = "HAS_ROW";
	private static final String HAD_ROW = "HAD_ROW";
	private static final List<String> NUMBERS = Arrays.asList("int", "long", "double");

	/**
	 * The manager makes it by name, then sets its resource.
	 */
	public AggregateProcessorBuilder() {
		super();
	}

	@Override
	protected void doBuild() {
		StringBuilder fields = new StringBuilder();
		StringBuilder add = new StringBuilder();
		StringBuilder subtract = new StringBuilder();
		StringBuilder hasRow = new StringBuilder();
		StringBuilder hadRow = new StringBuilder();
		try {
			for (Tuple f : dataSchemaList) {
				fields.append(fields.length() > 0 ? ", " : "").append(f.getString("Fieldname")).append(" ").append(f.getString("Fieldtype"));
			}
			for (Tuple f : targetTableDataSchemaList) {
				String name = f.getString("Fieldname");
				String type = f.getString("Fieldtype");
				String separator = add.length() > 0 ? ", " : "";
				if (f.getBoolean("IsPrimaryKey")) {
					add.append(separator).append(type).append("(DataIn.").append(name).append(") AS ").append(name);
					subtract.append(separator).append(type).append("(DataIn.Old.").append(name).append(") AS ").append(name);
					hasRow.append(hasRow.length() > 0 ? " && " : "").append("notnull(DataIn.").append(name).append(")");
					hadRow.append(hadRow.length() > 0 ? " && " : "").append("notnull(DataIn.Old.").append(name).append(")");
				} else if (NUMBERS.contains(type) && NUMBERS.contains(localFieldType.get(name))) {
					add.append(separator).append(type).append("(DataIn.").append(name).append(") AS ").append(name);
					subtract.append(separator).append("-").append(type).append("(DataIn.Old.").append(name).append(") AS ").append(name);
				} else {
					add.append(separator).append(type).append("() AS ").append(name);
					subtract.append(separator).append(type).append("() AS ").append(name);
				}
			}
		} catch (StreamBaseException e) {
			throw new RuntimeException(e);
		}
		if (hasRow.length() == 0) {
			throw new IllegalStateException("An aggregate table needs a primary key to group by");
		}
		clearMapping();
		addMapping(DATA_IN_SCHEMA, "(" + fields + ", Old (" + fields + "))");
		addMapping(ADD, add.toString());
		addMapping(SUBTRACT, subtract.toString());
		addMapping(HAS_ROW, hasRow.toString());
		addMapping(HAD_ROW, hadRow.toString());
	}

	/**
	 * The manager saves the module under the processor's name.
	 */
	@Override
	public String filename() {
		return null;
	}
}
