/*
 * Turns a slash-separated filter string into a lazy, tree-shaped walk over dashboard resources
 * that the caller's Subject may load through MetaDataService. The string parse produces a
 * FilterSpec, which picks one of four iterators: one per resource type, one for a single element
 * or a name regex, an ANY placeholder, or an empty one. Each iterator yields Resource values with
 * next(), and can then expose the children of the element it last returned through hasChildren()
 * and nextChild(). Those children are themselves ResourceIterators, so a caller walks the tree
 * depth-first by recursing, as processRevoke in RevokePermissionsJob does. Lookup failures become
 * empty iterators, while bad filter syntax raises IllegalArgumentException.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.BaseNamedModel;
import com.melnodor.liveview.server.core.dashboard.model.Card;
import com.melnodor.liveview.server.core.dashboard.model.Dashboard;
import com.melnodor.liveview.server.core.dashboard.model.Linkage;
import com.melnodor.liveview.server.core.dashboard.model.Page;
import com.melnodor.liveview.server.core.dashboard.model.Resource;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataService;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.utils.ListBasedCloseableIterator;
import com.melnodor.liveview.server.core.dashboard.utils.VisitableCloseableIterator;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

/**
 * Helper class to hold the filter format and logic for finding particular resource(s).
 * 
 */
public class ResourceFilter {
	
	/**
	 * Children always belong to the element most recently returned by next(), so call
	 * hasChildren() and nextChild() after next() and before the following next(). Close each
	 * iterator when done so that it can release its underlying element iterator.
	 */
	public interface ResourceIterator extends CloseableIterator<Resource>, Closeable {
		boolean hasChildren() throws IOException;
		ResourceIterator nextChild() throws IOException;
	}
	
	/**
	 * Passed to String.split, so it is read as a regular expression; a single slash has no special
	 * meaning there.
	 */
	public static String SEPERATOR = "/"; 
	/**
	 * Helper method to get the text explaining the filter expression
	 * 
	 * @return
	 */
	public static final String getHelpText(ResourceType [] rTypes) {
		StringBuilder sb = new StringBuilder("The filter to find resource(s). Can be either * or ");
		
		// A null array lists every ResourceType, not only the ones a particular filter instance
		// accepts.
		if(rTypes == null) {
			rTypes = ResourceType.values();
		}
		
		for(int i = 0; i < rTypes.length; i++) {
			sb.append(String.valueOf(rTypes[i]).toLowerCase());
			if(i+1 < rTypes.length) {
				sb.append("|");
			}
		}
		sb.append("/*");
		sb.append("|");
		sb.append("<regular_expression>");
		sb.append("<");
		sb.append("/*");
		sb.append("|");
		sb.append("/**/*");
		sb.append(">");
		
		return sb.toString();
	}
	
	/**
	 * Every metadata load and permission check in every iterator runs as this subject.
	 */
	private Subject subject; 
	private MetaDataService metaDataService; 
	private Collection<ResourceType> defaultResourceTypes;

	public ResourceFilter(Subject subject, MetaDataService metaDataService) {
		// By default only types supporting the PERSISTABLE feature are allowed, and this
		// collection serves both as the "*" expansion and as the allow-list that parse checks
		// named types against.
		this(subject, metaDataService, Arrays.asList(ResourceType.valuesSupporting(ResourceType.FEATURE.PERSISTABLE)));
	}
	
	public ResourceFilter(Subject subject, MetaDataService metaDataService, Collection<ResourceType> defaultResourceTypes) {
		this.subject = subject; 
		this.metaDataService = metaDataService;
		this.defaultResourceTypes = defaultResourceTypes;
	}
	
	/**
	 * Get the resource iterator for this filter expression.
	 * 
	 * @param filter
	 * @return
	 * 
	 * @throws IllegalArgumentException - If the filter is in an unintelligible format
	 */
	public ResourceIterator getResources(String filter) throws IllegalArgumentException {
		// The flags come only from the filter syntax here; no children are added unless the string
		// asks for them.
		return getResources(parse(filter));
	}
	
	/**
	 * Get the resource iterator for this filter expression.
	 * 
	 * @param filter
	 * @param includeChildren
	 * @param includeGrandChildren
	 * @return
	 * 
	 * @throws IllegalArgumentException - If the filter is in an unintelligible format
	 */
	public ResourceIterator getResources(String filter, boolean includeChildren, boolean includeGrandChildren) throws IllegalArgumentException {
		FilterSpec spec = parse(filter);
		// The flags are OR-ed, so children are included when either the filter text or the caller
		// requests them; the caller cannot switch off what the text turns on.
		spec.includeChildren = spec.includeChildren || includeChildren;
		spec.includeGrandChildren = spec.includeGrandChildren || includeGrandChildren;
		return getResources(spec);
	}
	
