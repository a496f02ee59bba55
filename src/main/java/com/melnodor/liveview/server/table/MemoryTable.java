/*
 * Supplies the key and copy rules for a table of tuples: a natural key built from the primary-key
 * fields, or from a running counter when there are none. Each publisher it creates upserts or
 * deletes a row, then records that publisher's latest id under its name. Rows are updated by
 * copying only the non-null fields of the incoming tuple.
 */
package com.melnodor.liveview.server.table;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import org.apache.commons.lang3.StringUtils;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This table holds rows in Java memory.
 *
 *
 */
public class MemoryTable extends AbstractObjectTable<Tuple> {

  public static final String TABLE_LV_MEMORY_TABLE = "LVMemoryTable";

  private final Map<String, Long> publisherMap = new ConcurrentHashMap<String, Long>();
  private final List<Schema.Field> pkFields;

  /**
   * Counter used only when there are no primary-key fields, so each call gives a new key (0, 1, 2,
   * ...).
   */
  private long pkid = 0;

  public MemoryTable(final Schema schema, final List<Schema.Field> pkFields) {
    super(schema, TABLE_LV_MEMORY_TABLE);
    this.pkFields = pkFields;
  }

  public TablePublisher createPublisher(final String publisherName) {
    return new TablePublisher() {
      public void upsert(final Long publisherID, final String CQSDataUpdatePredicate, final Boolean CQSDelete,
          final Tuple typ) throws LiveViewException {
        // The row is upserted, or deleted, before the id is recorded. If that throws, the id is
        // not stored.
        if (Boolean.TRUE.equals(CQSDelete)) {
          MemoryTable.this.delete(typ);
        } else {
          MemoryTable.this.upsert(typ);
        }
        // Keyed by publisher name, so each call overwrites that publisher's previous id.
        publisherMap.put(publisherName, publisherID);
      }

      public Long getLastPublishedId() throws LiveViewException {
        return publisherMap.get(publisherName);
      }

      public void close() {
        // NOOP
      }

      public String getName() {
        return publisherName;
      }
    };
  }

  protected Object getNaturalKey(final Tuple tup) {
    if (pkFields.isEmpty()) {
      return pkid++;
    }
    // Joins each key field's string value with a trailing colon; for example, key fields with
    // values 5 and null give "5:null:".
    StringBuilder sb = new StringBuilder();
    for (Schema.Field f : pkFields) {
      try {
        if (tup.isNull(f.getName())) {
          sb.append("null").append(":");
        } else {
          sb.append(tup.getField(f.getName()).toString()).append(":");
        }
      } catch (TupleException ex) {
        throw new RuntimeException(ex);
      }
    }
    return sb.toString();
  }

  protected void map(final int recordId, final Tuple table, final Tuple tup) {
    try {
      for (Schema.Field f : tup.getSchema().getFields()) {
        // Null fields are skipped, so the stored row keeps its earlier value for any field the
        // tuple leaves null.
        if (!tup.isNull(f)) {
          table.setField(f.getName(), tup.getField(f));
        }
      }
    } catch (TupleException ex) {
      throw new RuntimeException(ex);
    }
  }

  public String getNaturalKeyField() {
    // "Artificial" marks keys that come from the counter.
    return pkFields.isEmpty() ? "Artificial" : StringUtils.join(pkFields, ',');
  }

}
