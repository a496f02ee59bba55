/*
 * Lists the resources matching a name pattern that the calling subject can see, and returns them
 * as a tree that is rendered later as JSON or as tab-indented plain text. run defaults the
 * pattern, builds a ResourceFilter over resource types that support the PERMISSIBLE feature, and
 * hands its iterator to generate. generate consumes that iterator depth-first, recursing into each
 * child iterator. The tree is fully built before the iterator is closed, so the returned JobOutput
 * only reads finished nodes.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.jobs.MissingJobParameterException;
import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.Resource;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JobInfo(name = "lvweb-list", displayName = "lvweb-list", description = "lists all the dashboard resources that exist in LiveView Web storage", produces = { MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
public class ListingJob extends BaseLVWebJob {

	@JobParameterInfo(name = "resource", description = "The filter to find resource(s). Can be either * or dashboard|page|card|linkage|preferences/*|<regular_expression></*|/**/*>", required = false)
	private String resourcePattern;

	@JobParameterInfo(name = "showchildren", description = "Show the children of the resource", required = false)
	private boolean showChildren;

	public void setResourcePattern(String resourcePattern) {
		this.resourcePattern = resourcePattern;
	}

	public void setShowChildren(boolean showChildren) {
		this.showChildren = showChildren;
	}

	@Override
	protected JobOutput run(Subject subject) throws JobException, MissingJobParameterException, UnauthorizedException {

		// A null pattern is replaced by "*", and the field is also what getName reports as the
		// output name.
		if (resourcePattern == null)
			resourcePattern = "*";

		JobProgressMonitor.Task task = progressMonitor.beginTask("listing", Integer.MIN_VALUE);

		task.worked("Listing resources matching [" + resourcePattern + "]", Integer.MIN_VALUE);

		ResourceFilter filter = new ResourceFilter(subject, metaDataService, Arrays.asList(ResourceType.valuesSupporting(ResourceType.FEATURE.PERMISSIBLE)));

		try (ResourceFilter.ResourceIterator resourceIterator = filter.getResources(resourcePattern, showChildren, false)) {

			// The "root" node is synthetic: both output formats start from its children, so its
			// label never appears.
			final ResourceNode root = generate(new ResourceNode("root"), subject, resourceIterator);

			task.done(null);

			return new JobOutput() {

				@Override
				public String getName() {
					return resourcePattern;
				}

				@Override
				public Object getEntity(MediaType mediaType) throws IllegalArgumentException, IOException {
					// When nothing matched, root's children is still null because addChild was
					// never called, and that null is what JSON output gets.
					if (mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE))
						return root.getChildren();
					else if (mediaType.isCompatible(MediaType.TEXT_PLAIN_TYPE)) {
						StringBuilder sb = new StringBuilder();
						// Rendering starts at indent 0, so top-level resources have no leading
						// tab.
						prettyPrint(root.getChildren(), sb, 0);
						return sb.toString();
					} else
						throw new IllegalArgumentException("Unsupported MediaType[" + mediaType + "]");
				}

				@Override
				public long getLength(MediaType mediaType) throws IllegalArgumentException, IOException {
					return -1;
				}
			};

		} catch (IllegalArgumentException | IOException e) {
			// log the error in job
			task.errored(e.getMessage(), e);
			// On a filter or I/O failure the error is recorded on the task and no output is
			// returned.
			return null;
		}
	}

	// Each resource is labelled with Resource.toString unless its model loads, in which case
	// toString(element) is used. Any exception from loading is swallowed, so a resource that
	// cannot be loaded still appears with its fallback label. Child iterators are drained
	// recursively into the new node and closed after each pass. The node passed in is returned.
	private ResourceNode generate(ResourceNode node, Subject subject, ResourceFilter.ResourceIterator resourceIterator) throws IOException {
		while (resourceIterator.hasNext()) {
			Resource r = resourceIterator.next();
			String strRep = r.toString();
			try {
				BaseModel element = metaDataService.loadById(subject, r.getType(), r.getId());
				if (element != null)
					strRep = toString(element);
			} catch (Exception e) {
				// ignore
			}

			ResourceNode child = new ResourceNode(strRep);
			node.addChild(child);

			while (resourceIterator.hasChildren()) {
				try (ResourceFilter.ResourceIterator nextChild = resourceIterator.nextChild()) {
					generate(child, subject, nextChild);
				}

			}
		}
		return node;
	}

	// A null list marks a leaf and ends recursion. For example, a dashboard with one page prints
	// the dashboard line with no tab and the page line with one tab.
	private void prettyPrint(List<ResourceNode> nodes, StringBuilder sb, int indent) {
		if (nodes == null)
			return;

		char[] indents = new char[indent];
		Arrays.fill(indents, '\t');

		for (ResourceNode node : nodes) {
			sb.append(indents);
			sb.append(node.getResource());
			sb.append("\n");
			prettyPrint(node.getChildren(), sb, indent + 1);
		}
	}

	// Children stay null until the first addChild, and NON_NULL inclusion then omits the children
	// property for leaves in JSON; resource is always written before children.
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	@JsonPropertyOrder(value = { "resource", "children" })
	public static final class ResourceNode {

		private String resource;

		private List<ResourceNode> children;

		public ResourceNode() {
			this(null);
		}

		public ResourceNode(String resource) {
			this.resource = resource;
		}

		public String getResource() {
			return resource;
		}

		public void setResource(String resource) {
			this.resource = resource;
		}

		public List<ResourceNode> getChildren() {
			return children;
		}

		public void setChildren(List<ResourceNode> children) {
			this.children = children;
		}

		public void addChild(ResourceNode child) {
			if (children == null)
				children = new LinkedList<>();

			children.add(child);
		}
	}
}
