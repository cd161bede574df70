/*
 * Parses a service definition XML into an Application while checking it against the mapper and
 * application schemas together. It then applies two further checks: each object whose offline
 * parameter is "true" must declare key fields, and maps in service input and output mappings must
 * refer to known objects and functions. The parsed application, the name lookups and the error set
 * are instance fields shared by the steps, so one instance can serve only one validation at a
 * time. The offline check runs first, and when it fails the mapper check and its messages are
 * skipped.
 */
package com.solvavo.middleware.servicemodel.validation;

import com.wellato.mapper.registry.vo.ExecFunction;
import com.wellato.mapper.registry.vo.Function;
import com.wellato.mapper.registry.vo.Functions;
import com.wellato.mapper.registry.vo.MapBlock;
import com.wellato.mapper.registry.vo.MapBlockElement;
import com.wellato.mapper.registry.vo.MapElement;
import com.wellato.mapper.util.XMLUtility;
import com.wellato.mapper.validation.SchemaValidationEventHandler;
import com.wellato.mapper.validation.ValidationError;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Objectgroup;
import com.solvavo.middleware.registry.vo.Objectparam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.ServiceMappings;
import com.solvavo.middleware.registry.vo.ServiceMappingsInput;
import com.solvavo.middleware.registry.vo.ServiceMappingsOutput;
import com.solvavo.middleware.registry.vo.Services;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Validates a service definition against the application and mapper schemas, then checks offline
 * keys and mapper references. The maps and error set are fields and are cleared before each
 * mapper check.
 */
public class ServiceDefinitionValidator {

   /** Classpath location of the application schema. */
      private static String APPLICATION_XSD = "com/solvavo/middleware/resources/Application.xsd";
   
   /** Classpath location of the mapper schema. */
      private static String MAPPER_XSD = "com/solvavo/middleware/resources/Mapper.xsd";
      
      /**
       * Function name to definition, filled per mapper pass; with duplicate names the later put
       * wins.
       */
      private final Map<String, Function> functionsMap = new HashMap<String, Function>();
      private final Map<String, com.solvavo.middleware.registry.vo.Object> appModelsMap = new HashMap<String, com.solvavo.middleware.registry.vo.Object>();
      /**
       * A set, so identical error text from repeated visits is reported once, for example a
       * function body reached from several exec-functions; HashSet iteration gives no fixed
       * message order.
       */
      private final Set<String> mapperValidationErrors = new HashSet<String>();
      
      /**
       * Assigned by either public isValid overload and read by both later checks.
       */
      private Application application;
    private static final String IN_MAPPER = "service-mappings-input";
      
      

   /**
    * Unmarshals from a string through a stream reader with schema validation attached, then runs
    * the offline and mapper checks.
    */
   public boolean isValid(String servicedefinition, StringBuffer messages) throws SAXException, JAXBException, IOException, XMLStreamException {
      SchemaValidationEventHandler serValHandler = new SchemaValidationEventHandler();
      try {
         Unmarshaller unmarshaller = getUnmarshaller(serValHandler);
         StringReader reader = new StringReader(servicedefinition);
         XMLStreamReader xsr = XMLUtility.getXMLStreamReader(reader);
         this.application = (Application) unmarshaller.unmarshal(xsr);
      } finally {
              // Sits in finally so schema errors collected before an exception are still appended
              // to messages before the exception propagates.
              List<ValidationError> errors = serValHandler.getValidationResult();
              for (ValidationError error : errors) {
                 messages.append(error.toString());
              }
      }
      // Short-circuit AND: if an offline object lacks a key, the mapper check is skipped and its
      // messages are not appended.
      return validateServiceDefForOfflineApplication(messages) && isValid(serValHandler.getValidationResult(), messages);
   }
   /**
    * Same flow as the string overload, reading directly from the caller's stream.
    */
   public boolean isValid(InputStream servicedefinitionStream, StringBuffer messages) throws SAXException, JAXBException, IOException, XMLStreamException {
      SchemaValidationEventHandler serValHandler = new SchemaValidationEventHandler();
      try {
         Unmarshaller unmarshaller = getUnmarshaller(serValHandler);
         XMLStreamReader xsr = XMLUtility.getXMLStreamReader(servicedefinitionStream);
         this.application = (Application) unmarshaller.unmarshal(xsr);
      } finally {
         List<ValidationError> errors = serValHandler.getValidationResult();
              for (ValidationError error : errors) {
                 messages.append(error.toString());
              }
      }
      return validateServiceDefForOfflineApplication(messages) && isValid(serValHandler.getValidationResult(), messages);
   }
   /**
    * Appends one combined message naming every offending object and returns true only when none
    * were found.
    */
   private boolean validateServiceDefForOfflineApplication(StringBuffer messages)
      {
      	//Every object marked as offline in the service definition
      	//must have a primary key
      	List<String> offlineObjListWithoutPk = getOfflineObjectListWithoutPrimarykey(application);
      	if(offlineObjListWithoutPk.size() > 0){
      		messages.append("\n Error : Primary Key is mandatory for offline objects in data model. Please specify at least one field as primary key for the given objects '" + offlineObjListWithoutPk.toString() + "'. ");
      	}
      	return offlineObjListWithoutPk.size() == 0;
      }
      
