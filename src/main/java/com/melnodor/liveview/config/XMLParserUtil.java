package com.melnodor.liveview.config;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.text.MessageFormat;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Expands processing instructions of the form <?xinclude uri.ext?> in XML content.
 */
public final class XMLParserUtil {
    private static final String XINCLUDE_TAG_START = "<?xinclude";
    private static final String XINCLUDE_PROCESSING_INSTRUCTION = "xinclude";
    private final static Logger LOG = LoggerFactory.getLogger(XMLParserUtil.class);
    private static final SAXParserFactory saxFactory = SAXParserFactory.newInstance();
    private static final XPathFactory xpathFactory = XPathFactory.newInstance();
    private static final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    private static final TransformerFactory transFactory = TransformerFactory.newInstance();

    // keep the parsers from resolving external entities
    static {
        // Failure is only logged: the class still loads and the factories keep their default
        // entity handling.
        try {
            saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            LOG.warn("Unable to disable external entities: {}", e);
        } catch (SAXException e) {
            LOG.warn("Unable to disable external entities: {}", e);
        }
    }

    /**
     * Main entry point - called by handlers that have the main document.
     * @param uri the uri of the content to lookup relative references of. Must be parsable by {@link java.net.URI}
     * @param content the content read from the uri
     * @return the content with its xinclude instructions expanded, or the unchanged content if it has none
     * @throws SAXException if the original document had a malformed reference encountered during xinclude processing.
     */
    public static String xinclude(String uri,
            Reader content) throws SAXException {
        try {
            XMLFilterImplExtension filter = new XMLFilterImplExtension(saxFactory.newSAXParser().getXMLReader(), uri);
            // The whole Reader is read into memory; it is not closed here.
            String origStreamContents = IOUtils.toString(content);
            // A plain text search skips parsing and re-serializing when no xinclude instruction is
            // present, so such content comes back unchanged. A match anywhere, even inside a
            // comment, sends the content through the transform, which re-indents the output.
            if (origStreamContents.indexOf(XINCLUDE_TAG_START) != -1) {
                InputSource input = new InputSource(new StringReader(origStreamContents));
                input.setSystemId(uri);
                SAXSource source = new SAXSource(filter, input);
                StringWriter sw = new StringWriter();
                StreamResult strResult = new StreamResult(sw);

                // Parsing happens inside the transform. The filter sits between the parser and the
                // identity transformer, so each xinclude instruction is replaced by the included
                // nodes in the output.
                getTransformer().transform(source, strResult);
                if (LOG.isDebugEnabled())
                    LOG.debug("Xincluded xml is: {}", sw);
                return sw.toString();
            } else {
                return origStreamContents;
            }
        } catch (TransformerConfigurationException e) {
            // this legally should never happen
            throw new SAXException(e);
        } catch (TransformerException e) {
            // Every failure reaches the caller as a SAXException wrapping the original.
            throw new SAXException(e);
        } catch (ParserConfigurationException e) {
            // this legally should never happen
            throw new SAXException(e);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Generic identity transformer for serializing, not the xslt transform for the content processing.
     */
    private static Transformer getTransformer() throws TransformerConfigurationException {
        return getTransformer(null);
    }

    /**
     * Transformer for the given xslt, or an identity transformer when it is null; output is indented xml.
     */
    private static Transformer getTransformer(InputStream xslt) throws TransformerConfigurationException {
        // A new Transformer is made per call, since JAXP Transformer instances are not safe for
        // concurrent use while the factory is shared.
        Transformer transformer = xslt == null ? transFactory.newTransformer()
                : transFactory.newTransformer(new StreamSource(xslt));
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        return transformer;
    }

    public static void setDetails( ConfigExceptionType.ConfigException warning, Reader xml, String xpath, String id ) {
        try {
            XPath xpathExpr;
            xpathExpr = xpathFactory.newXPath();

            //Build the dom...
            SAXParser sp = saxFactory.newSAXParser();
            Document d = docFactory.newDocumentBuilder().newDocument();
            // The DOM is built through LocationRecordingHandler rather than a DocumentBuilder, so
            // that nodes carry the line and column user data read below.
            LocationRecordingHandler l = new LocationRecordingHandler( d );
            sp.parse(new InputSource(xml), l);

            // Evaluate the expression
            Node n = (Node)xpathExpr.evaluate( xpath, d, XPathConstants.NODE );
            // No match, and any parse or XPath failure, is only logged; the warning is left
            // untouched in those cases.
            if (n == null) {
                LOG.warn("Error evaluating XPATH {}", xpath);
            } else {
                warning.setDetails(id, xpath,
                    (Integer)n.getUserData( "com.melnodor.LineNumber" ),
                    (Integer)n.getUserData( "com.melnodor.ColumnNumber" ));
            }
        } catch (ParserConfigurationException e) {
            LOG.warn("Error evaluating XPATH {}: {}", xpath, e);
        } catch (SAXException e) {
            LOG.warn("Error evaluating XPATH {}: {}", xpath, e);
        } catch (XPathExpressionException e) {
            LOG.warn("Error evaluating XPATH {}: {}", xpath, e);
        } catch (IOException e) {
            LOG.warn("Error evaluating XPATH {}: {}", xpath, e);
        }
    }

    private static final class XMLFilterImplExtension extends XMLFilterImpl {
        private final String uri;

        private XMLFilterImplExtension(XMLReader parent,
                String uri) {
            super(parent);
            this.uri = uri;
        }

        @Override
        public void processingInstruction(String target,
                String data) throws SAXException {
            // when we find an xinclude instruction tag <?xinclude "filename.xml"?>
            if (target.equals(XINCLUDE_PROCESSING_INSTRUCTION)) {
                try {
                    // the instruction data is the uri of the included document
                    URI includeUri = new URI(data == null ? "" : data.trim());
                    // Relative includes resolve against the uri given to this filter, which is the
                    // top-level document's uri, even for includes met inside included content.
                    // "parts/items.xml" against "file:/cfg/app.lvconf" gives
                    // "file:/cfg/parts/items.xml".
                    if (!includeUri.isAbsolute()) {
                        // resolve a relative include against the uri of the current document,
                        // then convert to URL to get error handling for
                        // opening streams
                        URI currentRoot = new URI(uri);
                        includeUri = currentRoot.resolve(includeUri);
                    }
                    // Xinclude instructions inside this document are not expanded here; they are
                    // handled once its nodes flow back through this filter.
                    Document doc = docFactory.newDocumentBuilder().parse(new InputSource(includeUri.toURL().openStream()));

                    // let the fragment part of the uri define the desired xpath or just return document root
                    String xpath = includeUri.getFragment() != null && !includeUri.getFragment().isEmpty() ? includeUri.getFragment()
                            : "/";
                    XPath xpathExpr = xpathFactory.newXPath();
                    NodeList nodeList = (NodeList)xpathExpr.evaluate(xpath, doc, XPathConstants.NODESET);
                    // unwrap
                    if (nodeList != null
                            && nodeList.getLength() == 1
                            && nodeList.item(0).getNodeType() == Node.DOCUMENT_NODE) {
                        nodeList = nodeList.item(0).getChildNodes();
                    }
                    // should either have a root or some xpath expression that selects something
                    // that differs from the file root
                    if (nodeList == null || nodeList.getLength() == 0) {
                        throw new XPathExpressionException("xpath expression returned nothing");
                    }

                    // wrap the nodes in a doc root
                    Element e = doc.createElement("root");
                    // add comments around the included doc for debugging and error handling purposes
                    e.appendChild(doc.createComment(" START <?xinclude " + data + "?> "));
                    Node[] nodes = new Node[nodeList.getLength()];
                    for (int i = 0; i < nodes.length; i++) {
                        nodes[i] = nodeList.item(i);
                    }
                    for (Node node : nodes) {
                        e.appendChild(node);
                    }
                    e.appendChild(doc.createComment(" END <?xinclude " + data + "?> "));

                    // put all child nodes through an xslt transform to get them
                    // inserted into the document in the most recognizable fashion.
                    InputStream xslStream = getClass().getResourceAsStream("GetAllChildNodes.xsl");
                    if( xslStream == null )
                        throw new SAXException( MessageFormat.format("Internal error processing xinclude \"{0}\": internal transform resource \"{1}/GetAllChildNodes.xsl\" not found",
                                data, getClass().getPackage().getName().replace( '.', '/') ));
                    Transformer transformer = getTransformer(xslStream);
                    // Results go to this filter itself, so included content travels down the same
                    // pipeline and any xinclude instruction in it is expanded in turn.
                    SAXResult result = new SAXResult(this);
                    // The START and END comments are lexical events and would be dropped without
                    // the lexical handler. A content handler that is not a LexicalHandler fails
                    // with ClassCastException, reported as a SAXException below.
                    result.setLexicalHandler((LexicalHandler)getContentHandler());
                    transformer.transform(new DOMSource(e), result);

                    // from this point the resulting nodes as saxevents
                    // were passed down the pipeline on the xslt transform as children of the current node in the
                    // containing document
                    // they cannot be manipulated further.
                } catch (SAXException e) {
                    // This is rethrown as is, so messages from nested includes and the
                    // missing-stylesheet error are not wrapped again.
                    throw e;
                } catch (Exception e) {
                    // Only the message is kept; the original exception is not attached as the
                    // cause.
                    if (e.getCause() != null) {
                        throw new SAXException("Error processing xinclude: " + data + " with: " + e.getCause().getMessage());
                    } else {
                        throw new SAXException("Error processing xinclude: " + data + " with: " + e.getMessage());
                    }
                }
            } else {
                // Other processing instructions pass through unchanged.
                super.processingInstruction(target, data);
            }
        }
    }
}