	/**
	 * Get the resource iterator for the given filter specification  
	 * 
	 * @param spec
	 * @return
	 */
	private ResourceIterator getResources(FilterSpec spec) {
		// A "*" element pattern walks every element of every type in the spec, which may be
		// several when the type token was also "*".
		if("*".equals(spec.idOrNamePattern)) {
			return getResources(spec.rTypes, spec.includeChildren, spec.includeGrandChildren);
		} else {
			if(spec.rTypes.size() != 1) {
				throw new IllegalArgumentException();
			}
			try {
				// A numeric pattern is taken as an id: "page/42" loads page 42, and "page/-1"
				// selects the ANY placeholder.
				return getResources(spec.rTypes.iterator().next(),  new Long(spec.idOrNamePattern), spec.includeChildren, spec.includeGrandChildren);
			} catch (NumberFormatException e) {
				// Anything that is not a number falls back to a regex over element names, so
				// "page/home.*" matches by name.
				return getResources(spec.rTypes.iterator().next(),  spec.idOrNamePattern, spec.includeChildren, spec.includeGrandChildren);
			}
		}
	}
	
	/**
	 * Get the resource iterator for particular resource type.
	 * 
	 * @param rType
	 * @param includeChildren
	 * @param includeGrandChildren
	 * @return
	 */
	public ResourceIterator getResources(ResourceType rType, boolean includeChildren, boolean includeGrandChildren) {
		return getResources(Arrays.asList(rType), includeChildren, includeGrandChildren);
	}
	
	/**
	 * Get the resource iterator for particular resource type.
	 * 
	 * @param rTypes
	 * @param includeChildren
	 * @param includeGrandChildren
	 * @return
	 */
	public ResourceIterator getResources(Collection<ResourceType> rTypes, boolean includeChildren, boolean includeGrandChildren) {
		return new MultiResourceTypeIterator(rTypes, includeChildren, includeGrandChildren);
	}
	
	/**
	 * Get the resource iterator for particular resource type and resource id
	 * 
	 * @param rType
	 * @param id
	 * @param includeChildren
	 * @param includeGrandChildren
	 * @return
	 */
	public ResourceIterator getResources(ResourceType rType, Long id, boolean includeChildren, boolean includeGrandChildren) {
		// -1 means "any element of this type"; nothing is loaded, and a placeholder resource with
		// id -1 is produced instead.
		if(id == -1) {
			// Special case of ANY
			return new SingleResourceTypeANYElementIterator(rType, includeChildren, includeGrandChildren);
		} else {
			try {
				// A missing element, an unauthorized subject or a metadata failure all yield an
				// empty iterator, so an unknown id produces no resources rather than an error.
				BaseModel element = metaDataService.loadById(subject, rType, id);
				if(element == null) {
					return new EmptyResourceIterator();
				}
				return new SingleResourceTypeIterator(
						rType, 
						new ListBasedCloseableIterator<BaseModel>(Arrays.asList(element)), 
						includeChildren, 
						includeGrandChildren);
			} catch (UnauthorizedException e) {
				return new EmptyResourceIterator();
			} catch (MetaDataException e) {
				return new EmptyResourceIterator();
			}
		}
	}
	
	/**
	 * Get the resource iterator for particular resource type and resource name pattern
	 * 
	 * @param rType
	 * @param namePattern
	 * @param includeChildren
	 * @param includeGrandChildren
	 * @return
	 */
	public ResourceIterator getResources(ResourceType rType, String namePattern, boolean includeChildren, boolean includeGrandChildren) {
		try {
			// matches() below requires the whole name to fit, case-insensitively: "sales.*"
			// matches "Sales Q1" but not "Q1 sales".
			final Pattern pattern = Pattern.compile(namePattern, Pattern.CASE_INSENSITIVE);
			CloseableIterator<BaseNamedModel> baseIterator = metaDataService.loadAll(subject, rType);
			VisitableCloseableIterator<BaseNamedModel> nameFilteredElementsIterator = 
					new VisitableCloseableIterator<BaseNamedModel>(baseIterator, new VisitableCloseableIterator.Visitor<BaseNamedModel>() {
				@Override
				public BaseNamedModel visit(BaseNamedModel element) throws IOException {
					// Elements without a name, or whose full name does not match, are answered
					// with null.
					if(element.getName() != null && pattern.matcher(element.getName()).matches()) {
						return element;
					}
					return null;
				}
			});
			
			// Unlike the id lookup, elements are streamed from loadAll and filtered as they are
			// read, instead of being loaded up front.
			return new SingleResourceTypeIterator(rType, nameFilteredElementsIterator, includeChildren, includeGrandChildren);
		} catch (UnauthorizedException e) {
			return new EmptyResourceIterator();
		} catch (MetaDataException e) {
			return new EmptyResourceIterator();
		}
	}
	