      	/**
      	 * Static, so callers can run the offline key check on any parsed Application. Only the
      	 * first parameter named "offline" (any letter case) is considered. Its value must equal
      	 * "true" exactly: a value of "TRUE" counts as not offline. Objects with no object params
      	 * are skipped.
      	 */
      	public static List<String> getOfflineObjectListWithoutPrimarykey(Application application) {
		List<String> offlineObjListWithoutPk = new ArrayList<String>();

		for (Objectgroup objectGroup : application.getObjectGroups().getObjectGroup()) {

			for (com.solvavo.middleware.registry.vo.Object object : objectGroup.getObject()) {
				if (object.getObjectParams() != null) {
					List<Objectparam> objectParamsList = object
							.getObjectParams().getObjectParam();

					for (Objectparam objectParam : objectParamsList) {
						if ("offline".equalsIgnoreCase(objectParam.getName())) {
							if ("true".equals(objectParam.getValue())) {
								if (object.getKey().getKeyField().size() == 0) {
									offlineObjListWithoutPk.add(object.getName());
								}
							}
							// Stops at the first offline parameter whatever its value, so a later
							// duplicate offline parameter is ignored.
							break;
						}

					}
				}

			}
		}
       return offlineObjListWithoutPk;
        }
      
  /**
   * Clearing first removes lookups and errors left over from an earlier call on the same instance.
   * Returns true only when both the schema error list and the mapper error set are empty.
   */
  private boolean isValid(List<ValidationError> schemaValidationErrors, StringBuffer messages) {
    functionsMap.clear();
    appModelsMap.clear();
    mapperValidationErrors.clear();
    validateMapper(application);
    if (mapperValidationErrors.size() > 0) {
      for (String error : mapperValidationErrors) {
        messages.append(error);
      }
    }
    return schemaValidationErrors.size() == 0 && mapperValidationErrors.size() == 0;
  }

 
  /*
    * Validate method validates the mappers used in service mappings and records
    * an error if a service mapper refers to a non existing function/Object. 
    * It is checking service mappings only
    * Steps:
    * 1.Gather all functions and application objects from application
    * 2.Iterate through each service
    * 3.validate service mappings and construct error list
     */
private void validateMapper(Application application){
    
    //Get all functions
    Functions functions = application.getFunctions();
    // Builds the name lookup used when an exec-function is resolved.
    for(Function function : functions.getFunction())
      functionsMap.put(function.getName(), function);
      
    //Get all objects
    // Every object group feeds the object lookup.
    for (Objectgroup objectGroup : application.getObjectGroups().getObjectGroup())
    {
      List<com.solvavo.middleware.registry.vo.Object> objects = objectGroup.getObject();
      for(com.solvavo.middleware.registry.vo.Object object : objects)
      {
        // Objects from all groups share one name space; a name repeated in another group
        // overwrites the earlier entry.
        appModelsMap.put(object.getName(), object);
      }
    }
      
    //Loop through all services 
    Services services = application.getServices();
    ArrayList<Service> servicesList = services.getService();
    for(Service service : servicesList)
    {
       //Validate Input Mappings 
       ServiceMappings serviceMappings = service.getServiceMappings();
       ServiceMappingsInput inMapper = serviceMappings.getServiceMappingsInput();
       if(inMapper != null && inMapper.getMapper() != null){
         // Wraps the mapper's elements in a fresh Map so the MapBlockElement overload can walk
         // them; true marks an input mapping.
         com.wellato.mapper.registry.vo.Map inmap = new com.wellato.mapper.registry.vo.Map();
         inmap.getElements().addAll(inMapper.getMapper().getElements());
         validateMap(inmap,true,service.getId());
       }
  		
       //Validate Output Mappings
       ServiceMappingsOutput outMapper = serviceMappings.getServiceMappingsOutput();
       if(outMapper != null && outMapper.getMapper() != null){
         // Output mappings are walked with false, so their output paths are checked instead of
         // input paths.
         com.wellato.mapper.registry.vo.Map outmap = new com.wellato.mapper.registry.vo.Map();
         outmap.getElements().addAll(outMapper.getMapper().getElements());
         validateMap(outmap,false,service.getId());
       }
       
    }
}
      
/**
 * Walks the children of a map or wrapper; the MapBlock overload below does the same for function
 * bodies.
 */
private void validateMap(MapBlockElement mapBlockElement,boolean isRequestMapper,String service){
	 for(MapElement mapElement : mapBlockElement.getElements())
	 {
		validateMapElement(mapElement,isRequestMapper,service); 
	 }
}
/**
 * Used for a function's body, so maps inside a called function are checked under the caller's
 * mapping direction and service id.
 */
private void validateMap(MapBlock mapBlock,boolean isRequestMapper,String service){
	 for(MapElement mapElement : mapBlock.getElements())
	 {
		validateMapElement(mapElement,isRequestMapper,service); 
	 }
}

/**
 * Returns true only for a bare object name, and only those are checked against the object map.
 * Example: "customer" gives true and must be a known object. "customer/name", "$var", "../x",
 * "request_in" and "response_out" give false and are not checked.
 */
private boolean isValidPath(String path) {
	if (path == null || path.isEmpty() ||path.startsWith("$") || path.startsWith("..") ||  path.equals("request_in") ||path.equals("response_out") ||path.indexOf("/") >=0)
		return false;
		else return true;
}

private void validateMapElement(MapElement mapElement,boolean isRequestMapper,String service){
	if(mapElement instanceof com.wellato.mapper.registry.vo.Map){
		com.wellato.mapper.registry.vo.Map map = (com.wellato.mapper.registry.vo.Map)mapElement;
		String inputPath = map.getInputpath();
		String outputPath = map.getOutputpath();
		// Input mappings check only inputPath and output mappings only outputPath; the other path
		// of a map is never looked up.
		if(isRequestMapper && isValidPath(inputPath) && !appModelsMap.containsKey(inputPath)) 
		{
			mapperValidationErrors.add("\n Error : Given inputPath '"+inputPath+"' in map of service-mappings-input for service '" + service + "' is not a valid object. ");
		}
		else if(!isRequestMapper && isValidPath(outputPath) && !appModelsMap.containsKey(outputPath) ) {
		    mapperValidationErrors.add("\n Error : Given outputPath '"+ outputPath+"' in map of service-mappings-output for service '" + service + "' is not a valid object. ");
		}
		// Descends into nested elements even after an error, so every nested map is also checked.
		validateMap((MapBlockElement)mapElement, isRequestMapper, service);
	}
	else if(mapElement instanceof ExecFunction)
	{
		ExecFunction function = (ExecFunction)mapElement;
		//only names without a colon refer to application-level functions and are validated
		if(function.getName().indexOf(":") < 0)
		{
			if(!functionsMap.containsKey(function.getName()))
			{
				mapperValidationErrors.add("\n Error : Given function name '" + function.getName() + "' in exec-function of " + (isRequestMapper ? 
				            IN_MAPPER : "service-mappings-output") + " for service '" + service + "'  is not a valid function. ");
			}
			else{
				Function functionBlock = functionsMap.get(function.getName());
				// A known function's body is walked with the same direction flag, so object
				// references inside it are checked.
				validateMap(functionBlock, isRequestMapper, service);
			}
		}
	}
	
}
   /**
    * Builds a new JAXB context and schema on each call, and attaches the handler so validation
    * events are collected in its list.
    */
   private Unmarshaller getUnmarshaller(SchemaValidationEventHandler serValHandler) throws JAXBException, IOException, SAXException {
      JAXBContext jc = JAXBContext.newInstance(Application.class);
      Unmarshaller unmarshaller = jc.createUnmarshaller();
      unmarshaller.setSchema(getApplicationSchema());
      unmarshaller.setEventHandler(serValHandler);
      return unmarshaller;
   }

   private Schema getApplicationSchema() throws IOException, SAXException {
      SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      // Both schema files are compiled into a single Schema, with the mapper schema listed first.
      Source sourceSchemas[] = { new StreamSource(ServiceDefinitionValidator.class.getClassLoader().getResourceAsStream(MAPPER_XSD)),
              new StreamSource(ServiceDefinitionValidator.class.getClassLoader().getResourceAsStream(APPLICATION_XSD)) };
      return sf.newSchema(sourceSchemas);
   }
}
