/*
 * Base start-up for the persistence factories: it sets H2 as the default storage type, creates the
 * shared Jackson mapper and collects the supported resource types, then hands over to the
 * subclass's doStart. started is set only after doStart returns, and any failure along the way is
 * rethrown as ERROR_STARTING_DATA_STORE.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.server.persistence.BasePersistentStoreFactory;
import com.melnodor.liveview.server.persistence.ResourceType;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LVWebBasePersistentStoreFactory extends BasePersistentStoreFactory {

    protected static final Logger LOGGER = LoggerFactory.getLogger(LVWebBasePersistentStoreFactory.class);

    protected ObjectMapper objectMapper;
    private Set<ResourceType> supportedTypes;

    @Override
    public void start() throws LiveViewException {
        try {
            setStorageType(PSTORE_TYPE.H2);
            objectMapper = new ObjectMapper();
            // Ordered by exportable name, so iteration is alphabetical, and two types with the
            // same exportable name count as one entry.
            supportedTypes = new TreeSet<>(new Comparator<ResourceType>() {
                @Override
                public int compare (ResourceType o1, ResourceType o2) {
                    return o1.getExportableName().compareTo(o2.getExportableName());
                }
            });

            for (LDM_LVWebResourceType resourceType : LDM_LVWebResourceType.values()) {
                com.melnodor.liveview.server.core.dashboard.model.ResourceType lvWebResourceTypeEnum =
                    resourceType.getLVWebResourceTypeEnum();
                // VERSION is left out, so subclasses building stores from this set create none for
                // it.
                if (!lvWebResourceTypeEnum.isLegacy() && 
                    lvWebResourceTypeEnum.compareTo(
                        com.melnodor.liveview.server.core.dashboard.model.ResourceType.VERSION)!=0){
                    supportedTypes.add(resourceType);
                }
            }

            doStart();
            started = true;
        }
        catch (Exception e) {
            throw LiveViewExceptionType.ERROR_STARTING_DATA_STORE.error(e, e.getMessage());
        }
    }

    protected abstract void doStart() throws Exception;

    /**
     * Returns the set itself, which is null until start has run.
     */
    public Set<ResourceType> getSupportedResources() {
        return supportedTypes;
    }

}
