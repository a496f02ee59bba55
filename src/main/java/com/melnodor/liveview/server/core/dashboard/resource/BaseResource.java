/*
 * Holds the logger and the MetaDataService and PersistentStoreFactory dependencies shared by the
 * REST resources. It also turns an error message and exception into a map that handlers return as
 * an error body.
 */
package com.melnodor.liveview.server.core.dashboard.resource;

import com.melnodor.liveview.server.core.dashboard.service.MetaDataService;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;

public abstract class BaseResource {
    protected Logger logger;

    @Resource
    protected MetaDataService metaDataService;

    @Resource
    protected PersistentStoreFactory storeFactory;

    protected BaseResource(Logger logger) {
        this.logger = logger;
    }

    protected BaseResource(Logger logger, PersistentStoreFactory storeFactory, MetaDataService metaDataService){
        this.logger = logger;
        this.metaDataService = metaDataService;
        this.storeFactory = storeFactory;
    }

    /**
     * Insertion order keeps message ahead of exception, a null argument drops its key, and two
     * nulls give an empty map. The exception entry is the full stack trace text, printed into an
     * in-memory stream.
     */
    protected Map<String, String> toMap(String message, Exception exception) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (message != null)
            map.put("message", message);
        if (exception != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            exception.printStackTrace(new PrintStream(outputStream));
            map.put("exception", outputStream.toString());
        }
        return map;
    }
}
