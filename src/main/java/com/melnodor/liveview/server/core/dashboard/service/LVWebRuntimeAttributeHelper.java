/*
 * Keeps runtime attributes of a model in a String-to-String map stored under the "lvweb" attribute
 * of a BaseMetaData. add creates that map on first use and get reads from it. remove and removeAll
 * delete entries and drop the "lvweb" attribute once the map is empty, so a model carries it only
 * while it holds values. Models that are not BaseMetaData are left alone: add and both removals
 * return false, and get returns null.
 */
package com.melnodor.liveview.server.core.dashboard.service;

import com.melnodor.liveview.server.core.dashboard.model.BaseMetaData;
import com.melnodor.liveview.server.core.dashboard.model.BaseModel;

import java.util.HashMap;
import java.util.Map;

public class LVWebRuntimeAttributeHelper {

    public static final String ATTR_PERMISSIONS = "permissions";

    public static final String ATTR_SHARED_BY = "sharedBy";

    public static final String ATTR_SHARED_ON = "sharedOn";

    public static final String ATTR_ORPHAN = "orphan";

    public static final String ATTR_PERSONALIZATION_ID = "personalizationId";

    public static final String ATTR_OG_ELEM_MODIFIED_DATE = "ogElemModifiedDate";

    public static final String ATTR_OG_ELEM_MODIFIED_BY = "ogElemModifiedBy";
    
    /**
     * removeAll clears only these names. Any other key stored through add stays, and it keeps the
     * "lvweb" map in place.
     */
    private static final String[] ALL_ATTRS = {ATTR_PERMISSIONS, ATTR_SHARED_BY, ATTR_SHARED_ON, ATTR_ORPHAN, ATTR_PERSONALIZATION_ID, ATTR_OG_ELEM_MODIFIED_DATE, ATTR_OG_ELEM_MODIFIED_BY}; 

    public static boolean add(BaseModel data, String name, String value) {
        if (data instanceof BaseMetaData) {
            BaseMetaData metaData = (BaseMetaData) data;
            @SuppressWarnings("unchecked")
            Map<String, String> lvWebRuneTimeAttrs = (Map<String, String>) metaData.getAttribute("lvweb");
            if(lvWebRuneTimeAttrs == null) {
                lvWebRuneTimeAttrs = new HashMap<String, String>();
                metaData.addAttribute("lvweb", lvWebRuneTimeAttrs);
            }
            // Replaces any earlier value for the name. The result is true for every BaseMetaData,
            // whatever value was there before.
            lvWebRuneTimeAttrs.put(name, value);
            return true;
        }
        return false;
    }

    public static String get(BaseModel data, String name) {
        if (data instanceof BaseMetaData) {
            BaseMetaData metaData = (BaseMetaData) data;
            @SuppressWarnings("unchecked")
            Map<String, String> lvWebRuneTimeAttrs = (Map<String, String>) metaData.getAttribute("lvweb");
            if(lvWebRuneTimeAttrs == null) {
                return null;
            }
            // A missing "lvweb" map and a missing name both yield null.
            return lvWebRuneTimeAttrs.get(name);
        }
        return null;
    }
    
    public static boolean remove(BaseModel data, String name) {
        if (data instanceof BaseMetaData) {
            BaseMetaData metaData = (BaseMetaData) data;
            @SuppressWarnings("unchecked")
            Map<String, String> lvWebRuneTimeAttrs = (Map<String, String>) metaData.getAttribute("lvweb");
            if(lvWebRuneTimeAttrs != null) {
                // Counts as removed only when a non-null value was present, so a name that was
                // added with a null value reports false.
                boolean removed = lvWebRuneTimeAttrs.remove(name) != null;
                if(lvWebRuneTimeAttrs.isEmpty()){
                    metaData.removeAttribute("lvweb");
                }
                return removed;
            }
        }
        return false;
    }
    
    public static boolean removeAll(BaseModel data) {
        boolean removed = false;
        if (data instanceof BaseMetaData) {
            BaseMetaData metaData = (BaseMetaData) data;
            @SuppressWarnings("unchecked")
            Map<String, String> lvWebRuneTimeAttrs = (Map<String, String>) metaData.getAttribute("lvweb");
            if(lvWebRuneTimeAttrs != null) {
                for(String attr : ALL_ATTRS){
                    Object val = lvWebRuneTimeAttrs.remove(attr);
                    // removed becomes true if at least one of the known names held a non-null
                    // value, e.g. only "orphan" set gives true.
                    if(val != null){
                        removed = true;
                    }
                }
                if(lvWebRuneTimeAttrs.isEmpty()){
                    metaData.removeAttribute("lvweb");
                }
            }
        }
        return removed;
    }
}
