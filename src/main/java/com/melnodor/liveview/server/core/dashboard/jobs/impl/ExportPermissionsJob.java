/*
 * Renders the permissions a principal holds either as a JSON entity or as sorted properties text
 * with one line per resource. run loads the principal's BulkPermissions once and returns an output
 * that hands that object over directly for JSON. For plain text, the output builds properties
 * through exportPermissions on first use and stores them, with a prologue from generatePrologue,
 * into a cached StringWriter. That same text is then used for both the length and the stream.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.authz.AllowedPermissions;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.jobs.MissingJobParameterException;
import com.melnodor.liveview.server.core.dashboard.model.BulkPermissions;
import com.melnodor.liveview.server.core.dashboard.model.Permission;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.utils.OrderedProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

@JobInfo(name = "lvweb-permissions-export", displayName = "lvweb-permissions-export", description = "Allows export of permissions", produces = { MediaType.APPLICATION_JSON,
		MediaType.TEXT_PLAIN })
public class ExportPermissionsJob extends BaseLVWebPermissionsJob {

	// Only failures while loading the permissions are reported to the task and make run return
	// null; the text is rendered later, on first use of the output, so errors there reach whoever
	// calls the output.
	@Override
	protected JobOutput run(Subject subject) throws JobException, MissingJobParameterException, UnauthorizedException {
		JobProgressMonitor.Task task = progressMonitor.beginTask("Export Permissions", Integer.MIN_VALUE);
		task.worked(String.format("Exporting all permissions(s) of %s", principal), -2.147483648E9);

		try {
			// Loaded once here, so both the JSON entity and the text reflect the permissions as
			// they stood when run executed.
			BulkPermissions existingPermissions = getExistingPermissions(subject, principal);

			return new JobOutput() {
				private StringWriter writer;
				private ByteArrayInputStream stream;

				@Override
				public String getName() {
					return principal + ".permissions";
				}

				@Override
				public Object getEntity(MediaType m) throws IllegalArgumentException, IOException {
					if (m.isCompatible(MediaType.TEXT_PLAIN_TYPE)) {
						if (stream != null) {
							// The entity stream can only be handed out once
							throw new IOException();
						}
						// String.getBytes() uses the platform default charset, the same one
						// getLength uses, so the reported length matches the bytes that are
						// streamed.
						stream = new ByteArrayInputStream(getWriter().getBuffer().toString().getBytes());
						return stream;
					} else if (m.isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
						// JSON output is the loaded BulkPermissions object itself, with no text
						// rendering and no once-only limit.
						return existingPermissions;
					}

					throw new IllegalArgumentException("Unsupported MediaType[" + m + "]");
				}

				@Override
				public long getLength(MediaType m) throws IllegalArgumentException, IOException {
					if (m.isCompatible(MediaType.TEXT_PLAIN_TYPE)) {
						return getWriter().getBuffer().toString().getBytes().length;
					}

					// Only plain text has a known length; JSON and any other type report -1.
					return -1L;
				}

				// Builds the text at most once per output, so getLength and getEntity always see
				// identical content.
				private StringWriter getWriter() throws IOException {
					if (this.writer == null) {
						Properties properties = exportPermissions(subject, principal, existingPermissions);
						this.writer = new StringWriter();
						// The prologue is passed as the comments argument of store, so it comes
						// before the permission lines.
						properties.store(writer, generatePrologue(principal));
					}

					return this.writer;
				}
			};
		} catch (Exception e) {
			task.errored(String.format("Could not export permissions(s) of %s", principal), e);
		} finally {
			task.done(null);
		}

		return null;
	}

	// Keys follow ResourceType's natural order, and each type's permissions are sorted by resource
	// id with null ids last, so ids 5, null, 2 come out as 2, 5, null. Each key is the lowercased
	// type, a slash and the id, so resource 7 gives a key ending in /7, and a repeated type and id
	// overwrites the earlier value.
	private Properties exportPermissions(Subject subject, String principal, BulkPermissions bulkPermissions) {
		OrderedProperties props = new OrderedProperties();
		List<ResourceType> keys = new ArrayList<ResourceType>(bulkPermissions.keySet());
		Collections.sort(keys, new Comparator<ResourceType>() {
			@Override
			public int compare(ResourceType o1, ResourceType o2) {
				return o1.compareTo(o2);
			}
		});

		for (ResourceType type : keys) {
			// Sorting works on this copy, so the list held in bulkPermissions keeps its own order.
			List<Permission> permissions = new LinkedList<Permission>((Collection) bulkPermissions.get(type));
			Collections.sort(permissions, new Comparator<Permission>() {
				@Override
				public int compare(Permission o1, Permission o2) {
					Long resourceId1 = o1.getResourceId();
					Long resourceId2 = o2.getResourceId();
					if (resourceId1 == null || resourceId2 == null) {
						if (resourceId1 == null) {
							return 1;
						} else {
							return -1;
						}
					}

					return resourceId1.compareTo(resourceId2);
				}
			});

			for (Permission permission : permissions) {
				String name = type.toString().toLowerCase() + "/" + permission.getResourceId();
				String permissionsAsStr = toString(AllowedPermissions.get(type), permission.getValue());
				props.setProperty(name, permissionsAsStr);
			}
		}

		return props;
	}

	// When the value grants ANY, only that lowercased name is returned. Otherwise the type's
	// allowed permissions that the value grants are lowercased and joined with commas in list
	// order, and a value granting none of them gives an empty string.
	private String toString(List<Permissions> possiblePermissions, int permissionValue) {
		if (Permissions.ANY.isAllowed(permissionValue)) {
			return Permissions.ANY.toString().toLowerCase();
		} else {
			StringBuilder sb = new StringBuilder();
			for (Permissions possiblePermission : possiblePermissions) {
				if (possiblePermission.isAllowed(permissionValue)) {
					if (sb.length() != 0) {
						sb.append(",");
					}
					sb.append(possiblePermission.toString().toLowerCase());
				}
			}

			return sb.toString();
		}
	}

	// Explains the key syntax and, for every permissible type, which permissions that type accepts
	// besides ANY.
	private String generatePrologue(String principal) {
		StringBuilder sb = new StringBuilder();
		sb.append("Exported permissions for ").append(principal).append("\n");
		sb.append("Export Syntax\n");
		sb.append("ResourceType/ResourceId=<comma seperated list of allowed permissions>\n");
		sb.append("\twhere\n");
		sb.append("\t\tResource Type can be one of " + Arrays.asList(ResourceType.valuesSupporting(ResourceType.FEATURE.PERMISSIBLE)));
		// Ends the line started by the resource type list, which appends no newline of its own.
		sb.append("\t\n");
		sb.append("\t\tResource Id is the id of the resource or -1 for any\n");
		sb.append("\t\tpermissions are based on the resource type\n");

		for (ResourceType type : ResourceType.valuesSupporting(ResourceType.FEATURE.PERMISSIBLE)) {
			sb.append("\t\t\t" + type + " can have a combination of " + AllowedPermissions.get(type) + " or " + Permissions.ANY + "\n");
		}

		return sb.toString();
	}
}
