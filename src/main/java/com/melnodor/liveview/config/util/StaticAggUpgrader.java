/*
 * Rewrites LiveView project configuration so that each aggregation field-map becomes a query
 * element built from projection expressions, and writes the result to a target directory.
 * upgradeTo parses every top-level .lvconf plus every file reached through xinclude processing
 * instructions, then runs a fixed sequence of passes over each field-map: fields become
 * projections, adjacent projections are merged, their text is wrapped in CDATA, primary-key
 * ignore-case is checked against the source table, and the field-map is replaced by a query.
 * DomTraverse is the shared walker; it splices in the nodes an xinclude selects, so every pass
 * sees included content in place. The parsed documents in trees are shared by the traversal and
 * the writer, and an existing output is renamed to .bak before being overwritten.
 */
package com.melnodor.liveview.config.util;

import com.melnodor.sb.util.Msg;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

public class StaticAggUpgrader {
	/**
	 * Project directory; xinclude paths are resolved relative to it.
	 */
	private final File root;
	/**
	 * Top-level files directly in the project directory whose names end in .lvconf, any case;
	 * subdirectories are not searched.
	 */
	private final List<File> lvconfs;
	/**
	 * Bare file names of included documents, used both to load each include once and to choose
	 * which outputs omit the XML declaration; two includes with the same name in different folders
	 * count as one.
	 */
	private final List<String> includes;
	/**
	 * Top-level files are keyed as listed, included ones by canonical path, which is the key
	 * DomTraverse looks them up by.
	 */
	private Map<File, Document> trees;
	/**
	 * Prefix of a temporary marker attribute; transformStaticExprPass sets it and mergeProjPass
	 * removes it before anything is written.
	 */
	private static final String PrivatePrefix = "___report_this_as_a_bug_if_you_see_this_attribute_in_output__tibco_liveview_private_";
	private static final String ProcessedName = PrivatePrefix + "processed";
	private static final String NewExpr = PrivatePrefix + "NewExpr";
	/**
	 * Returning false stops the whole traversal; xpath and file are non-null only for nodes
	 * reached through an xinclude.
	 */
	private interface Traverser { boolean callback(Node child, String xpath, File file); }
	private interface MXPTraverser { void callback(Node n) throws Exception; }
	/**
	 * Set by validateSemantics on an ignore-case mismatch and reported once after all files are
	 * written.
	 */
	private boolean badCase = false;