	/**
	 * Parse the filter string and setup the filter specification
	 * 
	 * @param filter
	 * @return
	 * 
	 * @throws IllegalArgumentException - If the filter is in an unintelligible format
	 */
	private FilterSpec parse(String filter) throws IllegalArgumentException {
		FilterSpec spec = new FilterSpec();
		
		// A null filter means every element of every default type, with no children.
		if(filter == null) {
			spec.rTypes = this.defaultResourceTypes;
			spec.idOrNamePattern = "*";
		} else {
			// format is resource_type/id_or_name_pattern/includeChildren/includeGrandChildren
			String [] tokens = filter.split(SEPERATOR); 
			
			// A type token of "*" expands to the default types; any other token must name a
			// ResourceType, in any case, that is also in the default collection.
			if("*".equals(tokens[0])) {
				spec.rTypes = this.defaultResourceTypes;
			} else {
				ResourceType rType = null;
				try {
					// Any failure of the uppercase enum lookup is reported as an unknown type,
					// with the raw token in the message.
					rType = ResourceType.valueOf(tokens[0].toUpperCase());
				} catch (Exception e) {
					throw new IllegalArgumentException("Unknown resource type[" + tokens[0] + "]");
				}
				// A real type outside the allowed set is rejected separately, so "Unknown" and
				// "Unsupported" errors are kept apart.
				if(!ResourceType.contains(this.defaultResourceTypes, rType)) {
					throw new IllegalArgumentException("Unsupported resource type[" + rType + "]");
				}
				spec.rTypes = Arrays.asList(rType);
			}
			
			spec.idOrNamePattern = tokens.length > 1 ? tokens[1] : "*";
			
			if(tokens.length > 2) {
				if(tokens[2].equals("*")) {
					spec.includeChildren = true;
				} else if(tokens[2].equals("**")) {
					if(tokens.length > 3) {
						if(tokens[3].equals("*")) {
							spec.includeChildren = true;
							spec.includeGrandChildren = true;
						} else {
							throw new IllegalArgumentException("Invalid syntax for grand children resources");
						}
					} else {
						throw new IllegalArgumentException("Invalid syntax for grand children resources");
					}
				} else {
					throw new IllegalArgumentException("Invalid syntax for children resources");
				}
			}
		}
		
		return spec;
	}
	
	
	/**
	 * Inner class to hold filter specification
	 */
	private class FilterSpec {
		/**
		 * Either the default types or a single parsed type.
		 */
		private Collection<ResourceType> rTypes; 
		/**
		 * "*" for all elements, a decimal id (where -1 means ANY), or otherwise a case-insensitive
		 * regex for the full name.
		 */
		private String idOrNamePattern; 
		private boolean includeChildren;
		private boolean includeGrandChildren;
	}
	
	/**
	 * Inner class to iterate over elements of multiple resource types
	 */
	private class MultiResourceTypeIterator implements ResourceIterator {
		/**
		 * Each type is opened lazily, one at a time, when the previous type runs out.
		 */
		private Iterator<ResourceType> resourceTypeIterator;
		private boolean includeChildren;
		private boolean includeGrandChildren;
		
		private ResourceType currentRType;
		/**
		 * Stays null until hasNext() runs, and next(), hasChildren() and nextChild() all delegate
		 * to it, so hasNext() must be called before them.
		 */
		private ResourceIterator singleResourceTypeIterator;
		
		public MultiResourceTypeIterator(Collection<ResourceType> rTypes, boolean includeChildren, boolean includeGrandChildren) {
			this.resourceTypeIterator = rTypes.iterator();
			this.includeChildren = includeChildren;
			this.includeGrandChildren = includeGrandChildren;
		}

