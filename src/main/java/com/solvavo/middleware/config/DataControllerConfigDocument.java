package com.solvavo.middleware.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The data controller's configuration (ControllerDef.xml): its processors, the sequences that run
 * them, and which sequence serves an app or a channel. The schema is
 * com/solvavo/middleware/resources/ControllerDef.xsd (namespace {@value #NAMESPACE}); the types
 * follow the XMLBeans naming of that schema (one nested type per element, {@code getXArray()} for
 * repeated elements, {@code getClass1()} for the attribute "class"), written by hand over DOM.
 * <p>
 * {@link Factory#parse(InputStream, XmlOptions)} reads the document; the option
 * {@link XmlOptions#LOAD_SUBSTITUTE_NAMESPACES} maps the namespaces as written to the ones
 * the schema uses (so a file written without a namespace can be read). Attribute getters give
 * null for an attribute that is absent, except where the schema gives a default.
 */
public class DataControllerConfigDocument {

	/** The schema's target namespace. */
	public static final String NAMESPACE = "config.middleware.solvavo.com";

	private final DataControllerConfig dataControllerConfig;

	private DataControllerConfigDocument(DataControllerConfig dataControllerConfig) {
		this.dataControllerConfig = dataControllerConfig;
	}

	/** The document element. */
	public DataControllerConfig getDataControllerConfig() {
		return dataControllerConfig;
	}

	/** Reads configuration documents. */
	public static final class Factory {

		private Factory() {
		}

		/**
		 * Parses a configuration document.
		 *
		 * @throws XmlException when the stream is not well-formed XML or its document element is not
		 *             dataControllerConfig in the schema's namespace (after the substitutions)
		 */
		public static DataControllerConfigDocument parse(InputStream in, XmlOptions options)
				throws XmlException, IOException {
			Document doc;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setExpandEntityReferences(false);
				factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder builder = factory.newDocumentBuilder();
				builder.setErrorHandler(new DefaultHandler());
				doc = builder.parse(in);
			} catch (SAXException e) {
				throw new XmlException(e.getMessage(), e);
			} catch (ParserConfigurationException e) {
				throw new XmlException(e.getMessage(), e);
			}
			Map<?, ?> substitutes = null;
			if (options != null && options.hasOption(XmlOptions.LOAD_SUBSTITUTE_NAMESPACES)) {
				substitutes = (Map<?, ?>) options.get(XmlOptions.LOAD_SUBSTITUTE_NAMESPACES);
			}
			XmlElement root = new XmlElement(doc.getDocumentElement(), substitutes);
			if (!root.is("dataControllerConfig")) {
				throw new XmlException("The document element is not dataControllerConfig@" + NAMESPACE + ": "
						+ doc.getDocumentElement().getNodeName());
			}
			return new DataControllerConfigDocument(new DataControllerConfig(root));
		}
	}

	/** Reading of one element: its attributes and its child elements of the schema's namespace. */
	static class XmlElement {
		private final Element element;
		private final Map<?, ?> substitutes;

		XmlElement(Element element, Map<?, ?> substitutes) {
			this.element = element;
			this.substitutes = substitutes;
		}

		/** True when this is the schema's element of that name. */
		boolean is(String localName) {
			String ns = element.getNamespaceURI() == null ? "" : element.getNamespaceURI();
			if (substitutes != null && substitutes.containsKey(ns)) {
				ns = String.valueOf(substitutes.get(ns));
			}
			String name = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
			return NAMESPACE.equals(ns) && localName.equals(name);
		}

		/** The attribute's value, or null when it is absent. */
		String attr(String name) {
			return element.hasAttribute(name) ? element.getAttribute(name) : null;
		}

		/** The attribute's value, or the default when it is absent. */
		String attr(String name, String dflt) {
			return element.hasAttribute(name) ? element.getAttribute(name) : dflt;
		}

		List<XmlElement> children(String localName) {
			List<XmlElement> list = new ArrayList<XmlElement>();
			for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					XmlElement child = new XmlElement((Element) n, substitutes);
					if (child.is(localName)) {
						list.add(child);
					}
				}
			}
			return list;
		}

		/** The first child of that name, or null. */
		XmlElement child(String localName) {
			List<XmlElement> list = children(localName);
			return list.isEmpty() ? null : list.get(0);
		}
	}

	/** A "param" element of a metadata check: a name that must be present, and excluded values. */
	public abstract static class MetadataParam {
		private final String name;
		private final String excludedValues;

		MetadataParam(XmlElement e) {
			this.name = e.attr("name");
			this.excludedValues = e.attr("excludedValues", "");
		}

		public String getName() {
			return name;
		}

		/** The values (comma separated) the entry must not have; "null" forbids a missing value. */
		public String getExcludedValues() {
			return excludedValues;
		}
	}

	/** The document element dataControllerConfig. */
	public static class DataControllerConfig {
		private final ProcessorConfiguration[] processorConfigurations;
		private final SequenceConfiguration[] sequenceConfigurations;
		private final AppConfiguration appConfiguration;
		private final ChannelConfiguration channelConfiguration;

		DataControllerConfig(XmlElement e) {
			List<XmlElement> pcs = e.children("processorConfiguration");
			processorConfigurations = new ProcessorConfiguration[pcs.size()];
			for (int i = 0; i < pcs.size(); i++) {
				processorConfigurations[i] = new ProcessorConfiguration(pcs.get(i));
			}
			List<XmlElement> scs = e.children("sequenceConfiguration");
			sequenceConfigurations = new SequenceConfiguration[scs.size()];
			for (int i = 0; i < scs.size(); i++) {
				sequenceConfigurations[i] = new SequenceConfiguration(scs.get(i));
			}
			XmlElement ac = e.child("appConfiguration");
			appConfiguration = ac == null ? null : new AppConfiguration(ac);
			XmlElement cc = e.child("channelConfiguration");
			channelConfiguration = cc == null ? null : new ChannelConfiguration(cc);
		}

		public ProcessorConfiguration[] getProcessorConfigurationArray() {
			return processorConfigurations.clone();
		}

		public SequenceConfiguration[] getSequenceConfigurationArray() {
			return sequenceConfigurations.clone();
		}

		/** The sequences of apps per channel, or null when the element is absent. */
		public AppConfiguration getAppConfiguration() {
			return appConfiguration;
		}

		/** The sequences per channel, or null when the element is absent. */
		public ChannelConfiguration getChannelConfiguration() {
			return channelConfiguration;
		}

		/** A processor: its name, its class, its settings and the metadata it needs. */
		public static class ProcessorConfiguration {
			private final String name;
			private final String class1;
			private final Config config;
			private final RequestMetadata requestMetadata;
			private final SessionMetadata sessionMetadata;
			private final ContextMetadata contextMetadata;

			ProcessorConfiguration(XmlElement e) {
				name = e.attr("name");
				class1 = e.attr("class");
				XmlElement c = e.child("config");
				config = c == null ? null : new Config(c);
				XmlElement rm = e.child("requestMetadata");
				requestMetadata = rm == null ? null : new RequestMetadata(rm);
				XmlElement sm = e.child("sessionMetadata");
				sessionMetadata = sm == null ? null : new SessionMetadata(sm);
				XmlElement cm = e.child("contextMetadata");
				contextMetadata = cm == null ? null : new ContextMetadata(cm);
			}

			public String getName() {
				return name;
			}

			/** The processor's class name (the attribute "class"). */
			public String getClass1() {
				return class1;
			}

			public Config getConfig() {
				return config;
			}

			public RequestMetadata getRequestMetadata() {
				return requestMetadata;
			}

			public SessionMetadata getSessionMetadata() {
				return sessionMetadata;
			}

			public ContextMetadata getContextMetadata() {
				return contextMetadata;
			}

			/** The processor's settings, one attr element each. */
			public static class Config {
				private final Attr[] attrs;

				Config(XmlElement e) {
					List<XmlElement> list = e.children("attr");
					attrs = new Attr[list.size()];
					for (int i = 0; i < list.size(); i++) {
						attrs[i] = new Attr(list.get(i));
					}
				}

				public Attr[] getAttrArray() {
					return attrs.clone();
				}

				/** One setting: a name, a type and a value. */
				public static class Attr {
					private final String name;
					private final String type;
					private final String value;

					Attr(XmlElement e) {
						name = e.attr("name");
						type = e.attr("type");
						value = e.attr("value");
					}

					public String getName() {
						return name;
					}

					public String getType() {
						return type;
					}

					public String getValue() {
						return value;
					}
				}
			}

			/** The request parameters the processor needs. */
			public static class RequestMetadata {
				private final Param[] params;

				RequestMetadata(XmlElement e) {
					List<XmlElement> list = e.children("param");
					params = new Param[list.size()];
					for (int i = 0; i < list.size(); i++) {
						params[i] = new Param(list.get(i));
					}
				}

				public Param[] getParamArray() {
					return params.clone();
				}

				/** A request parameter that must be present. */
				public static class Param extends MetadataParam {
					Param(XmlElement e) {
						super(e);
					}
				}
			}

			/** The session attributes the processor needs. */
			public static class SessionMetadata {
				private final Param[] params;

				SessionMetadata(XmlElement e) {
					List<XmlElement> list = e.children("param");
					params = new Param[list.size()];
					for (int i = 0; i < list.size(); i++) {
						params[i] = new Param(list.get(i));
					}
				}

				public Param[] getParamArray() {
					return params.clone();
				}

				/** A session attribute that must be present. */
				public static class Param extends MetadataParam {
					Param(XmlElement e) {
						super(e);
					}
				}
			}

			/** The request context entries the processor needs. */
			public static class ContextMetadata {
				private final Param[] params;

				ContextMetadata(XmlElement e) {
					List<XmlElement> list = e.children("param");
					params = new Param[list.size()];
					for (int i = 0; i < list.size(); i++) {
						params[i] = new Param(list.get(i));
					}
				}

				public Param[] getParamArray() {
					return params.clone();
				}

				/** A request context entry that must be present. */
				public static class Param extends MetadataParam {
					Param(XmlElement e) {
						super(e);
					}
				}
			}
		}

		/** A sequence: its name, its class, and the processors it runs in order. */
		public static class SequenceConfiguration {
			private final String name;
			private final String class1;
			private final String checkMetadata;
			private final ProcessorRef[] processorRefs;

			SequenceConfiguration(XmlElement e) {
				name = e.attr("name");
				class1 = e.attr("class");
				checkMetadata = e.attr("checkMetadata", "false");
				List<XmlElement> list = e.children("processorRef");
				processorRefs = new ProcessorRef[list.size()];
				for (int i = 0; i < list.size(); i++) {
					processorRefs[i] = new ProcessorRef(list.get(i));
				}
			}

			public String getName() {
				return name;
			}

			/** The sequence's class name (the attribute "class"). */
			public String getClass1() {
				return class1;
			}

			/** "true" when each processor's metadata is checked before it runs. */
			public String getCheckMetadata() {
				return checkMetadata;
			}

			public ProcessorRef[] getProcessorRefArray() {
				return processorRefs.clone();
			}

			/** A processor run by the sequence, when its condition (if any) holds. */
			public static class ProcessorRef {
				private final String name;
				private final String condition;

				ProcessorRef(XmlElement e) {
					name = e.attr("name");
					condition = e.attr("condition");
				}

				public String getName() {
					return name;
				}

				/** A Velocity condition on the request; null or blank means always. */
				public String getCondition() {
					return condition;
				}
			}
		}

		/** The sequence that serves an app on a channel. */
		public static class AppConfiguration {
			private final Application[] applications;

			AppConfiguration(XmlElement e) {
				List<XmlElement> list = e.children("application");
				applications = new Application[list.size()];
				for (int i = 0; i < list.size(); i++) {
					applications[i] = new Application(list.get(i));
				}
			}

			public Application[] getApplicationArray() {
				return applications.clone();
			}

			/** An app id, a channel name and the sequence that serves them. */
			public static class Application {
				private final String appid;
				private final String channelName;
				private final String sequence;

				Application(XmlElement e) {
					appid = e.attr("appid");
					channelName = e.attr("channelName");
					sequence = e.attr("sequence");
				}

				public String getAppid() {
					return appid;
				}

				public String getChannelName() {
					return channelName;
				}

				public String getSequence() {
					return sequence;
				}
			}
		}

		/** The sequence that serves a channel. */
		public static class ChannelConfiguration {
			private final Channel[] channels;

			ChannelConfiguration(XmlElement e) {
				List<XmlElement> list = e.children("channel");
				channels = new Channel[list.size()];
				for (int i = 0; i < list.size(); i++) {
					channels[i] = new Channel(list.get(i));
				}
			}

			public Channel[] getChannelArray() {
				return channels.clone();
			}

			/** A channel name and the sequence that serves it. */
			public static class Channel {
				private final String name;
				private final String sequenceName;

				Channel(XmlElement e) {
					name = e.attr("name");
					sequenceName = e.attr("sequenceName");
				}

				public String getName() {
					return name;
				}

				public String getSequenceName() {
					return sequenceName;
				}
			}
		}
	}
}
