/*
 * Represents a data-table element of the configuration. Each validation phase pushes the
 * data-table element name onto the context path, runs the TableConfig phase, then pops it.
 */
package com.melnodor.liveview.config;

import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration;

public class DataTableConfig extends TableConfig {

    private static final String DT_ELEMENT = "data-table";
    /**
     * This is the same object passed to the superclass, kept here as a DataTable for getDataTable.
     */
    private final LiveviewConfiguration.DataTable dtt;

    public DataTableConfig(ValidationContext ctx, LiveviewConfiguration.DataTable dtt, String id) 
    {
        super(ctx, dtt, id);
        this.dtt = dtt;
    }

    public LiveviewConfiguration.DataTable getDataTable() {
        return dtt;
    }

    @Override
    void preprocess() throws ConfigExceptionType.ConfigException {
        push(DT_ELEMENT);
        super.preprocess();
        // pop follows the superclass call, so each push and pop stay paired when the call returns
        // normally.
        pop();
    }

    @Override
    void validateNode() throws ConfigExceptionType.ConfigException {
        push(DT_ELEMENT);
        super.validateNode();
        pop();
    }

    @Override
    void validateLinks() throws ConfigExceptionType.ConfigException {
        push(DT_ELEMENT);
        super.validateLinks();
        pop();
    }

    @Override
    void validateLateBindings() throws ConfigExceptionType.ConfigException {
        push(DT_ELEMENT);
        super.validateLateBindings();
        pop();
    }
}