		@Override
		public boolean hasNext() throws IOException {
			// Skip resource types without elements
			while(singleResourceTypeIterator == null || !singleResourceTypeIterator.hasNext()) {
				
				// The exhausted per-type iterator is closed before it is replaced, so at most one
				// underlying loadAll iterator is open at a time.
				if(singleResourceTypeIterator != null) {
					singleResourceTypeIterator.close();
				}
				
				// Only MetaDataException turns a type into an empty one; other exceptions from
				// loadAll propagate to the caller.
				if(resourceTypeIterator.hasNext()) {
					currentRType = resourceTypeIterator.next();
					try {
						singleResourceTypeIterator = new SingleResourceTypeIterator(
								currentRType, 
								metaDataService.loadAll(subject, currentRType), 
								includeChildren, 
								includeGrandChildren);
					} catch (MetaDataException e) {
						singleResourceTypeIterator = new EmptyResourceIterator();
					} 
				} else {
					// Once all types are used up, an empty iterator is left in place so that later
					// calls report no elements, and the loop is exited.
					singleResourceTypeIterator = new EmptyResourceIterator();
					break;
				}
			}
			
			// True only if a type with at least one element was found; empty types were skipped by
			// the loop.
			return singleResourceTypeIterator.hasNext();
		}

		@Override
		public Resource next() throws IOException {
			return singleResourceTypeIterator.next();
		}

		@Override
		public boolean hasChildren() throws IOException {
			return singleResourceTypeIterator.hasChildren();
		}

		@Override
		public ResourceIterator nextChild() throws IOException {
			return singleResourceTypeIterator.nextChild();
		}

		@Override
		public void close() throws IOException {
			if(singleResourceTypeIterator != null) {
				singleResourceTypeIterator.close();
			}
		}
	}
	
	
	/**
	 * Inner class to iterate over elements of single resource type
	 */
	private class SingleResourceTypeIterator implements ResourceIterator {
		private ResourceType rType;
		private CloseableIterator<? extends BaseModel> elementIterator;
		private BaseModel currentElement;
		private boolean includeChildren;
		private boolean includeGrandChildren;
		/**
		 * Built lazily by hasChildren() for the current element and reset to null by next(), so
		 * each element's children are loaded at most once.
		 */
		private Iterator<SingleResourceTypeIterator> childrenIterator;
					
		public SingleResourceTypeIterator(
				ResourceType rType, 
				CloseableIterator<? extends BaseModel> elementIterator, 
				boolean includeChildren, 
				boolean includeGrandChildren
				) {
			this.rType = rType; 
			this.elementIterator = elementIterator;
			this.includeChildren = includeChildren;
			this.includeGrandChildren = includeGrandChildren;
		}
		
		@Override
		public boolean hasChildren() throws IOException {
			// Children are looked up only when they were requested and next() has already returned
			// an element.
			if(childrenIterator == null && includeChildren && currentElement != null) {
				try {
					childrenIterator = getChildren(subject, rType, currentElement).iterator();
				} catch (Exception e) {
					// Any failure while loading children is treated as having no children, and the
					// element itself is still reported.
					childrenIterator = Collections.emptyIterator();
				}
			}
			return childrenIterator != null ? childrenIterator.hasNext() : false;
		}
		
		@Override
		public ResourceIterator nextChild() throws IOException {
			if(childrenIterator != null) {
				return childrenIterator.next();
			} else {
				throw new NoSuchElementException();
			}
		}
		
		@Override
		public boolean hasNext() throws IOException {
			return elementIterator.hasNext();
		}

		@Override
		public Resource next() throws IOException {
			currentElement = elementIterator.next();
			// Discards the previous element's children so that hasChildren() reloads them for this
			// element.
			childrenIterator = null;
			return new Resource(rType, currentElement.getId());
		}
		
		private List<SingleResourceTypeIterator> getChildren(Subject subject, ResourceType rType, BaseModel element) throws UnauthorizedException, MetaDataException, IOException {
			List<SingleResourceTypeIterator> children = new LinkedList<SingleResourceTypeIterator>();
			// Only dashboards and pages have children: a dashboard has its pages, and a page has
			// its cards and the linkages whose pageId is that page.
			switch(rType) {
			case DASHBOARD:		
				Dashboard dashboard = (Dashboard)element;
				List<Long> pageIds = dashboard.getPageIds();
				for(Long pageId : pageIds) {
					Page page = (Page)metaDataService.loadById(subject, ResourceType.PAGE, pageId);
					// Page ids that no longer load are skipped instead of failing the whole
					// dashboard.
					if(page == null) {
						continue;
					}
					children.add(new SingleResourceTypeIterator(
							ResourceType.PAGE, 
							new ListBasedCloseableIterator<Page>(Arrays.asList(page)), 
							includeGrandChildren, 
							includeGrandChildren));
				}
				break;
			case PAGE:
				Page page = (Page)element;						
				List<Long> cardIds = page.getCardIds();
				for(Long cardId : cardIds) {
					Card card = (Card)metaDataService.loadById(subject, ResourceType.CARD, cardId);
					if(card == null) {
						continue;
					}
					children.add(new SingleResourceTypeIterator(
							ResourceType.CARD, 
							new ListBasedCloseableIterator<Card>(Arrays.asList(card)), 
							includeGrandChildren, 
							includeGrandChildren));
				}
				
				SearchQuery query = new SearchQuery();
				query.addCondition("pageId", SearchCondition.OPERATOR.EQUAL_TO, page.getId());
				// try-with-resources closes the linkage query iterator even if building a child
				// throws.
				try (CloseableIterator<Linkage> linkages = metaDataService.load(subject, ResourceType.LINKAGE, query);) {
					while(linkages.hasNext()) {
						Linkage linkage = linkages.next();
						children.add(new SingleResourceTypeIterator(
								ResourceType.LINKAGE, 
								new ListBasedCloseableIterator<Linkage>(Arrays.asList(linkage)), 
								includeGrandChildren, 
								includeGrandChildren));
					}
				}
				break;
			// Cards, linkages and any other type produce an empty list, so hasChildren() returns
			// false for them.
			default:
				break;
			}
			
			return children;
		}

