package com.melnodor.liveview.config;

import com.melnodor.liveview.config.model.lvconf.FieldType;
import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration;
import com.melnodor.liveview.internal.protocol.jaxb.DataTypeType;

/**
 * AlertsDataTableConfig is a builtin object for alerts integration.
 * We treat it like a customer defined DataTables so that it can leverage all
 * existing functionality such as validation, joins and operations.
 * The core difference is that it has a static configuration.
 */
public class AlertsDataTableConfig extends DataTableConfig {
    public static final String LVAlerts = "LVAlerts";
    private static final String CONST_ALERT_KEY = "AlertKey";
    private static final String CONST_ALERT_RULE_GUID = "AlertRuleGUID";
    private static final String CONST_SOURCE_INTERNAL_ID = "SourceInternalID";
    /**
     * These field definitions are built once in the static block, and every alerts table config
     * shares the same instances.
     */
    static final FieldType AlertKey = new FieldType();
    static final FieldType AlertRuleGUID = new FieldType();
    static final FieldType SourceInternalID = new FieldType();

    static {
        AlertKey.setName(CONST_ALERT_KEY);
        AlertKey.setType(DataTypeType.STRING);
        AlertRuleGUID.setName(CONST_ALERT_RULE_GUID);
        AlertRuleGUID.setType(DataTypeType.STRING);
        SourceInternalID.setName(CONST_SOURCE_INTERNAL_ID);
        SourceInternalID.setType(DataTypeType.LONG);
    }

    public AlertsDataTableConfig(ValidationContext ctx,
                                 LiveviewConfiguration.DataTable dtt,
                                 String id) {
        super(ctx, dtt, id);
    }

    /**
     * Always the fixed LVAlerts name, whatever id was passed in.
     */
    @Override
    public String toString() {
        return LVAlerts;
    }
}
