/*
 * Wraps one table-space entry from the LiveView configuration and validates it. The entry's id is
 * reported as the object's id. Validation pushes a table-space context, warns about a risky
 * high-availability setup, runs the inherited checks, then pops the context.
 */
package com.melnodor.liveview.config;

import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TablespaceConfig extends AbstractConfigObject {

    private static final Logger LOG = LoggerFactory.getLogger(TablespaceConfig.class);
    private final LiveviewConfiguration.TableSpace tablespc;

    TablespaceConfig(ValidationContext ctx, LiveviewConfiguration.TableSpace tablespc, final String id) {
        super(ctx, id);
	this.tablespc = tablespc;
    }

    LiveviewConfiguration.TableSpace getTableSpace() {
        return tablespc;
    }

    @Override
    public String getId() {
        // The id is read from the table-space entry itself, not taken from the id passed to the
        // constructor.
        return tablespc.getId();
    }

    @Override
    void validateNode() throws ConfigExceptionType.ConfigException {
	push("table-space");
        
	// This condition only logs a warning; validation continues whether or not it holds.
	if ((tablespc.getTableGroup() != null) && (tablespc.getTableGroup().length() > 0)
		&& ((tablespc.getPersistence() == null) || !tablespc.getPersistence().isRestoreDataOnStart()
			|| ((tablespc.getPersistence().getFolder() == null) && (tablespc.getPersistence().getPeerUriList() == null)))) {
	    // This warning fires when a table group is set and persistence is missing, does not
	    // restore data on start, or has neither a folder nor a peer URI list.
	    LOG.warn("Table space {} is configured for HA table group {} without persistence & recovery specified. You must ensure any other servers sharing this table are coordinated.", getId(), tablespc.getTableGroup());
	}

	super.validateNode();
	pop();
    }
}
