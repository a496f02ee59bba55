/*
 * Joins a publisher name and a table name with an underscore into one ID, so "pub" and "orders"
 * give "pub_orders".
 */
package com.melnodor.liveview.server.event.publisher.util;

public class Util_Publisher
{
    private static final String FORMAT_CONTEXTUAL_PUB_EVENT_ID = "%s_%s";

    /**
     * Get unique id of published table
     */
    public static String getContextualID(String publisherName, String tableName)
    {
        return String.format(FORMAT_CONTEXTUAL_PUB_EVENT_ID, publisherName, tableName);
    }

   
}
