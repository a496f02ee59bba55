/*
 * Builds a catalog of in-memory tables from the .lvconf files in the project home directory. Each
 * file is unmarshalled with JAXB, and any data table it defines is registered as an enabled
 * MemoryTable. Key columns are resolved against that table's own field list.
 */
package com.melnodor.liveview.server.core;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.Table;
import com.melnodor.liveview.config.ConfigUtil;
import com.melnodor.liveview.config.LVConfUnmarshalUtil;
import com.melnodor.liveview.config.model.lvconf.FieldType;
import com.melnodor.liveview.config.model.lvconf.IndexType;
import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration;
import com.melnodor.liveview.config.model.lvconf.TableType;
import com.melnodor.liveview.server.table.MemoryTable;
import org.apache.commons.io.FileUtils;
import com.melnodor.sb.Schema;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 * Simplified implementation of the catalog.
 * Only create in memory tables.
 */
public class MemoryCatalog extends AbstractCatalog {
	public MemoryCatalog(LiveViewServerConfig config) throws LiveViewException, JAXBException {
		super(config, null);
		Unmarshaller m = JAXBContext.newInstance(LiveviewConfiguration.class).createUnmarshaller();
		// The false argument limits the scan to the top directory, so .lvconf files in
		// subdirectories are not read.
		for (File f : FileUtils.listFiles(new File(config.getProjectHome()), new String[] { "lvconf" }, false)) {
			LiveviewConfiguration c = (LiveviewConfiguration) m.unmarshal(f);
			// Configurations with no data table are skipped.
			if (c.getDataTable() != null) {
				doRegister(c.getDataTable());
			}
		}
	}

	private void doRegister(TableType tt) throws LiveViewException {
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		List<Schema.Field> pks = new ArrayList<Schema.Field>();
		for (FieldType ft : tt.getFields().getField()) {
			fields.add(ConfigUtil.toField(ft));
		}
		// Key columns are added in the order the index lists them, each matched by name to a
		// converted schema field.
		if (LVConfUnmarshalUtil.getPrimryKey(tt) != null) {
			for (IndexType.Field f : LVConfUnmarshalUtil.getPrimryKey(tt).getField()) {
				boolean found = false;
				for (Schema.Field cf : fields) {
					if (cf.getName().equals(f.getRef())) {
						pks.add(cf);
						found = true;
						break;
					}
				}
				if (!found) {
					// A key that names a missing field throws here, which aborts the whole
					// constructor.
					throw new IllegalStateException();
				}
			}
		}
		// The schema takes the table id as its name, and the key fields are the same objects as
		// those in the schema's field list.
		registerTable(tt, new MemoryTable(new Schema(tt.getId(), fields), pks), Table.TableStatus.ENABLED);
	}
}
