/*
 * Turns a query string into a ParsedQuery by loading a parser class by name and reflectively
 * calling its static parse method. The class is kept in a static field, so it is loaded once;
 * setQueryParser can replace it beforehand. Parser failures reach callers as LiveViewException.
 * main parses a fixed set of sample queries and prints their parts through print.
 */
package com.melnodor.liveview.config.util;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.server.liveviewexpr.LiveViewQuery;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Internal use only.
 */
public interface ParsedQuery extends LiveViewQuery {
    /**
     * Internal use only.
     */
    public static class Factory {
        /**
         * A null value means the next parse loads QUERY_PARSER through the Factory's class loader.
         */
        private static Class<?> queryParser = null;
        private static final String QUERY_PARSER = "com.melnodor.liveview.server.query.QueryParser";

        /**
         * Internal use only.
         * <P>
         * Returns a parsed representation of the specified query string. Throws an exception
         * if the parser cannot parse the query.
         */
        public static ParsedQuery parse(String query) throws LiveViewException {
            try {
                if (queryParser == null) {
                    queryParser = Factory.class.getClassLoader().loadClass(QUERY_PARSER);
                }
                // Looked up on every call and invoked with a null receiver, so the method must be
                // static, public and take one String; a result that is not a ParsedQuery fails the
                // cast and is wrapped below.
                Method m = queryParser.getMethod("parseViaReflection", String.class);
                ParsedQuery pq = (ParsedQuery) m.invoke(null, query);
                return pq;
            } catch (Throwable e) {
                // Method.invoke wraps anything the parser throws in InvocationTargetException;
                // unwrapping lets the parser's own LiveViewException reach the caller unchanged.
                if (e instanceof InvocationTargetException && e.getCause() != null) {
                    e = e.getCause();
                }
                if (e instanceof LiveViewException) {
                    throw (LiveViewException)e;
                }
                // Any other throwable, such as a class that cannot be loaded or a missing method,
                // is converted through LiveViewExceptionType.error.
                throw LiveViewExceptionType.error(e);
            }
        }

        /**
         * Internal use only.
         */
        public static void setQueryParser(Class<?> parser) {
        	// Passing null makes the next parse load the default class by name again.
        	queryParser = parser;
        }

        public static void main(String[] args) {
            try {
                ParsedQuery pq;

                pq = parse("select * from TheTable where Foo=2 limit 1000");
                print(pq);

                pq = parse("select count() as Count from TheTable where Foo=2");
                print(pq);

                pq = parse("select count() as Count from TheTable where Foo=2 for 100 milliseconds");
                print(pq);

                pq = parse("select Foo, count() as Count from TheTable group by Foo");
                print(pq);

                pq = parse("select * from t1 where OrdStatus='NEW' when c1 between NOW-seconds(5) and NOW-seconds(3)");
                print(pq);

                pq = parse("select * from t1 where startswith(s1, 'select * from AllTables')");
                print(pq);

                pq = parse("select * from t1 where OrdStatus='NEW' order by c1,c2, f3 asc f4,FOOY, c1 desc limit 9");
                print(pq);

                pq = parse("select * from t1 where OrdStatus='NEW' order by c1,c2, f3 asc, f4,f3, c1 desc limit 5");
                print(pq);

                pq = parse("select * from t1 where OrdStatus='NEW' when c1 between NOW-seconds(5) and NOW-seconds(3) order by c2 desc limit 3");
                print(pq);

            } catch (LiveViewException e){
                // The first query that fails to parse ends main silently, and the later samples
                // are skipped.
                return; 
            }
        }

        private static void print(ParsedQuery query) {
            System.out.println("\n" + query);
            System.out.println("Projection: " + query.getProjectionExprs().toString());
            // The predicate string is read only when hasPredicate is true; otherwise an empty
            // string is printed.
            System.out.println("Predicate: " + (query.hasPredicate() ? query.getPredicateExpr().getStringRep() : ""));
            System.out.println("Limit: " + query.getLimit());
            System.out.println("TemporalPredicateComponent: " + query.getTemporalPredicateComponent());
            System.out.println("TimestampField: " + query.getTimestampField());
            System.out.println("WindowStartExpr: " + query.getWindowStartSBExpr());
            System.out.println("WindowEndExpr: " + query.getWindowEndSBExpr());
            System.out.println("OrderByDefinitions: " + query.getRuntimeOrderDefinition());
            System.out.println("GroupByExprs: " + query.getGroupByExprs());
        }
    }
}
