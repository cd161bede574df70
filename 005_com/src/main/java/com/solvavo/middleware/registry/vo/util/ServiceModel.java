/*
 * Converts Application objects to and from XML text with JAXB, and checks service definitions
 * against an XML Schema loaded from the classpath. All three validate overloads follow one path:
 * getUnmarshaller binds an unmarshaller to the schema from getApplicationSchema and to a new event
 * handler, the input is unmarshalled, and the handler's collected errors are returned. Every
 * method creates its own JAXBContext, so no state is kept between calls.
 */
package com.solvavo.middleware.registry.vo.util;

import com.solvavo.middleware.registry.vo.Application;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public class ServiceModel {

	/**
	 * Classpath-relative path to the schema, resolved through the class loader rather than the
	 * file system.
	 */
	private static String APPLICATION_XSD = "com/solvavo/middleware/resources/Application.xsd";

	public static Application getApplicationObject(String servicedefinition)
			throws JAXBException {

		// No schema is set here, so the input is parsed without validation, and malformed XML
		// surfaces as a JAXBException rather than as a list of errors.
		JAXBContext context = JAXBContext.newInstance(Application.class);
		Unmarshaller unmarshaller = context.createUnmarshaller();

		StringReader reader = new StringReader(servicedefinition);
		return (Application) unmarshaller.unmarshal(reader);
	}

	public static String getApplicationString(Application application)
			throws JAXBException {

		JAXBContext context = JAXBContext.newInstance(Application.class);
		Marshaller m = context.createMarshaller();
		// Indents the output so the returned string is readable.
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		StringWriter writer = new StringWriter();
		m.marshal(application, writer);
		return writer.toString();
	}

	public static List<ValidationError> validate(String servicedefinition)
			throws SAXException, JAXBException, IOException {

		// A new handler for each call keeps errors from earlier validations out of the result, and
		// an empty list means the input matched the schema.
		ServiceModelValidationEventHandler serValHandler = new ServiceModelValidationEventHandler();
		Unmarshaller unmarshaller = getUnmarshaller(serValHandler);

		StringReader reader = new StringReader(servicedefinition);
		// The parsed object is discarded, because only the errors fed to the handler matter.
		unmarshaller.unmarshal(reader);

		return serValHandler.getValidationResult();
	}

	public static List<ValidationError> validate(InputStream servicedefinition)
			throws SAXException, JAXBException, IOException {
		ServiceModelValidationEventHandler serValHandler = new ServiceModelValidationEventHandler();
		Unmarshaller unmarshaller = getUnmarshaller(serValHandler);

		unmarshaller.unmarshal(servicedefinition);

		return serValHandler.getValidationResult();
	}

	public static List<ValidationError> validate(File servicedefinition)
			throws SAXException, JAXBException, IOException {
		ServiceModelValidationEventHandler serValHandler = new ServiceModelValidationEventHandler();
		Unmarshaller unmarshaller = getUnmarshaller(serValHandler);

		unmarshaller.unmarshal(servicedefinition);

		return serValHandler.getValidationResult();
	}

	private static Unmarshaller getUnmarshaller(
			ServiceModelValidationEventHandler serValHandler)
			throws JAXBException, IOException, SAXException {

		JAXBContext context = JAXBContext.newInstance(Application.class);
		Unmarshaller unmarshaller = context.createUnmarshaller();
		// With a schema set, each violation is reported to the handler, and because the handler
		// returns true, parsing continues so that all violations are collected, not only the
		// first.
		unmarshaller.setSchema(getApplicationSchema());

		unmarshaller.setEventHandler(serValHandler);
		return unmarshaller;
	}

	private static Schema getApplicationSchema() throws IOException,
			SAXException {

		Source source = null;
		InputStream in = ServiceModel.class.getClassLoader()
				.getResourceAsStream(APPLICATION_XSD);
		source = new StreamSource(in);

		SchemaFactory schemaFactory = SchemaFactory
				.newInstance("http://www.w3.org/2001/XMLSchema");
		return schemaFactory.newSchema(source);
	}

	public static void main(String[] args) throws SAXException, JAXBException,
			IOException {
	}

}
