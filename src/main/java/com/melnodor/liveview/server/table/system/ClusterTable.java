/*
 * Holds key/value facts about the local node as rows of a system table, each row a ClusterInfo
 * identified by its category, name and detail. ClusterInfo is filled through chained setters that
 * each return the same object, and its event time is fixed when it is built. The table inserts one
 * row for the node itself when it is created. The map override copies the six fields of a
 * ClusterInfo into the tuple in column order.
 */
package com.melnodor.liveview.server.table.system;

import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.liveview.server.util.Dtm;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

public final class ClusterTable extends AbstractObjectTable<ClusterTable.ClusterInfo> {
	/**
	 * Comma-separated list of the key columns; getKey joins the same three values with colons.
	 */
	public static final String NATURAL_KEY_FIELDS = "Category,Name,Detail";

	public static final String CAT_CLUSTER = "Cluster";
	public static final String CAT_SYSTEM = "System";
	public static final String CAT_GC = "GC";
	public static final String CAT_JVM = "JVM";
	public static final String CAT_TABLEGROUP = "TableGroup";
	public static final String CAT_ALERTS = "Alerts";
	public static final String NAME_HEAP = "Heap";

	public static final class ClusterInfo {
		private String info, value;
		private String instance, category;
		private String name;
		private Timestamp eventTime;

		public ClusterInfo info(String info) {
			this.info = info;
			return this;
		}

		public ClusterInfo value(String value) {
			this.value = value;
			return this;
		}

		public ClusterInfo detail(String instance) {
			this.instance = instance;
			return this;
		}

		public ClusterInfo category(String category) {
			this.category = category;
			return this;
		}

		public ClusterInfo name(String name) {
			this.name = name;
			return this;
		}

		/**
		 * Captures the current time once; none of the chained setters touch it, so a reused object
		 * keeps its first time.
		 */
		public ClusterInfo(String category, String name, String detail) {
			this.instance = detail;
			this.category = category;
			this.name = name;
			this.eventTime = Timestamp.now();
		}

		/**
		 * Example: category Cluster, name Self and detail node1 give Cluster:Self:node1; a null
		 * part is formatted as the text null.
		 */
		public String getKey() {
			return String.format("%s:%s:%s", getCategory(), getName(), getDetail());
		}

		public String getName() {
			return name;
		}

		public String getCategory() {
			return category;
		}

		public String getDetail() {
			return instance;
		}

		public String getValue() {
			return value;
		}

		public String getInformation() {
			return info;
		}

		public Timestamp getEventTime() {
			return eventTime;
		}
	}

	public ClusterTable() {
		super(com.melnodor.liveview.server.systemtables.ClusterTable.getSchema(), "LVNodeInfo");
		setDescription("Local node information");
		setShortDescription("Local node information");
		// When the node name is absent the detail is null, so this row's key ends in :null.
		insert(new ClusterInfo(CAT_CLUSTER, "Self", Dtm.getNodeName().orElse(null)));
	}

	@Override
	protected String getNaturalKey(ClusterInfo value) {
		return value.getKey();
	}

	@Override
	public String getNaturalKeyField() {
		return NATURAL_KEY_FIELDS;
	}

	@Override
	protected void map(int offset, Tuple tuple, ClusterInfo value) {
		try {
			tuple.setString(offset++, value.getCategory());
			tuple.setString(offset++, value.getName());
			tuple.setString(offset++, value.getDetail());
			tuple.setString(offset++, value.getValue());
			tuple.setString(offset++, value.getInformation());
			tuple.setTimestamp(offset++, value.getEventTime());
		} catch (TupleException e) {
			throw new RuntimeException(e);
		}
	}
}
