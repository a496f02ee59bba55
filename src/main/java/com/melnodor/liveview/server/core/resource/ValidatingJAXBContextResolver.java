/*
 * Supplies a JAXB context for Request bodies whose unmarshallers validate input against
 * protocol.xsd. The constructor loads the XSD from the class path beside
 * AbstractLiveViewWebServiceConnection, installs a resolver so referenced documents whose systemId
 * points into a source resources folder are read from the class path, compiles the schema and
 * wraps a Request context so each new unmarshaller carries it. getContext hands out that wrapper
 * only for Request, and returns null for every other type or when setup failed. The nested input
 * type passes a loaded resource to the parser as string data.
 */
package com.melnodor.liveview.server.core.resource;

import com.melnodor.liveview.client.internal.ws.AbstractLiveViewWebServiceConnection;
import com.melnodor.liveview.internal.protocol.jaxb.Request;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.Validator;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

@Provider
public final class ValidatingJAXBContextResolver implements ContextResolver<JAXBContext> {

	private static final Logger LOG = LoggerFactory.getLogger(ValidatingJAXBContextResolver.class);

	private static final String PROTOCOL_XSD = "protocol.xsd";
	private static final String RESOURCES_PATH_FRAGMENT = "src/main/resources/";

	private JAXBContext context;

	/**
	 * Any Throwable during setup is logged and leaves context null rather than failing
	 * construction of the provider.
	 */
	public ValidatingJAXBContextResolver() {
		try {
			final URL url = AbstractLiveViewWebServiceConnection.class.getResource(PROTOCOL_XSD);
			assert url != null : "Could not resolve " + PROTOCOL_XSD;
			final SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// Wrapping the factory's existing resolver keeps its resolution for references that
			// don't contain the resources path fragment.
			factory.setResourceResolver(new LDMResourceResolver(factory.getResourceResolver(),
					AbstractLiveViewWebServiceConnection.class.getClassLoader()));
			final Schema schema = factory.newSchema(url);
			final JAXBContext innerContext = JAXBContext.newInstance(Request.class);
			// Only createUnmarshaller adds behaviour; marshalling and the Validator are delegated
			// unchanged, so validation applies to incoming documents only.
			context = new JAXBContext() {
				@Override
				public Marshaller createMarshaller() throws JAXBException {
					return innerContext.createMarshaller();
				}

				@Override
				public Unmarshaller createUnmarshaller() throws JAXBException {
					final Unmarshaller unmarshaller = innerContext.createUnmarshaller();
					// With the schema set, unmarshalling fails on documents that don't conform to
					// protocol.xsd.
					unmarshaller.setSchema(schema);
					return unmarshaller;
				}

				@Override
				public Validator createValidator() throws JAXBException {
					return innerContext.createValidator();
				}

			};
		} catch (final Throwable t) {
			LOG.error("Could not obtain schema for " + PROTOCOL_XSD, t);
			context = null;
		}
	}

	@Override
	public JAXBContext getContext(final Class<?> type) {
		// An identity check on the class, so subclasses of Request also get null, which tells
		// JAX-RS this resolver offers no context for them.
		if (type == Request.class) {
			return context;
		}
		return null;
	}

	private static class LDMResourceResolver implements LSResourceResolver {

		private final ClassLoader classLoader;
		private final LSResourceResolver parentResolver;

		private LDMResourceResolver(final LSResourceResolver parentResolver, final ClassLoader classLoader) {
			this.parentResolver = parentResolver;
			this.classLoader = classLoader;
		}

		@Override
		public LSInput resolveResource(final String type, final String namespaceURI, final String publicId, final String systemId,
				final String baseURI) {
			if (systemId != null) {
				// For example, systemId "file:/p/src/main/resources/x/common.xsd" gives
				// resourceName "x/common.xsd", which is then looked up through the class loader.
				final int idx = systemId.indexOf(RESOURCES_PATH_FRAGMENT);
				if (idx != -1) {
					// load the resource from the class path
					final String resourceName = systemId.substring(idx + RESOURCES_PATH_FRAGMENT.length());
					final InputStream resourceAsStream = classLoader.getResourceAsStream(resourceName);
					// If the class path lacks the resource, this falls through to null, so the
					// factory resolves the systemId itself; the parent resolver is not consulted.
					if (resourceAsStream != null) {
						return new LDMInput(publicId, systemId, baseURI, resourceAsStream);
					}

				} else if (parentResolver != null) {
					return parentResolver.resolveResource(type, namespaceURI, publicId, systemId, baseURI);
				}
			}

			// fall back to the default resolution
			return null;
		}
	}

	/**
	 * Exposes content only through getStringData; the byte and character stream getters return
	 * null and their setters ignore input, so the parser must read the resource as a string.
	 */
	private static class LDMInput implements LSInput {

		private String publicId;
		private String systemId;
		private String baseURI;
		private final BufferedInputStream inputStream;

		public LDMInput(final String publicId, final String systemId, final String baseURI, final InputStream input) {
			this.publicId = publicId;
			this.systemId = systemId;
			this.baseURI = baseURI;
			this.inputStream = new BufferedInputStream(input);
		}

		@Override
		public String getBaseURI() {
			return baseURI;
		}

		@Override
		public InputStream getByteStream() {
			return null;
		}

		@Override
		public boolean getCertifiedText() {
			return false;
		}

		@Override
		public Reader getCharacterStream() {
			return null;
		}

		@Override
		public String getEncoding() {
			return null;
		}

		@Override
		public String getPublicId() {
			return publicId;

		}

		@Override
		public String getSystemId() {
			return systemId;
		}

		@Override
		public String getStringData() {
			// The try-with-resources closes the stream once it has been read to the end.
			synchronized (inputStream) {
				try {
					try (final InputStream in = inputStream; final ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
						final byte[] buf = new byte[8192];
						int n;
						// Reads 8 KB chunks until read returns -1, collecting every byte in
						// memory.
						while ((n = inputStream.read(buf, 0, buf.length)) > 0) {
							bos.write(buf, 0, n);
						}

						// The bytes are decoded with the platform default charset.
						return new String(bos.toByteArray());
					}
				} catch (final IOException e) {
					// An I/O error is logged and the resource then has no string data.
					LOG.error("Problem in XSD Resolver", e);
				}
				return null;
			}
		}

		@Override
		public void setPublicId(final String publicId) {
			this.publicId = publicId;

		}

		@Override
		public void setBaseURI(final String baseURI) {
			this.baseURI = baseURI;
		}

		@Override
		public void setSystemId(final String systemId) {
			this.systemId = systemId;
		}

		/**
		 * Content always comes from the stream given to the constructor; these setters discard
		 * their argument.
		 */
		@Override
		public void setByteStream(final InputStream stream) {
		}

		@Override
		public void setCertifiedText(final boolean isCert) {
		}

		@Override
		public void setCharacterStream(final Reader reader) {
		}

		@Override
		public void setEncoding(final String encoding) {
		}

		@Override
		public void setStringData(final String stringData) {
		}
	}
}
