/*
 * Exposes the caller's single preferences record under "preferences", built on the base CRUD
 * operations. Every endpoint first resolves the accessible record: all visible preferences are
 * sorted on created date and the first is used, with 404 when there are none. Creation is allowed
 * only when that lookup returns 404. A read fills in settings from the original record when the
 * accessible one is a personalized copy. An update checks that the ids match and, when the
 * reference record lacks UPDATE permission, keeps only changed settings and rejects changes to
 * non-editable ones. Delete and reset act on the resolved record's id.
 */
package com.melnodor.liveview.server.core.dashboard.resource;

import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.model.BaseModelComparator;
import com.melnodor.liveview.server.core.dashboard.model.Preferences;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.service.LVWebRuntimeAttributeHelper;

import java.util.Arrays;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("preferences")
public class PreferencesResource extends BaseModelResource<Preferences>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(PreferencesResource.class);
    
    public PreferencesResource()
    {
        super(LOGGER, ResourceType.PREFERENCES);
    }
    
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createPreferences(@Context UriInfo uriInfo, Preferences preferences)
    {
        Response accessiblePrefResponse = getAccessiblePreference();
        // Only a 404 permits creation. An existing record, or a failed lookup such as a server
        // error, both produce 403.
        if (accessiblePrefResponse.getStatus() == Response.Status.NOT_FOUND.getStatusCode())
        {
            return super.create(uriInfo, preferences);
        }
        String msg = String.format("Not authorized to create more than one %s(s)", type.toString());
        return Response.status(Response.Status.FORBIDDEN).entity(toMap(msg, null)).build();
    }
	
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPreferences()
    {
    	Response accessiblePrefResponse = getAccessiblePreference();
    	if (accessiblePrefResponse.getStatus() == Response.Status.OK.getStatusCode())
    	{
    		Preferences accessiblePref = (Preferences) accessiblePrefResponse.getEntity();
    		
    		// A null result means the record is not personalized, so there is nothing to merge.
    		Response originalPrefResponse = getOriginalPreferences(accessiblePrefResponse);
    		if (originalPrefResponse != null)
    		{
    			if (originalPrefResponse.getStatus() != Response.Status.OK.getStatusCode())
    			{
    		    	return originalPrefResponse;
    			}
    			// Values in the personalized copy win, and original keys the copy lacks are added
    			// with their original value and editability. For example, copy {theme} plus
    			// original {theme, locale} gives the copy's theme and the original's locale. The
    			// entity is changed in place before it is returned.
    			for (Map.Entry<String, Preferences.Setting> entry : ((Preferences) originalPrefResponse.getEntity()).getSettings().entrySet())
    			{
    				if (!accessiblePref.getSettings().containsKey(entry.getKey()))
    				{
    					accessiblePref.addSetting(entry.getKey(), entry.getValue().getValue(), entry.getValue().isEditable());
    				}
    			}
    		}
    	}
    	return accessiblePrefResponse;
    }
    
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response putPreferences(Preferences preferences)
    {
    	Response accessiblePrefResponse = getAccessiblePreference();
    	if (accessiblePrefResponse.getStatus() != Response.Status.OK.getStatusCode())
    	{
    		return accessiblePrefResponse;
    	}
    	Preferences accessiblePref = (Preferences) accessiblePrefResponse.getEntity();
    	
    	// A body whose id differs from the resolved record's id gets a bare 400, which stops one
    	// caller's request from updating another record.
    	if (!accessiblePref.getId().equals(preferences.getId()))
    	{
        	logger.warn("Rejecting update request for {} against id as {} due to mismatching ids", preferences, accessiblePref.getId());
    		return Response.status(Response.Status.BAD_REQUEST).build();
    	}
    	
		Response originalPrefResponse = getOriginalPreferences(accessiblePrefResponse);
		if (originalPrefResponse != null)
		{
			if (originalPrefResponse.getStatus() != Response.Status.OK.getStatusCode())
			{
		    	return originalPrefResponse;
			}
		}
		// A personalized copy is checked against its original; otherwise the accessible record
		// serves as its own reference.
		Preferences referencePref = (originalPrefResponse != null) ? ((Preferences) originalPrefResponse.getEntity()) : accessiblePref;
		
    	// The "permissions" runtime attribute must be present and hold a decimal integer for
    	// parseInt to succeed.
    	int permissions = Integer.parseInt(LVWebRuntimeAttributeHelper.get(referencePref, "permissions"));
    	if (!Permissions.UPDATE.isAllowed(permissions))
    	{
    		// Every reference key must be in the body, else 400. An unchanged value is removed so
    		// only real changes reach the update. A changed value on a non-editable setting is a
    		// 400. For example, reference {a=1 editable, b=2 locked} and body {a=5, b=2} remove b,
    		// keep a and proceed. Keys only in the body are left untouched.
    		for (Map.Entry<String, Preferences.Setting> refPrefSettingEntry : referencePref.getSettings().entrySet())
    		{
    			Preferences.Setting setting = preferences.getSettings().get(refPrefSettingEntry.getKey());
    			if (setting == null)
    			{
    				return Response.status(Response.Status.BAD_REQUEST).entity("Missing [" + refPrefSettingEntry.getKey() + "]").build();
    			}
    			else if (setting.getValue().equals(refPrefSettingEntry.getValue().getValue()))
    			{
    				preferences.removeSetting(refPrefSettingEntry.getKey());
    			}
    			else if (!refPrefSettingEntry.getValue().isEditable())
    			{
    				return Response.status(Response.Status.BAD_REQUEST).entity("[" + refPrefSettingEntry.getKey() + "] is not editable").build();
    			}
    		}
    	}
    	// The body's id is safe to use here because the check above made it equal to the resolved
    	// record's id.
    	return super.update(preferences.getId(), preferences);
    }
    
    @DELETE
    public Response deletePreferences()
    {
    	Response response = getAccessiblePreference();
    	if (response.getStatus() == Response.Status.OK.getStatusCode())
    	{
    		return super.delete(((Preferences) response.getEntity()).getId());
    	}
    	return response;
    }

    @DELETE
    @Path("personalization")
    public Response resetPreferences()
    {
    	Response response = getAccessiblePreference();
    	if (response.getStatus() == Response.Status.OK.getStatusCode())
    	{
    		return super.reset(((Preferences) response.getEntity()).getId());
    	}
    	return response;
    }
    
    private Response getAccessiblePreference()
    {
    	// The cast below requires an OK getAll response to carry a Preferences array; any other
    	// status is returned unchanged.
    	Response response = super.getAll(null);
    	if (response.getStatus() == Response.Status.OK.getStatusCode())
    	{
    		Preferences [] preferences = (Preferences []) response.getEntity(); 
    		if (preferences == null || preferences.length == 0)
    		{
    			return Response.status(Response.Status.NOT_FOUND).build();
    		}
    		else
    		{
    			// The sort reorders the response's own array; the first element after sorting on
    			// created date is treated as the caller's record.
    			Arrays.sort(preferences, new BaseModelComparator(BaseModelComparator.FIELD.createdDate));
    			return Response.ok(preferences [0]).build();
    		}
    	}
    	else
    	{
    		return response;
    	}
    }
    
    /**
     * Returns one of three things: a non-OK input response unchanged, null when there is no
     * personalizationId attribute, or the base getOriginal result for the record's id.
     */
    private Response getOriginalPreferences(Response response)
    {
    	if (response.getStatus() == Response.Status.OK.getStatusCode())
    	{
        	Preferences preferences = (Preferences) response.getEntity();
        	if (LVWebRuntimeAttributeHelper.get(preferences, "personalizationId") != null)
        	{
        		return getOriginal(preferences.getId());
        	}
        	else
        	{
        		return null;
        	}
    	}
    	else
    	{
    		return response;
    	}
    }
}
