/*
 * A DataRedistributeProcessor that generates nothing of its own: build only clears the inherited
 * mapping, doBuild does nothing and filename returns null. The manager uses it for processors that
 * name no Builder class.
 */
package com.melnodor.liveview.engine.DataRedistributeProcess;

import com.melnodor.liveview.engine.modulebuilder.Resource;

public class DefaultProcessorBuilder extends DataRedistributeProcessor {

    private static String version = "20110914.001";
    public DefaultProcessorBuilder() {
        super();
    }

    public DefaultProcessorBuilder(Resource resource) {
        super(resource);
    }

    @Override
    public void build() {
        // just clear all mapping
        clearMapping();

    }

    @Override
    protected void doBuild() {
    }

    @Override
    public String filename() {
        // no file name to generate
        return null;
    }

}
