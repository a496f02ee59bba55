/*
 * Exposes a table held in a remote CEP container as a LiveView table, with one remote subscription
 * per query listener. Queries are parsed against the table's short name, and aggregate queries are
 * refused. addListener builds a logical stream name, records a CEPTableQuery in the
 * container-to-listener map shared through the RemoteTableListener, and then subscribes through
 * its client. removeListener takes the entry out and unsubscribes. Every access here to that
 * shared map is synchronized on the map itself.
 */
package com.melnodor.liveview.server.table;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.query.QueryModelBase;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;

import java.util.HashMap;
import java.util.Map;

class CEPTableIntoLiveViewTable extends LiveViewQueryLanguageTable implements Table {
   
    private final RemoteTableListener remoteTableListener;
    //the short table name is used for query LQL parsing
    private String shortName;
    private String tableName;
    private String containerName;


    protected CEPTableIntoLiveViewTable(RemoteTableListener tableListener, String containerName, String tableName) {
    	// The parent is named by the text after the last dot, so "c1.Trades" gives "Trades"; a
    	// name with no dot is kept whole because lastIndexOf returns -1.
    	super(tableName.substring(tableName.lastIndexOf('.')+1));
    	
    	this.remoteTableListener=tableListener;
    	this.containerName=containerName;
    	this.tableName = tableName;  
    	this.shortName =tableName.substring(tableName.lastIndexOf('.')+1) ;
    }

    @Override
    public QueryModel parseQuery(CatalogedTable table, String query,
            LiveViewQueryType queryType, boolean selectStar, String extendedProjection)
            throws LiveViewException {

    	//in order to parse the query around the "long" table name, we replace the long with the short table ID
    	query = query.replace(table.getId(), shortName);
    	QueryModel q = super.parseQuery(table, query, queryType, selectStar, extendedProjection);
    	
        if (q.isAggQuery()) {
            throw LiveViewExceptionType.QUERY_OPTION_NOT_SUPPORTED.error("Aggregate", table.getId());
        }

        // The cast assumes the parent parser returns a QueryModelBase; key fields must be set
        // before they can be confirmed present.
        QueryModelBase qmb = (QueryModelBase) q;
        qmb.setKeyFields(table.getKeyFields());
        qmb.confirmKeyFieldsPresent();

        return q;
    }

    @Override
    public void addListener(QueryEventListener eventListener, LiveViewQueryType queryType, QueryModel queryModel)
            throws LiveViewException {
    	
        // The prefix runs up to and including the first dot of the table name, so "c1.Trades" with
        // listener "L7" and predicate "x>1" gives "c1.L7x_1"; with no dot the prefix is empty.
        String logicalName  = this.tableName.substring(0, this.tableName.indexOf('.')+1) + cleanText(eventListener.getId()+(queryModel.hasPredicate()?queryModel.getPredicate():""));
              
    	// The two schemas are compared by reference, so any projection narrower than the full
    	// schema needs the client to accept separately sent extended keys.
    	if (queryModel.getSchema() != queryModel.getFullSchema() &&
                !eventListener.getClientCapabilities().contains(LiveViewClientCapability.ACCEPTS_SEPARATELY_TRANSMITTED_EXTENDED_KEYS)) {
            throw LiveViewExceptionType.QUERY_OPTION_NOT_SUPPORTED.error("selective projection", tableName);
        }
    	
        CEPTableQuery remoteQuery = new CEPTableQuery(logicalName, tableName, eventListener, queryType, queryModel);
        
        synchronized (remoteTableListener.getManagedQueries()){
        	 // add the cep query to the container->listener->cepQuery map
        	Map<String,CEPTableQuery> clientQueries = remoteTableListener.getManagedQueries().get(containerName);
        	// The inner map is created on first use; a second add for the same listener id
        	// replaces the earlier query.
        	if( clientQueries==null){
        	    clientQueries= new HashMap<String,CEPTableQuery>();
        	    remoteTableListener.getManagedQueries().put(containerName, clientQueries);
        	}
            clientQueries.put(eventListener.getId(), remoteQuery);
        }
        
        StreamProperties props;
		// The subscribe call runs outside the lock, and the schema it returns is kept only if the
		// query has none yet.
		try {
			//subscribe to the remote table
		    props = remoteTableListener.getClient().subscribe(tableName, logicalName,
		            (queryModel.hasPredicate() ? queryModel.getPredicate() : ""), remoteQuery);
			remoteQuery.setSchema(props.getSchema());
		} catch (StreamBaseException e) {
			e.printStackTrace();
			synchronized (remoteTableListener.getManagedQueries()){
				Map<String,CEPTableQuery> clientQueries = remoteTableListener.getManagedQueries().get(containerName);
				if (clientQueries != null) {
					// The two-argument remove drops the entry only while it still maps to this
					// query, so a newer query for the same listener survives.
					clientQueries.remove(eventListener.getId(), remoteQuery);
				}
			}
	        throw LiveViewExceptionType.COULD_NOT_CONNECT_MSG.error(e.getMessage(), tableName);
		}
    }
    
    @Override
    public void removeListener(QueryEventListener eventListener)
            throws LiveViewException {
    	
    	 CEPTableQuery remoteQuery=null;

         // remove the query from the container->listener->cepQuery map
         synchronized( remoteTableListener.getManagedQueries()){
         	Map<String,CEPTableQuery> clientQueries = remoteTableListener.getManagedQueries().get(containerName);
             // The result is null when the container or listener is unknown, and then nothing is
             // unsubscribed.
             remoteQuery = (clientQueries == null) ? null : clientQueries.remove(eventListener.getId());
         }

         if (remoteQuery != null) {
             String logicalName = remoteQuery.getLogicalName();
             try {
            	
				remoteTableListener.getClient().unsubscribe(logicalName);
			} catch (StreamBaseException e) {
				throw LiveViewExceptionType.UNDERLYING_SB_EXCEPTION.error(e,"Unexpected problem closing query "+logicalName);
			}
       }

    }
    
    @Override
    public TablePublisher createPublisher(String publisherName) throws LiveViewException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Each byte of the default-charset encoding that is not a letter or digit becomes '_', so "a
     * b>1" becomes "a_b_1"; bytes above ASCII are negative, fail the check and are replaced too.
     */
    static String cleanText(String str){
    	byte[] strb=str.getBytes();
    	for( int i=0; i<strb.length; i++){
    		if(  !Character.isLetterOrDigit(strb[i])){
    			strb[i]='_';
    		}
    	}
    	
    	return new String(strb);
    }
}