	public StaticAggUpgrader(File lvProjectHome)
	{
		if (!lvProjectHome.exists() || !lvProjectHome.isDirectory()) {
            throw new IllegalArgumentException(String.format("Invalid LiveView project-home directory '%s'",
                    lvProjectHome.getAbsolutePath()));
		}
		
		this.root = lvProjectHome;
		lvconfs = Arrays.asList(lvProjectHome.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".lvconf");
			}
		}));
		
		includes = new ArrayList<String>();
	}
	
	public void upgradeTo(String toDir) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities while parsing project files
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		
		trees = new HashMap<File, Document>();
		
		// Everything, includes too, is parsed before any pass runs, because the passes follow
		// xinclude instructions into trees.
		for (File conf : lvconfs) {
			Document doc = builder.parse(conf);
			trees.put(conf, doc);
			importIncludes(doc, builder);
		}
		
		// Field-maps in discovery order; each pass below runs over the whole list before the next
		// pass starts.
		final List<Element> rootsOfEvil = new ArrayList<Element>();
		// Insertion order keeps findParentTable's first-match search deterministic.
		final Map<Element, ArrayList<Element>> tables = new LinkedHashMap<Element, ArrayList<Element>>();
		
		for (File conf : lvconfs) {
			// Only the first data-table is used; an alert-table stands in when no data-table
			// exists, and files with neither are skipped.
			Element parentTable = (Element) manualXpath(trees.get(conf), 0, new String[] {"liveview-configuration", "data-table"} );
			Element alertTable = (Element) manualXpath(trees.get(conf), 0, new String[] {"liveview-configuration", "alert-table"} );
			if (parentTable == null && alertTable == null) { continue; }
			if (parentTable == null)
				parentTable = alertTable;
			final Element parentTableF = parentTable;
			
			tables.put(parentTableF, new ArrayList<Element>());
	
			// When no field-map matches, manualXpaths calls back once with null; it is recorded in
			// the table's list and then skipped.
			manualXpaths(trees.get(conf), 0, new String[] {"liveview-configuration", "data-table", "data-sources", "data-source", "aggregation", "field-map" }, new MXPTraverser() {
				public void callback(Node node) throws Exception {
					Element x = ((Element)node);
					tables.get(parentTableF).add(x);
					if (x == null) return;
					rootsOfEvil.add(x);
					// Converting right away means every field is a projection before
					// mergeProjPass, which rejects anything else.
					transformStaticExprPass(x);
				}
			});
		}
		
		// Merging needs every field-map converted first, and CDATA wrapping must follow it because
		// merging concatenates text content.
		for (Element root : rootsOfEvil) {
			mergeProjPass(root);
		}
		for (Element root : rootsOfEvil) {
			cdataPass(root);
		}
		// Validation reaches the aggregation through the field-map's parent, so it must run before
		// finalQueryPass detaches the field-map.
		for (Element root : rootsOfEvil) {
			Element agg = ((Element)root.getParentNode());
			validateSemantics(tables, root, agg);
		}
		for (Element root : rootsOfEvil) {
			finalQueryPass(((Element)root.getParentNode()), root);
		}	
		
		Transformer tform = TransformerFactory.newInstance().newTransformer();
		
		for (Map.Entry<File, Document> leafs : trees.entrySet()) {
			// Only the file name is kept, so included files from subfolders are written flat into
			// toDir.
			File out = new File(toDir, leafs.getKey().getName());
			
			System.out.println(Msg.format("Converting {0} to {1} (included: {2})", new Object[] {leafs.getKey().toString(), out.toString(), Boolean.valueOf(includes.contains(out.getName()))}));
			
			// If the backup rename fails the run stops, possibly after earlier files were already
			// written.
			if (out.exists() && !out.renameTo(new File(toDir, leafs.getKey().getName() + ".bak"))) {
				
				throw new RuntimeException("Could not rename new file. Project directory may be in a mixed state");
			}
			if (!out.getParentFile().exists() && !out.getParentFile().mkdirs()) {
				throw new RuntimeException("Could not make directory structure");
			}
			// Included files are written without an XML declaration; top-level files keep theirs.
			tform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, includes.contains(out.getName()) ? "yes" : "no");
			tform.transform(new DOMSource(leafs.getValue()), new StreamResult(out));
		}
		
		if (badCase) {
			System.out.println("This project contains conflicting case sensitivity, which is not supported in author-time aggregation. You *MUST* fix the resulting file to have the same case-sensitivity after evaluating your needs. Project will not build until this is fixed.");
		}
	}

	/**
	 * Walks the tree depth-first; for each xinclude it parses the file named before any '#',
	 * relative to the project directory, and recurses into it, so nested includes load too.
	 */
	private void importIncludes(Node node, DocumentBuilder builder) throws Exception {
		if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
			ProcessingInstruction pi = (ProcessingInstruction)node;
			
			if (pi.getTarget().equals("xinclude")) {
				String bits = pi.getData();
				if (bits.contains("#")) {
					bits = bits.split("#")[0];
				}
				File file = new File(root, bits).getCanonicalFile();
				// Checking by name also stops include cycles from recursing forever.
				if (!includes.contains(file.getName())) {
					includes.add(file.getName());
					Document included = builder.parse(file);
					trees.put(file, included);
					importIncludes(included, builder);
				}
			}
		} else {
			NodeList children = node.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				importIncludes(children.item(i), builder);
			}
		}
	}

	/**
	 * Calls callback on each non-text, non-comment child of fromRoot. An xinclude instruction is
	 * replaced by the nodes its XPath (after '#', default '/') selects in the already-parsed
	 * included document, and callback then also receives that xpath and file.
	 */
	private void DomTraverse(final Node fromRoot, Traverser callback, boolean fixBackwardsPosition) throws IOException, XPathExpressionException
	{
		NodeList nl = fromRoot.getChildNodes();
		// getChildNodes is live, so removals by callback change its length; lastnlength tracks the
		// last length seen.
		for (int j = 0, lastnlength = nl.getLength(); j < nl.getLength(); j++)
		{
			Node child = nl.item(j);
			if (child.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
			{
				ProcessingInstruction pi = (ProcessingInstruction)child;
				if (pi.getTarget().equals("xinclude"))
				{
					String bits = pi.getData();
					String xpath = "/";
					if (bits.contains("#")) { xpath = bits.split("#")[1]; bits = bits.split("#")[0]; }
					File file = new File(root, bits).getCanonicalFile();
					// The document must already be in trees under this canonical file, as stored
					// by importIncludes.
					Document d = trees.get(file);
					
					XPath xPath =  XPathFactory.newInstance().newXPath();	
					NodeList nodes = (NodeList) xPath.evaluate(xpath, d, XPathConstants.NODESET);
					for (int k = 0, lastlength = nodes.getLength(); k < nodes.getLength(); k++) {
						child = nodes.item(k);
						if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.COMMENT_NODE)
							continue;
						if (!callback.callback(child, xpath, file)) {
							return;
						}
						if (fixBackwardsPosition && lastlength != nodes.getLength()) {
							lastlength = nodes.getLength();
							k--; // backup so as to not skip nodes
						}
					}
					continue ;
				}
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.COMMENT_NODE)
				continue ;
			else
			{
				if (!callback.callback(child, null, null)) {
					return;
				} 
			}
			// Example: children [text, fieldA, text, fieldB]; at j=1 the callback removes fieldA
			// and the text before it, leaving [text, fieldB]; the length changed, so j drops to 0
			// and the increment revisits index 1, now fieldB. A replacement keeps the length, so
			// nothing steps back.
			if (fixBackwardsPosition && lastnlength != nl.getLength())
			{
				lastnlength = nl.getLength();
				j--; // backup so as to not skip nodes
			}
		}
	}

	/**
	 * Mutable holder so the anonymous callbacks can write results back to the enclosing method.
	 */
	private class Box<T> { public T ref; }
	/**
	 * Follows path one element name per depth, taking every match at every level including
	 * xinclude content, and calls callbacks on each full match; returns whether any matched. Only
	 * at the top level does a search with no match call callbacks once with null. Checked
	 * exceptions are wrapped in RuntimeException.
	 */
	private boolean manualXpaths(final Node node, final int i, final String[] path, final MXPTraverser callbacks)
	{
		final Box<Boolean> vNoCache = new Box<Boolean>();
		vNoCache.ref = false;
		try {
			if (path.length == i)
			{
				callbacks.callback(node);
				return true;
			}
			DomTraverse(node, new Traverser() {
				public boolean callback(Node child, String xpath, File file) {
					if (child.getNodeName().equals(path[i])) {
						vNoCache.ref |= manualXpaths(child, i + 1, path, callbacks);
					}
					return true;
				}
			}, false);
			if (i == 0 && !vNoCache.ref)
				callbacks.callback(null);
		} catch (Exception e) { throw new RuntimeException(e); }
		return vNoCache.ref;
	}

	/**
	 * Returns the first node that matches the whole path, or null. A name match whose subtree
	 * lacks the rest of the path does not end the search, but once a full match is found later
	 * siblings are never visited.
	 */
	private Node manualXpath(final Node node, final int i, final String[] path)
	{
		if (path.length == i)
		{
			return node;
		}
		final Box<Node> childr = new Box<Node>();
		try {
			DomTraverse(node, new Traverser() {
				public boolean callback(Node child, String xpath, File file) {
					if (child.getNodeName().equals(path[i])) {
						childr.ref = manualXpath(child, i + 1, path);
					}
					return childr.ref == null;
				}
			}, false);
		} catch (Exception e) { throw new RuntimeException(e); }
		return childr.ref;
	}

	/**
	 * One conditional aggregate: ordered condition/operation pairs plus the operation used when no
	 * condition holds.
	 */
	private static class AggField {
		private static class Op {
			String condition = null;
			String operation = null;
		}
		String defaultOp = null;
		ArrayList<Op> operations = new ArrayList<Op>();
		
		void addOp(String condition, String operation) {
			Op ao = new Op();
			ao.condition = condition;
			ao.operation = operation;
			operations.add(ao);
		}
	}
	
	/**
	 * Each ';' segment but the last is split at its last '?'; the last segment becomes defaultOp.
	 * Example: 'a > 1 ? x; b ? y; 0' gives (a > 1, x), (b, y), default 0. A non-last segment
	 * without '?' makes substring throw.
	 */
	private static AggField parseConditionalExpression(AggField aggregateField, String expression) {
		String[] conditionalOps = expression.split("[;]");
		
		int k = 0;
		for(k = 0; k < conditionalOps.length-1; k++){
			int pos = conditionalOps[k].lastIndexOf('?');
			String condition = conditionalOps[k].substring(0, pos).trim();
			String op = conditionalOps[k].substring(pos+1).trim();
			aggregateField.addOp(condition, op);
		}
		// After the loop k is the last index, so text with no ';' becomes only the default.
		aggregateField.defaultOp = conditionalOps[k].trim();
		return aggregateField;
	}
	
	/**
	 * Builds 'expression as target'; the name before the first '(' picks the form, and the text up
	 * to the last ')' is the argument.
	 */
	private String project(String target, String propertyValue) {
		String filedvalue = propertyValue;
		
		int pos1 = filedvalue.indexOf('(');
		int pos2 = filedvalue.lastIndexOf(')');
		
		// Both indexes are at least -1, so -2 means neither parenthesis exists and the text is
		// used unchanged.
		if (pos1+pos2 == -2)
			return propertyValue + " as " + target;
		
		String function = filedvalue.substring(0, pos1).trim();
		String expression = filedvalue.substring(pos1+1, pos2).trim();
	
		if (function.equals("MinIf") || function.equals("MaxIf") || function.equals("SumIf") || function.equals("StdevIf") || function.equals("StdevpIf")){
			AggField aggregateField = parseConditionalExpression(new AggField(), expression);
			
			// Drops the 'If' suffix, lowercases, and nests the pairs: SumIf(a > 1 ? x; y) with
			// target t yields 'sum(if a > 1 then x else y) as t'.
			StringBuilder sb = new StringBuilder(function.substring(0, function.length()-2).toLowerCase());
			sb.append('(');
			for (AggField.Op ao : aggregateField.operations) {
				sb.append("if ");
				sb.append(ao.condition);
				sb.append(" then ");
				sb.append(ao.operation);
				sb.append(" else ");
			}
			sb.append(aggregateField.defaultOp);
			sb.append(") as ");
			sb.append(target);
			
			return sb.toString();
		}
		else if (function.equals("Count")){
			// The argument is discarded.
			return "count() as " + target;
		}
		else if (function.equals("LastVal") || function.equals("CountIf") || function.equals("Min") || function.equals("Max") || function.equals("Avg") || function.equals("Sum") || function.equals("Stdev") || function.equals("Stdevp")){
			// CountIf stays 'countif(...)'; e.g. Avg(p) with target q gives 'avg(p) as q'.
			return function.toLowerCase() + "(" + expression.trim() + ") as " + target;
		}
		throw new RuntimeException("Not a valid Expression: " + propertyValue);
	}
	

	/**
	 * A field whose text equals its ref is removed with its preceding whitespace and gets no
	 * projection; every other field is replaced by a marked projection. Stepping back after
	 * removals keeps the next field from being skipped.
	 */
	private void transformStaticExprPass(final Element fieldMap) throws Exception
	{
		DomTraverse(fieldMap, new Traverser() {
			public boolean callback(Node child, String xpath, File file) {
				if (child.getNodeName().equals("field"))
				{
					Element eChild = (Element)child;
					
					if (eChild.getAttribute("ref").equals(eChild.getTextContent()))
					{
						if (eChild.getPreviousSibling() != null && eChild.getPreviousSibling().getNodeType() == Node.TEXT_NODE)
							eChild.getParentNode().removeChild(eChild.getPreviousSibling());
						eChild.getParentNode().removeChild(eChild);
					}
					else
					{
						if (!eChild.getAttribute(ProcessedName).isEmpty()) 
							throw new RuntimeException("What now?! This might just be an invalid document...");
						// An xinclude XPath naming field elements or a name attribute may select
						// nothing once fields become projections.
						if (xpath != null && (xpath.contains("/field") || xpath.contains("@name="))) {
							System.out.println("WARNING! XPath might not select new transformed elements. You MUST manually edit the XPath: " + xpath);
						}
						Element proj = eChild.getOwnerDocument().createElement("projection");
						proj.setAttribute(ProcessedName, "replaced"); // ensure that the result list remains valid for the add to pass (done by DomTraverse's fixBackwardsPosition)
						proj.setTextContent(project(eChild.getAttribute("ref"), eChild.getTextContent()));
						
						eChild.getParentNode().replaceChild(proj, eChild);
					}
				} else if (!(child.getNodeName().equals("projection") && ((Element)child).hasAttribute(ProcessedName))) {
					throw new RuntimeException("Field not a field" + child);
				} 
				return true;
			}
		}, true);
	}
	/**
	 * Skips only text nodes, so a comment before the next element gives null.
	 */
	private Element nextElement(Node node) {
		Node next = node.getNextSibling();
		while (next != null && next.getNodeType() == Node.TEXT_NODE) {
			next = next.getNextSibling();
		}
		if (next != null && next.getNodeType() == Node.ELEMENT_NODE)
			return (Element)next;
		return null;
	}
	/**
	 * Joins each run of adjacent projections into the first with ', ', e.g. 'a as x' and 'sum(b)
	 * as y' become 'a as x, sum(b) as y', and drops the marker. A comment between projections ends
	 * a run, and the later one starts its own.
	 */
	private void mergeProjPass(final Element fieldMap)throws Exception
	{
		DomTraverse(fieldMap, new Traverser() {
			public boolean callback(Node child, String xpath, File file) {
				if (child.getNodeName().equals("projection"))
				{
					Element eChild = (Element)child;
					tryMergeNext(eChild);
					eChild.removeAttribute(ProcessedName);
				} else
					throw new RuntimeException("Field not a projection " + child);
				return true;
			}
			private void tryMergeNext(Element eChild) {
				Element next = nextElement(eChild);
				if (next == null) return;
				
				if (!next.getNodeName().equals("projection"))
					throw new RuntimeException("Field not a projection " + next);
					
				eChild.setTextContent(eChild.getTextContent() + ", " + next.getTextContent()); 
				
				// remove all of the elements between the eChild and 'next'
				for (Node sibling = eChild.getNextSibling(); sibling != next; sibling = eChild.getNextSibling())
					eChild.getParentNode().removeChild(sibling);
				eChild.getParentNode().removeChild(next);
	
				tryMergeNext(eChild); // recurse
			}
		}, false);
	}
	
	/**
	 * CDATA lets characters such as < and & in expressions appear literally. Only the first child
	 * is swapped, which after setTextContent is the projection's text node.
	 */
	private void cdataPass(final Element fieldMap)throws Exception
	{
		DomTraverse(fieldMap, new Traverser() {
			public boolean callback(Node child, String xpath, File file) {
				if (child.getNodeName().equals("projection"))
				{
					Element eChild = (Element)child;
					eChild.replaceChild(eChild.getOwnerDocument().createCDATASection(eChild.getTextContent()), eChild.getFirstChild());
				} else {
					throw new RuntimeException("Field not a projection " + child);
				}
				return true;
			}
		}, false);
	}

	/**
	 * Skips null keys; no table with that id stops the upgrade.
	 */
	private Element findParentTable(Collection<Element> values, String attribute) {
		for (Element table : values) {
			if (table != null && table.getAttribute("id").equals(attribute))
				return table;
		}
		throw new RuntimeException("Missing table map!");
	}

	private Element findBaseTable(Map<Element, ArrayList<Element>> tables, Element root) {
		for (Map.Entry<Element, ArrayList<Element>> elts : tables.entrySet())
		{
			if (elts.getValue().contains(root))
				return elts.getKey();
		}
		throw new RuntimeException("Missing table map!");
	}

	/**
	 * Records each primary-key ref as false, overwrites it with the base table's ignore-case, then
	 * compares with the parent table's same-named field. Example: key sym with ignore-case true in
	 * the base and none in the parent differs, so it warns and sets badCase.
	 */
	private void validateSemantics(Map<Element, ArrayList<Element>> tables, Element root, Element agg)
			throws Exception {
		final Element base = findBaseTable(tables, root);
		final Element parent = findParentTable(tables.keySet(), agg.getAttribute("table-ref"));
		Element pkey = (Element)manualXpath(base, 0, new String[]{"primary-key"});
		Element basefields = (Element)manualXpath(base, 0, new String[]{"fields"});
		Element parfields = (Element)manualXpath(parent, 0, new String[]{"fields"});
		
		final Map<String, Boolean> dumbIdeaState = new HashMap<String, Boolean>();
		
		DomTraverse(pkey, new Traverser() {
			public boolean callback(Node child, String xpath, File file) {
				if (!child.getNodeName().equals("field")) {
					throw new RuntimeException("Gah! Found a non-Field in a field-only area");
				}
				Element eChild = (Element)child;
				dumbIdeaState.put(eChild.getAttribute("ref"), false);
				return true;
			}
		}, false);		
		DomTraverse(basefields, new Traverser() {
			public boolean callback(Node child, String xpath, File file) {
				if (!child.getNodeName().equals("field")) {
					return true;
				}
				Element eChild = (Element)child;
				if (dumbIdeaState.containsKey(eChild.getAttribute("name"))) {
					dumbIdeaState.put(eChild.getAttribute("name"), eChild.getAttribute("ignore-case").equals("true"));
				}
				return true;
			}
		}, false);
		DomTraverse(parfields, new Traverser() {
			public boolean callback(Node child, String xpath, File file) {
				if (!child.getNodeName().equals("field")) {
					return true;
				}
				Element eChild = (Element)child;
				if (dumbIdeaState.containsKey(eChild.getAttribute("name"))) {
					// The stored Boolean is unboxed, so values are compared, not references.
					if (dumbIdeaState.get(eChild.getAttribute("name")) != eChild.getAttribute("ignore-case").equals("true")) {
						badCase = true;
						System.out.println(Msg.format("WARNING: {0}, derived from {1}, contains different values of ignore-case for primary key {2}. You *MUST* fix the resulting file to have the same case-sensitivity after evaluating your needs. Project will not build until this is fixed.", new Object[] {base.getAttribute("id"), parent.getAttribute("id"), eChild.getAttribute("name")}));
					}
				}
				return true;
			}
		}, false);
	}
	
	/**
	 * Moves the field-map's children into a new query element that takes its place, and drops
	 * conflate-data from the aggregation.
	 */
	private void finalQueryPass(Element agg, Element fieldMap) throws Exception {
		agg.removeAttribute("conflate-data");
		Element query = agg.getOwnerDocument().createElement("query");
		while (fieldMap.hasChildNodes()) {
			query.appendChild(fieldMap.getFirstChild());
		}
		agg.replaceChild(query, fieldMap);
	}
}