		@Override
		public void close() throws IOException {
			elementIterator.close();
		}
	}
	
	/**
	 * Inner class to iterate over elements of single resource type with ANY element
	 */
	private class SingleResourceTypeANYElementIterator implements ResourceIterator {
		private ResourceType rType;
		private Iterator<Resource> elementIterator;
		private Resource currentResource;
		private boolean includeChildren;
		private boolean includeGrandChildren;
		
		private Iterator<SingleResourceTypeANYElementIterator> childrenIterator;

		public SingleResourceTypeANYElementIterator(ResourceType rType, boolean includeChildren, boolean includeGrandChildren) {
			this.rType = rType; 
			// Always exactly one element: the placeholder Resource with id -1 for this type.
			this.elementIterator = Arrays.asList(new Resource(rType, -1L)).iterator();
			this.includeChildren = includeChildren;
			this.includeGrandChildren = includeGrandChildren;
		}
		
		@Override
		public boolean hasChildren() {
			// Mirrors SingleResourceTypeIterator, but children are built from the type alone, so
			// no metadata is loaded.
			if(this.childrenIterator == null && includeChildren && currentResource != null) {
				try {
					childrenIterator = getChildren(subject, currentResource).iterator();
				} catch (Exception e) {
					childrenIterator = Collections.emptyIterator();
				}
			}
			return childrenIterator != null ? childrenIterator.hasNext() : false;
		}
		
		@Override
		public ResourceIterator nextChild() {
			if(this.childrenIterator != null) {
				return childrenIterator.next();
			} else {
				throw new NoSuchElementException();
			}
		}
		
		@Override
		public boolean hasNext() {
			return elementIterator.hasNext();
		}

		@Override
		public Resource next() {
			this.currentResource = elementIterator.next();
			this.childrenIterator = null;
			return currentResource;
		}
		
		private List<SingleResourceTypeANYElementIterator> getChildren(Subject subject, Resource resource) throws UnauthorizedException, MetaDataException {
			List<SingleResourceTypeANYElementIterator> children = new LinkedList<SingleResourceTypeANYElementIterator>();
			// Child placeholders follow the same hierarchy: a dashboard has ANY page, and a page
			// has ANY card and ANY linkage, each carrying includeGrandChildren as both flags.
			switch(rType) {
			case DASHBOARD:		
				children.add(new SingleResourceTypeANYElementIterator(
						ResourceType.PAGE, 
						includeGrandChildren, 
						includeGrandChildren));
				break;
			case PAGE:				
				children.add(new SingleResourceTypeANYElementIterator(
						ResourceType.CARD, 
						includeGrandChildren, 
						includeGrandChildren));
				children.add(new SingleResourceTypeANYElementIterator(
						ResourceType.LINKAGE, 
						includeGrandChildren, 
						includeGrandChildren));
				break;
			default:
				break;
			}
			
			return children;
		}

		@Override
		public void close() throws IOException {
			// Nothing to do
		}
	}
	
	/**
	 * Inner class to represent an empty resource iterator
	 *
	 */
	private class EmptyResourceIterator implements ResourceIterator {
		/**
		 * Used wherever a lookup fails or no types remain; it reports no elements and no children,
		 * and next() and nextChild() throw NoSuchElementException.
		 */
		@Override
		public boolean hasNext() throws IOException {
			return false;
		}
		@Override
		public Resource next() throws IOException {
			throw new NoSuchElementException();
		}
		@Override
		public boolean hasChildren() throws IOException {
			return false;
		}
		@Override
		public ResourceIterator nextChild() throws IOException {
			throw new NoSuchElementException();
		}
		@Override
		public void close() throws IOException {
			// Nothing to do
		}
	}
}
