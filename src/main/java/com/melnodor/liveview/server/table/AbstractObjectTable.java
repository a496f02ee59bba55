/*
 * Read-only in-memory table that maps records of type V to tuples. Each record is keyed by a
 * subclass-supplied natural key, which is mapped to an internal row id. addListener sends a
 * snapshot of matching rows. For continuous query types, it also files the listener under its
 * predicate text so that insert, update and deleteByNaturalKey can test each predicate group's
 * filter. Those methods then dispatch added, updated or removed events carrying tuples projected
 * to each query's schema. Row changes and listener registration are synchronized on the table, so
 * a snapshot never interleaves with a row change.
 */
package com.melnodor.liveview.server.table;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.server.event.query.BeginSnapshotEvent;
import com.melnodor.liveview.server.event.query.EndSnapshotEvent;
import com.melnodor.liveview.server.event.query.QueryExceptionEvent;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.event.tuple.TupleAddedEvent;
import com.melnodor.liveview.server.event.tuple.TupleRemovedEvent;
import com.melnodor.liveview.server.event.tuple.TupleUpdatedEvent;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractObjectTable<V> extends LiveViewQueryLanguageTable implements Table
{
	private final static Logger LOG = LoggerFactory.getLogger(AbstractObjectTable.class);
	/**
	 * pk maps natural key to row id and tuples maps row id to row; both are kept in step under the
	 * table lock.
	 */
	private final Map<Object, Long> pk = new ConcurrentHashMap<Object, Long>(16, 0.9f, 1);
	private final Map<Long, Tuple> tuples = new ConcurrentHashMap<Long, Tuple>(16, 0.9f, 1);
	/**
	 * Keyed by predicate text ("1=1" when none), so listeners with identical predicates share one
	 * Filter evaluation per change.
	 */
	private final Map<String, FilterListeners> listeners = new HashMap<String, FilterListeners>();
	private final Schema schema;
	private String description;
	private String shortDescription;
	/**
	 * Next row id; it starts at 1, grows once per new natural key, and ids are not reused after
	 * delete.
	 */
	private long rowId = 1;

	public AbstractObjectTable(Schema schema, String queryingName)
	{
		super(queryingName);
		this.schema = schema;
	}
	public final Schema getSchema()
	{
		return schema;
	}
	protected abstract Object getNaturalKey(V tuple);
	public abstract String getNaturalKeyField();
	protected abstract void map(int plane, Tuple tuple, V record);
	public String getDescription()
	{
		return description;
	}
	protected void setDescription(String description)
	{
		this.description = description;
	}
	public String getShortDescription()
	{
		return shortDescription;
	}
	protected void setShortDescription(String description)
	{
		this.shortDescription = description;
	}
	@Override
	public TablePublisher createPublisher(String publisherName) throws LiveViewException
	{
		// These tables are fed only through insert/update/delete, so creating a publisher always
		// fails.
		throw LiveViewExceptionType.TABLE_IS_NOT_WRITEABLE.error(new Object[]{schema.getName()});
	}
	@Override
	public final synchronized void addListener(QueryEventListener listener, LiveViewQueryType type, QueryModel query) throws LiveViewException
	{
		// A temporal predicate is only logged and then ignored.
		if(query.hasTemporalPredicate())
		{
			LOG.warn("Time predicate not supported for table " + query.getTable());
		}
		if(query.isAggQuery())
		{
			throw LiveViewExceptionType.TABLE_DOES_NOT_SUPPORT_QUERY.error(new Object[0]);
		}
		ProjectionListener projectionListener;
		try
		{
			// The intermediate schema adds a _DeltaMask blob field; rows are copied into it before
			// the query's copier produces the result tuple.
			Schema ischema = SchemaUtil.addFields(schema, new Field[] {new Field("_DeltaMask", CompleteDataType.forBlob())});
			LiveViewDataCopier copier;
			if(query.isCalcColumnQuery())
			{
				// The calculated-column blacklist can be overridden by the
				// liveview.calccolumn.blacklist system property.
				String blackListedFunctionForCalculatedColumn = Util.getSystemProperty("liveview.calccolumn.blacklist", "getNodeName,getTableSize,getParallelRoot,getPath,getContainer,calljava,sleep");
				copier = new LiveViewCalColumnTupleCopier(ischema, ischema, query,blackListedFunctionForCalculatedColumn);
			} else {
				copier = new LiveViewTupleCopier(ischema, ischema, query.getSchema());
			}
			ProjectionListener pl = new ProjectionListener(query.getSchema(), ischema, new TupleCopier(schema, ischema, false), copier, listener, query);
			projectionListener = pl;
		} catch (StreamBaseException e1)
		{
			throw new RuntimeException(e1);
		}
		try
		{
			// Without a predicate "1=1" matches every row, and all unfiltered listeners share that
			// group.
			String modifiedFilter = query.hasPredicate() ? query.getPredicate() : "1=1";
			Filter filter2 = new Filter(modifiedFilter, schema);
			// Registering before the snapshot, while holding the table lock, means the first
			// change after the snapshot reaches this listener.
			if(type == LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS || type == LiveViewQueryType.CONTINUOUS)
			{
				if(listeners.containsKey(modifiedFilter))
					listeners.get(modifiedFilter).projectionListeners.add(projectionListener);
				else
					listeners.put(modifiedFilter, new FilterListeners(filter2, projectionListener));
			}
			// A one-element array lets the anonymous Actor record that the limit stopped the
			// snapshot.
			final boolean[] limitFlag = {false};
			new BeginSnapshotEvent(this).dispatch(projectionListener.listener);
			actOnEach(new Actor()
			{
				int rowCnt = 1;
				public boolean act(Long pk, Tuple tuple) throws Exception
				{
					if(filter2.eval(tuple))
					{
						// rowCnt counts matching rows from 1; with limit 2 rows 1 and 2 pass, and
						// the third sends SNAPSHOT_OVER_LIMIT instead of a row.
						if(query.hasLimit() && rowCnt++ > query.getLimit())
						{
							new QueryExceptionEvent(this, LiveViewExceptionType.SNAPSHOT_OVER_LIMIT.error(new Object[0])).dispatch(projectionListener.listener);
							if(type == LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS || type == LiveViewQueryType.CONTINUOUS)
							{
								// The lock is already held by this thread, so the synchronized
								// removeListener re-enters it.
								AbstractObjectTable.this.removeListener(listener);
							}
							limitFlag[0] = true;
							// Returning true makes actOnEach stop iterating.
							return true;
						}
						new TupleAddedEvent(this, pk, projectionListener.project(tuple.clone()), query).dispatch(projectionListener.listener);
					}
					return false;
				}
			});
			// EndSnapshot is sent only when the snapshot was not cut short by the limit.
			if(!limitFlag[0])
				new EndSnapshotEvent(this).dispatch(projectionListener.listener);
		}catch (Throwable t)
		{
			// Snapshot failures reach the listener as an UNEXPECTED exception event instead of
			// propagating to the caller.
			LOG.debug("Error processing snapshot for listener " + projectionListener.listener.getId() + ", table " + schema.getName(), t);
			new QueryExceptionEvent(this, LiveViewExceptionType.UNEXPECTED.error(t, new Object[]{t.getLocalizedMessage()})).dispatch(projectionListener.listener);
		}
	}
	protected void actOnEach(Actor actor)throws Exception
	{
		// Rows are visited in hash-map order, not by row id.
		for(Map.Entry<Long, Tuple> entry : tuples.entrySet())
		{
			if(actor.act(entry.getKey(), entry.getValue()))
			{
				break;
			}
		}
	}
	@Override
	public final synchronized void removeListener(QueryEventListener listener)
	{
		try
		{
			String removeFilter = null;
			// Only the first group holding the listener is changed; the emptied group is removed
			// after the loop so the key set is not modified while it is iterated.
			for(String filter : listeners.keySet())
			{
				FilterListeners fl = listeners.get(filter);
				if(fl.projectionListeners.removeIf(projectionListener -> projectionListener.listener == listener))
				{
					if(fl.projectionListeners.isEmpty())
						removeFilter = filter;
					break;
				} 
			}
			if(removeFilter != null)
			{
				listeners.remove(removeFilter);
			}
		}catch (Throwable t)
		{
			LOG.error("Error removing listener", t);
		}
	}
	public void delete(V tuple)
	{
		deleteByNaturalKey(getNaturalKey(tuple));
	}
	protected synchronized void deleteByNaturalKey(Object naturalKey)
	{
		try
		{
			// An unknown natural key is only logged.
			Long key = pk.remove(naturalKey);
			if(key == null)
			{
				LOG.warn("Error deleting row with natural key " + naturalKey);
				return;
			}
			Tuple tuple = tuples.remove(key);
			if(tuple == null)
			{
				LOG.warn("null tuple found for key " + key);
			}
			// Each group whose filter matched the removed row sends a removed event to its
			// listeners; a projection failure is rethrown and lands in the outer catch, which logs
			// it.
			for(FilterListeners fl : listeners.values())
			{
				if(fl.filter.eval(tuple))
				{
					for(ProjectionListener projectionListener : fl.projectionListeners)
					{
						try
						{
							new TupleRemovedEvent(this, key, projectionListener.project(tuple), projectionListener.query).dispatch(projectionListener.listener);
						} catch (TupleException e)
						{
							LOG.error("Error removing tuple", e);
							throw new RuntimeException(e);
						}
					}
				}
			}
		}catch (Throwable t)
		{
			LOG.error("Error delete row", t);
		}
	}
	public synchronized void upsert(V tuple)
	{
		// Chooses update for a known natural key and insert otherwise.
		if(pk.get(getNaturalKey(tuple)) != null)
			update(tuple);
		else
			insert(tuple);
	}
	/**
	 * Insert record, generating an internal row id 
	 */
	public synchronized void insert(V record)
	{
		try
		{
			Object nk = getNaturalKey(record);
			// A known natural key keeps its row id and the row is overwritten; a new key gets the
			// next rowId.
			Long key = pk.get(nk);
			if(key != null)
				LOG.warn("Overwriting existing tuple with key " + key);
			else
			{
				key = rowId++;
				pk.put(nk, key);
			}
			Tuple t = schema.createTuple();
			// The row id is stored in CQSInternalID before map fills the record's fields.
			t.setField("CQSInternalID", key);
			map(1, t, record);
			tuples.put(key, t);
			List<QueryEventListener> exceptions = new ArrayList<QueryEventListener>();
			for(FilterListeners fl : listeners.values())
			{
				if(fl.filter.eval(t))
				{
					for(ProjectionListener l : fl.projectionListeners)
					{
						// The limit is compared with the whole table's row count; listeners over
						// it get UPDATE_OVER_LIMIT and are removed after the loop, so the lists
						// are not changed mid-iteration.
						if(l.query.hasLimit() && tuples.size() > l.query.getLimit())
						{
							new QueryExceptionEvent(this, LiveViewExceptionType.UPDATE_OVER_LIMIT.error(new Object[0])).dispatch(l.listener);
							exceptions.add(l.listener);
						}
						else
							new TupleAddedEvent(this, key, l.project(t), l.query).dispatch(l.listener);
					}
				}
			}
			for(QueryEventListener el : exceptions)
			{
				removeListener(el);
			}
		} catch(StreamBaseException e)
		{
			LOG.error("Unexpected error adding tuple to table " + schema.getName(), e);
		}
	}
	public synchronized void update(V record)
	{
		try
		{
			Object nk = getNaturalKey(record);
			Long key = pk.get(nk);
			// Updates for rows no longer present are dropped.
			if(key == null)
			{
				if(LOG.isTraceEnabled())
					LOG.trace("Existing tuple no longer exists with natural key " + nk);
				return;
			}
			Tuple old = tuples.get(key);
			// The old tuple is cloned so it stays intact for the before/after filter tests and
			// comparison.
			Tuple t = old.clone();
			map(1, t, record);
			// Per group: matched before and after gives an update, before only gives a removal,
			// after only gives an addition, neither sends nothing.
			for(FilterListeners fl : listeners.values())
			{
				if(fl.filter.eval(old))
				{
					if(fl.filter.eval(t))
					{
						for(ProjectionListener l : fl.projectionListeners)
						{
							Tuple newTuple = l.project(t);
							Tuple oldTuple = l.project(old);
							List<Integer> changed = new ArrayList<Integer>();
							for(Field f : l.schema.getFields())
							{
								// A field counts as changed when exactly one side is null or both
								// are set but unequal; old null and new 5 is changed, both null or
								// both 5 is not.
								if(!oldTuple.isNull(f.getName()) || !newTuple.isNull(f.getIndex()))
								{
									if(oldTuple.isNull(f.getName()))
										changed.add(f.getIndex());
									else if(newTuple.isNull(f.getIndex()))
										changed.add(f.getIndex());
									else if(!oldTuple.getField(f.getName()).equals(newTuple.getField(f.getIndex())))
										changed.add(f.getIndex());
								}
							}
							// No event is sent when no field in the query's projection changed.
							if(!changed.isEmpty())
								new TupleUpdatedEvent(this, key, newTuple, changed, l.query).dispatch(l.listener);
						}
					} else {
						for(ProjectionListener l : fl.projectionListeners)
						{
							new TupleRemovedEvent(this, key, l.project(old), l.query).dispatch(l.listener);
						}
					}
				} else {
					if(fl.filter.eval(t))
					{
						for(ProjectionListener l : fl.projectionListeners)
						{
							new TupleAddedEvent(this, key, l.project(t), l.query).dispatch(l.listener);
						}
					}
				}
			}
			// The new row replaces the old one only after all events are dispatched.
			tuples.put(key, t);
		} catch (StreamBaseException e)
		{
			throw new RuntimeException(e);
		} catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}
	protected static Field f(String name, CompleteDataType type)
	{
		return new Field(name, type);
	}
	protected static Field f(String name, CompleteDataType type, String description)
	{
		Field ret = new Field(name, type);
		ret.setDescription(description);
		return ret;
	}
	protected static Field f(String name)
	{
		return new Field(name, CompleteDataType.forString());
	}
	protected static Field f(String name, String description)
	{
		Field ret = new Field(name, CompleteDataType.forString());
		ret.setDescription(description);
		return ret;
	}
	/**
	 * CQSInternalID, a long, is always placed first, ahead of the given fields.
	 */
	public static Schema getSchema(String name, Field... fields)
	{
		List<Field> flds = new ArrayList<Field>();
		Field field = new Field("CQSInternalID", CompleteDataType.forLong());
		field.setDescription("The LiveView internal ID");
		flds.add(field);
		for(Field f : fields)
		{
			flds.add(f);
		}
		return new Schema(name, flds);
	}
	private static final class FilterListeners
	{
		private final Filter filter;
		/**
		 * Listeners sharing one predicate text; the group is removed when this list becomes empty.
		 */
		private final List<ProjectionListener> projectionListeners = new ArrayList<ProjectionListener>();
		private FilterListeners(Filter filter, ProjectionListener listener)
		{
			this.filter = filter;
			projectionListeners.add(listener);
		}
	}
	private static final class ProjectionListener
	{
		private final Schema schema;
		private final LiveViewDataCopier copier;
		private final QueryEventListener listener;
		private final QueryModel query;
		private final Schema ischema;
		private final TupleCopier icopy;
		private ProjectionListener(Schema schema, Schema ischema, TupleCopier icopy, LiveViewDataCopier copier, QueryEventListener listener, QueryModel query)
		{
			this.schema = schema;
			this.copier = copier;
			this.listener = listener;
			this.query = query;
			this.ischema = ischema;
			this.icopy = icopy;
		}
		/**
		 * Two-step copy: table row into the _DeltaMask schema, then the query's copier into the
		 * result schema; the input tuple is left unchanged.
		 */
		private Tuple project(Tuple tuple) throws StreamBaseException
		{
			Tuple iTuple = ischema.createTuple();
			icopy.copyTuple(tuple, iTuple);
			Tuple nTuple = schema.createTuple();
			copier.copyTuple(iTuple, nTuple);
			return nTuple;
		}
	}
	public interface Actor
	{
		/**
		 * Returns true to stop iteration after this row.
		 */
		public boolean act(Long key, Tuple tuple) throws Exception;
	}
}
