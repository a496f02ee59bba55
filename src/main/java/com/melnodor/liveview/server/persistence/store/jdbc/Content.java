/*
 * Declares an empty public class with no fields or methods.
 */
package com.melnodor.liveview.server.persistence.store.jdbc;

public class Content {

}
