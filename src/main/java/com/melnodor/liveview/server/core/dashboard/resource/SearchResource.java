package com.melnodor.liveview.server.core.dashboard.resource;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.model.SearchHit;
import com.melnodor.liveview.server.core.dashboard.model.SearchHitsPage;
import com.melnodor.liveview.server.core.dashboard.model.Share;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchException;
import com.melnodor.liveview.server.core.dashboard.search.SearchQueryParseException;
import com.melnodor.liveview.server.core.dashboard.security.IdentityFactory;
import com.melnodor.liveview.server.core.dashboard.service.LVWebRuntimeAttributeHelper;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataService;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("search")
public class SearchResource extends BaseResource
{
	/**
	 * Tri-state filter value: NULL means the parameter was absent and that criterion is not
	 * applied.
	 */
	private enum STATE
	{
		TRUE, FALSE, NULL
	};

    public SearchResource()
    {
        super(LoggerFactory.getLogger(SearchResource.class));
    }
    
    public SearchResource(Logger logger, PersistentStoreFactory storeFactory, MetaDataService metaDataService)
    {
        super(logger, storeFactory, metaDataService);
    }
    
    /**
     * Performs a search against pages and cards.
     * Returns a pageful of results back to the user with no guarantee of ordering.
     * Query parameters
     * q: Represents the keywords to search.
     * type: Represents the type of resource to search. Valid values are card and page.
     * owned: Indicates whether the caller is interested in resources that are owned by the caller.
     * shared: Indicates whether the caller is interested in resources that are shared with others.
     * shareInfo: Indicates whether the caller would like to receive the sharing related information as part of the results.
     * 	This is valid only if 'shared' is not NULL.
     * start: Represents the logical position in the result set to start retrieving from. Results from 0 to start exclusive are dropped.
     * 	Note: results start from index [0]
     * limit: Represents the logical number of results in a page.
     * @param keywords
     * @param type
     * @param owned
     * @param shared
     * @param includeShareInfo
     * @param start 0 based index position of the hits page
     * @param limit number of hits in the hits page
     * @return the page of search hits
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response search
	(
		@QueryParam("q") String keywords, 
		@QueryParam("type") String type, 
		@QueryParam("owned") String owned, 
		@QueryParam("shared") String shared,
		@QueryParam("shareInfo") boolean includeShareInfo,
		@DefaultValue("0") @QueryParam("start") int start,
		@DefaultValue("10") @QueryParam("limit") int limit
	)
    {
    	// Only card, page or an absent type are accepted; any other resource type gives 400.
    	ResourceType rType = ResourceType.parse(type, true);
    	if (rType != null && rType.compareTo(ResourceType.CARD) != 0 && rType.compareTo(ResourceType.PAGE) != 0)
    	{
    		return Response.status(Response.Status.BAD_REQUEST).entity(toMap("Invalid 'type' parameter", null)).build();
    	}
    	return search(keywords, rType, owned, shared, includeShareInfo, start, limit);
    }
    
    Response search(String query, ResourceType rType, String owned, String shared, boolean includeShareInfo, int start, int limit)
    {
    	STATE includeOwned = null;
    	STATE includeShared = null;
    	try
    	{
    		includeOwned = parseState(owned);
    	}
    	catch(IllegalArgumentException ex)
    	{
    		return Response.status(Response.Status.BAD_REQUEST).entity(toMap("Invalid 'owned' parameter", null)).build();
    	}
    	try
    	{
    		includeShared = parseState(shared);
    	}
    	catch(IllegalArgumentException ex)
    	{
    		return Response.status(Response.Status.BAD_REQUEST).entity(toMap("Invalid 'shared' parameter", null)).build();
    	}
		// Both filters false can match nothing, so an empty page is returned without searching.
		if (includeShared == STATE.FALSE && includeOwned == STATE.FALSE)
    	{
    		return Response.ok(new SearchHitsPage()).build();
    	}
    	query = adjustQuery(query);
    	Subject subject = SecurityUtils.getSubject();
    	String username = IdentityFactory.getIdentity(subject).getId();
    	SearchCondition authorFilter = null;
    	if (includeOwned == STATE.TRUE)
    	{
    		authorFilter = new SearchCondition("author", SearchCondition.OPERATOR.EQUAL_TO, username);
    	}
    	else if (includeOwned == STATE.FALSE)
    	{
    		// [includeShared == STATE.FALSE] is already handled
			includeShared = STATE.NULL;
    	}
    	else if (includeShared != STATE.NULL)
    	{
			// With owned absent and shared given, only the caller's resources are searched, so
			// processing continues as if owned were true.
			authorFilter = new SearchCondition("author", SearchCondition.OPERATOR.EQUAL_TO, username);
			includeOwned = STATE.TRUE;
    	}
    	SearchHitsPage searchResultsPage = new SearchHitsPage();
        try (CloseableIterator<BaseModel> results = metaDataService.search(subject, rType, query, authorFilter))
        {
        	if (results.hasNext())
        	{
        		int count = 0;
        		searchResultsPage.setHasPrev(start > 0);
        		// One share helper serves every hit of this search.
        		VirtualShareResource virtualShareResource = new VirtualShareResource(storeFactory, metaDataService);
	        	while (results.hasNext())
	        	{
	        		BaseModel resource = results.next();
	        		ResourceType resourceType = ResourceType.deduce(resource);
	        		if (includeOwned == STATE.TRUE)
	        		{
	        			// With owned=true, personalized copies are dropped, so each resource
	        			// appears once as its original.
	        			if (resourceType.supports(ResourceType.FEATURE.PERSONALIZABLE) && LVWebRuntimeAttributeHelper.get(resource, "personalizationId") != null)
	        			{
	        				// Ignore personalized copies of resources
	        				resource = null;
	        			}
	        		}
	        		// For personalizable types, only the caller's own unpersonalized resources are
	        		// dropped, so the caller's personalized copies stay. For other types,
	        		// everything authored by the caller is dropped.
	        		if (includeOwned == STATE.FALSE)
	        		{
        				if (resourceType.supports(ResourceType.FEATURE.PERSONALIZABLE))
        				{
        					if (resource.getAuthor().equals(username) && LVWebRuntimeAttributeHelper.get(resource, "personalizationId") == null)
        					{
        						resource = null;
        					}
        				}
	        			// Ignore resources, which are owned by the caller
	        			else if (resource.getAuthor().equals(username))
	        			{
	        				resource = null;
	        			}
	        		}
	        		Share shareInfo = null;
	        		// Share details are looked up only when a shared filter is active. Otherwise
	        		// shareInfo stays null even if includeShareInfo is set.
	        		if (resource != null && includeShared != STATE.NULL)
	        		{
		        		try
		        		{
		        			shareInfo = getShareInfo(virtualShareResource, resourceType, resource);
		        			if (includeShared == STATE.TRUE && shareInfo.getPermissions().size() == 0)
		        			{
		        				// Ignore resources that are not shared with others
		        				resource = null;
		        			}
		        			else if (includeShared == STATE.FALSE && shareInfo.getPermissions().size() != 0)
		        			{
		        				// Ignore resources that are shared with others
		        				resource = null;
		        			}
		        			// Share details were needed for filtering; they are kept in the hit
		        			// only when requested.
		        			if (!includeShareInfo)
		        			{
		        				shareInfo = null;
		        			}
		    	        }
		    	        catch (MetaDataException e)
		    	        {
		    	            // When the lookup fails, the resource is still returned, without share
		    	            // details.
		    	            logger.warn(e.getMessage(), e);
		    	        }
	        		}
	        		if (resource != null)
	        		{
	        			// Every match is counted; only those from [start] up to [limit] hits go into the page
	        			if (count >= start && limit > 0)
	        			{
	        				searchResultsPage.addSearchHit(new SearchHit(resourceType, resource, shareInfo));
	        				limit--;
	        			}
	        			count++;
	        		}
	        	}
        		// Total counts every match that passed filtering, not just this page.
        		searchResultsPage.setTotal(count);
        		// With start=10, limit=10 and 25 matches, hits 10 to 19 are returned and 25 > 20
        		// sets hasNext. A start past the end gives no hits and no next page.
        		searchResultsPage.setHasNext(count > start + searchResultsPage.getHits().size());
        	}
        	return Response.ok(searchResultsPage).build();
        }
        catch (SearchQueryParseException e)
        {
        	String msg = e.getMessage();
        	// A parser message that is null or blank falls back to a generic one naming the type.
        	if (msg == null || msg.trim().length() == 0)
        	{
        		msg = String.format("could not parse search query%s", (rType == null) ? "" : (" on " + rType.toString().toLowerCase() + "(s)"));
        	}
        	logger.error(msg, e);
        	return Response.status(Response.Status.BAD_REQUEST).entity(toMap(msg, null)).build();
        }
        catch (SearchException | IOException e)
        {
        	String msg = String.format("could not perform search%s", (rType == null) ? "" : (" on " + rType.toString().toLowerCase() + "(s)"));
            logger.error(msg, e);
            // The exception is only logged; the response body carries just the message.
            return Response.serverError().entity(toMap(msg, null)).build();
        }
    }

    /**
     * A single bare term gets a trailing wildcard, so "sales" becomes "sales*". Blank, spaced, or
     * field, plus or minus queries are left unchanged.
     */
    private String adjustQuery(String query)
    {
    	if (query == null || query.trim().length() == 0)
    	{
    		return query;
    	}
    	if (query.indexOf(" ") != -1)
    	{
    		return query;
    	}
    	if (query.indexOf(":") != -1)
    	{
    		return query;
    	}
    	if (query.indexOf("+") != -1)
    	{
    		return query;
    	}
    	if (query.indexOf("-") != -1)
    	{
    		return query;
    	}
    	return (query + "*");
    }
    
	/**
	 * A non-OK share response becomes a MetaDataException that carries the response entity.
	 */
	private Share getShareInfo(VirtualShareResource virtualShareResource, ResourceType rType, BaseModel resource) throws MetaDataException
	{
		Response shareResponse = virtualShareResource.getShare(rType, resource.getId());
		if (shareResponse.getStatus() == Response.Status.OK.getStatusCode())
		{
			return (Share) shareResponse.getEntity();
		}
		else
		{
			throw new MetaDataException(String.format("could not retrieve share details for %s due to %s", resource.toString(), shareResponse.getEntity()));
		}
	}
	
	/**
	 * Matches case-insensitively: null gives NULL, and any other text, including empty, throws and
	 * becomes a 400.
	 */
	private STATE parseState(String value)
	{
		if (value == null)
		{
			return STATE.NULL;
		}
		else if (value.equalsIgnoreCase("true"))
		{
			return STATE.TRUE;
		}
		else if (value.equalsIgnoreCase("false"))
		{
			return STATE.FALSE;
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
}
