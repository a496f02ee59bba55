package com.melnodor.liveview.server.core.dashboard.version;

import java.util.HashMap;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

/**
 * Served at "version" under the JAX-RS application root; returns build metadata as a flat JSON
 * object of strings.
 */
@Component
@Path("version")
public class VersionInfoProvider {
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getVersionInfo() {
        
        // A property missing from version.properties becomes a null value, which HashMap accepts.
        HashMap<String, String> versionInfo = new HashMap<>();
        versionInfo.put("version", LVWebVersionInfo.INSTANCE.getVersion());
        versionInfo.put("build", LVWebVersionInfo.INSTANCE.getBuildNumber());
        versionInfo.put("build_date", LVWebVersionInfo.INSTANCE.getBuildDate());
        versionInfo.put("copyright", LVWebVersionInfo.INSTANCE.getCopyrightAsWeb());
        versionInfo.put("component", LVWebVersionInfo.INSTANCE.getComponentAsWeb());
        versionInfo.put("company", LVWebVersionInfo.INSTANCE.getCompany());
        
        return Response.ok(versionInfo).build();
    }
}
