package com.melnodor.liveview.server.persistence.ldm.util;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.persistence.ldm.search.LDMSearchQuery;
import com.melnodor.liveview.server.persistence.model.util.JavaSerializationCloner;
import com.melnodor.liveview.server.persistence.search.SearchCondition;
import com.melnodor.liveview.server.persistence.search.SearchQuery;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for the LDM models: converting dates between XMLGregorianCalendar and epoch
 * millis, making GUIDs, and cleaning search queries.
 */
public class Util_LDM {
    public static final String TOKEN_LDM_AUTHOR = "author";
    public static final String TOKEN_STAR = "*";

    /**
     * Used for cloning search objects for processing
     */
    public static JavaSerializationCloner searchCloner = new JavaSerializationCloner();

    private static Logger logger = LoggerFactory
            .getLogger(Util_LDM.class);

    /**
     * Returns a calendar using the current java's current
     * calendar implementation
     * <p>
     * </p>
     * 
     * @return calendar date of now, or null if it could not be created
     * @see GregorianCalendar
     */
    public static XMLGregorianCalendar getCalendar() {
        XMLGregorianCalendar xmlGC = null;
        // A new DatatypeFactory is created on every call. A configuration failure is only logged
        // at debug level and yields null, so callers must accept null.
        try {
            xmlGC = DatatypeFactory.newInstance()
                    .newXMLGregorianCalendar(new GregorianCalendar());
        } catch (DatatypeConfigurationException e) {
            logger.debug("Could not return the requested Gregorian calendare",
                    e);
        }

        return xmlGC;
    }

    /**
     * Returns a calendar using the current java's current
     * calendar implementation based on passed millis
     * <p>
     * </p>
     * 
     * @param millis
     * @return calendar date related to passed milliseconds, or null if millis
     *         is null or the calendar could not be created
     * @see GregorianCalendar
     */
    public static XMLGregorianCalendar getCalendar(Long millis) {
        XMLGregorianCalendar xmlGC = null;
        try {
            // A null millis returns null rather than the current time, so an unset date stays
            // unset.
            if (millis != null) {
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTimeInMillis(millis);
                xmlGC = DatatypeFactory.newInstance()
                        .newXMLGregorianCalendar(calendar);
            }
        } catch (DatatypeConfigurationException e) {
            logger.debug("Could not return the requested Gregorian calendare",
                    e);
        }

        return xmlGC;
    }

    /**
     * Returns the millis that represents the passed calendar date
     * <p>
     * </p>
     * 
     * @param xmlGCalendar
     * @return Millis or null if the calendar is null
     * @see GregorianCalendar
     */
    public static Long getMillis(XMLGregorianCalendar xmlGCalendar) {
        // Inverse of getCalendar(Long): the calendar from getCalendar(0L) converts back to 0.
        if (xmlGCalendar != null) {
            GregorianCalendar gc = xmlGCalendar.toGregorianCalendar();
            return gc.getTimeInMillis();
        }
        return null;
    }

    /**
     * Removes conditions whose value is '*' and converts 'user'
     * column to LDM representation which is 'author'
     * <p>
     * </p>
     * 
     * @param searchQuery
     * @return cleaned copy of searchQuery
     * @throws LiveViewException
     */
    public static SearchQuery cleanAndCloneSearchQuery(SearchQuery searchQuery)
            throws LiveViewException {
        // Conditions are renamed in place below, so they are taken from the clone and not from the
        // passed query.
        SearchQuery clonedSearchObject = searchCloner.cloneSerialObject(searchQuery);

        List<SearchCondition> filteredConditions = new ArrayList<SearchCondition>();
        clonedSearchObject
                .getConditions()
                // returns only the conditions where the value doesn't equal '*'
                .stream()
                .filter(s -> !s.getValue().toString()
                        .equals(Util_LDM.TOKEN_STAR))
                // Batch all the filtered conditions under the filteredConditions
                // collection for batch processing
                .forEach(condition -> {
                    // translate user to author
                    if (LDMSearchQuery.TOKEN_USER.equalsIgnoreCase(condition
                            .getName()))
                        condition.setName(Util_LDM.TOKEN_LDM_AUTHOR);

                    filteredConditions.add(condition);
                });

        // The clone's conditions are replaced by the filtered list. If every value was '*', the
        // list added is empty.
        clonedSearchObject.clear();
        clonedSearchObject.addConditions(filteredConditions);
        return clonedSearchObject;
    }

    /**
     * Random UUID string, used by StorageTransactionalModel as the guid when a model has none.
     */
    public static String getGUID() {
        return UUID.randomUUID().toString();
    }
}
