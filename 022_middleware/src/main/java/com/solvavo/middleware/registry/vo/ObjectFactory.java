package com.solvavo.middleware.registry.vo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.solvavo.middleware.registry.vo
 * package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups.
 * Factory methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName _Application_QNAME = new QName("", "application");
	private final static QName _Service_QNAME = new QName("", "service");
	private final static QName _ServiceConfig_QNAME = new QName("", "serviceConfig");
	private final static QName _ServiceInput_QNAME = new QName("", "serviceInput");
	private final static QName _ServiceType_QNAME = new QName("", "serviceType");
	private final static QName _TemplateParam_QNAME = new QName("", "templateParam");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package:
	 * com.solvavo.middleware.registry.vo
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link ServiceInput }
	 * 
	 */
	public ServiceInput createServiceInput() {
		return new ServiceInput();
	}

	/**
	 * Create an instance of {@link ConfigParam }
	 * 
	 */
	public ConfigParam createConfigParam() {
		return new ConfigParam();
	}

	/**
	 * Create an instance of {@link EndPoints }
	 * 
	 */
	public EndPoints createEndPoints() {
		return new EndPoints();
	}

	/**
	 * Create an instance of {@link Endpoint }
	 * 
	 */
	public Endpoint createEndpoint() {
		return new Endpoint();
	}

	/**
	 * Create an instance of {@link Config }
	 * 
	 */
	public Config createConfig() {
		return new Config();
	}

	/**
	 * Create an instance of {@link Entry }
	 * 
	 */
	public Entry createEntry() {
		return new Entry();
	}

	/**
	 * Create an instance of {@link Endpointobjects }
	 * 
	 */
	public Endpointobjects createEndpointobjects() {
		return new Endpointobjects();
	}

	/**
	 * Create an instance of {@link Endpointobject }
	 * 
	 */
	public Endpointobject createEndpointobject() {
		return new Endpointobject();
	}

	/**
	 * Create an instance of {@link ObjectGroups }
	 * 
	 */
	public ObjectGroups createObjectGroups() {
		return new ObjectGroups();
	}

	/**
	 * Create an instance of {@link Objectgroup }
	 * 
	 */
	public Objectgroup createObjectgroup() {
		return new Objectgroup();
	}

	/**
	 * Create an instance of {@link Objectgroupparams }
	 * 
	 */
	public Objectgroupparams createObjectgroupparams() {
		return new Objectgroupparams();
	}

	/**
	 * Create an instance of {@link Objectgroupparam }
	 * 
	 */
	public Objectgroupparam createObjectgroupparam() {
		return new Objectgroupparam();
	}

	/**
	 * Create an instance of {@link Object }
	 * 
	 */
	public Object createObject() {
		// Object here is the Object class in this package, which hides java.lang.Object in this
		// file; a change to the imports would change which class this creates.
		return new Object();
	}

	/**
	 * Create an instance of {@link Objectparams }
	 * 
	 */
	public Objectparams createObjectparams() {
		return new Objectparams();
	}

	/**
	 * Create an instance of {@link Objectparam }
	 * 
	 */
	public Objectparam createObjectparam() {
		return new Objectparam();
	}

	/**
	 * Create an instance of {@link Indexes }
	 * 
	 */
	public Indexes createIndexes() {
		return new Indexes();
	}

	/**
	 * Create an instance of {@link Index }
	 * 
	 */
	public Index createIndex() {
		return new Index();
	}

	/**
	 * Create an instance of {@link Indexfield }
	 * 
	 */
	public Indexfield createIndexfield() {
		return new Indexfield();
	}

	/**
	 * Create an instance of {@link Key }
	 * 
	 */
	public Key createKey() {
		return new Key();
	}

	/**
	 * Create an instance of {@link Keyfield }
	 * 
	 */
	public Keyfield createKeyfield() {
		return new Keyfield();
	}

	/**
	 * Create an instance of {@link Uniquekeys }
	 * 
	 */
	public Uniquekeys createUniquekeys() {
		return new Uniquekeys();
	}

	/**
	 * Create an instance of {@link Uniquekey }
	 * 
	 */
	public Uniquekey createUniquekey() {
		return new Uniquekey();
	}

	/**
	 * Create an instance of {@link Fields }
	 * 
	 */
	public Fields createFields() {
		return new Fields();
	}

	/**
	 * Create an instance of {@link Field }
	 * 
	 */
	public Field createField() {
		return new Field();
	}

	/**
	 * Create an instance of {@link Fieldparam }
	 * 
	 */
	public Fieldparam createFieldparam() {
		return new Fieldparam();
	}

	/**
	 * Create an instance of {@link Picklistvalues }
	 * 
	 */
	public Picklistvalues createPicklistvalues() {
		return new Picklistvalues();
	}

	/**
	 * Create an instance of {@link Picklistvalue }
	 * 
	 */
	public Picklistvalue createPicklistvalue() {
		return new Picklistvalue();
	}

	/**
	 * Create an instance of {@link Relations }
	 * 
	 */
	public Relations createRelations() {
		return new Relations();
	}

	/**
	 * Create an instance of {@link Relation }
	 * 
	 */
	public Relation createRelation() {
		return new Relation();
	}

	/**
	 * Create an instance of {@link Relationfields }
	 * 
	 */
	public Relationfields createRelationfields() {
		return new Relationfields();
	}

	/**
	 * Create an instance of {@link Relationfield }
	 * 
	 */
	public Relationfield createRelationfield() {
		return new Relationfield();
	}

	/**
	 * Create an instance of {@link OperationMappings }
	 * 
	 */
	public OperationMappings createOperationMappings() {
		return new OperationMappings();
	}

	/**
	 * Create an instance of {@link Operationmapping }
	 * 
	 */
	public Operationmapping createOperationmapping() {
		return new Operationmapping();
	}

	/**
	 * Create an instance of {@link SupportedObjects }
	 * 
	 */
	public SupportedObjects createSupportedObjects() {
		return new SupportedObjects();
	}

	/**
	 * Create an instance of {@link SupportedObject }
	 * 
	 */
	public SupportedObject createSupportedObject() {
		return new SupportedObject();
	}

	/**
	 * Create an instance of {@link Actions }
	 * 
	 */
	public Actions createActions() {
		return new Actions();
	}

	/**
	 * Create an instance of {@link Dataset }
	 * 
	 */
	public Dataset createDataset() {
		return new Dataset();
	}

	/**
	 * Create an instance of {@link Property }
	 * 
	 */
	public Property createProperty() {
		return new Property();
	}

	/**
	 * Create an instance of {@link Record }
	 * 
	 */
	public Record createRecord() {
		return new Record();
	}

	/**
	 * Create an instance of {@link ServiceOutput }
	 * 
	 */
	public ServiceOutput createServiceOutput() {
		return new ServiceOutput();
	}

	/**
	 * Create an instance of {@link ServiceMappings }
	 * 
	 */
	public ServiceMappings createServiceMappings() {
		return new ServiceMappings();
	}

	/**
	 * Create an instance of {@link ServiceMappingsInput }
	 * 
	 */
	public ServiceMappingsInput createServiceMappingsInput() {
		return new ServiceMappingsInput();
	}

	/**
	 * Create an instance of {@link ServiceMappingsOutput }
	 * 
	 */
	public ServiceMappingsOutput createServiceMappingsOutput() {
		return new ServiceMappingsOutput();
	}

	/**
	 * Create an instance of {@link FieldMappings }
	 *
	 */
	public FieldMappings createFieldMappings() {
		return new FieldMappings();
	}

	/**
	 * Create an instance of {@link MappingField }
	 * 
	 */
	public MappingField createMappingField() {
		return new MappingField();
	}

	/**
	 * Create an instance of {@link ObjectSourceMappings }
	 * 
	 */
	public ObjectSourceMappings createObjectSourceMappings() {
		return new ObjectSourceMappings();
	}

	/**
	 * Create an instance of {@link ObjectSource }
	 * 
	 */
	public ObjectSource createObjectSource() {
		return new ObjectSource();
	}

	/**
	 * Create an instance of {@link ObjectMapping }
	 * 
	 */
	public ObjectMapping createObjectMapping() {
		return new ObjectMapping();
	}

	/**
	 * Create an instance of {@link ObjectMappings }
	 * 
	 */
	public ObjectMappings createObjectMappings() {
		return new ObjectMappings();
	}

	/**
	 * Create an instance of {@link CreateLookup }
	 * 
	 */
	public CreateLookup createCreateLookup() {
		return new CreateLookup();
	}

	/**
	 * Create an instance of {@link Groupkey }
	 * 
	 */
	public Groupkey createGroupkey() {
		return new Groupkey();
	}

	/**
	 * Create an instance of {@link CreateGroup }
	 * 
	 */
	public CreateGroup createCreateGroup() {
		return new CreateGroup();
	}

	/**
	 * Create an instance of {@link Javascript }
	 * 
	 */
	public Javascript createJavascript() {
		return new Javascript();
	}

	/**
	 * Create an instance of {@link When }
	 * 
	 */
	public When createWhen() {
		return new When();
	}

	/**
	 * Create an instance of {@link LookupKey }
	 * 
	 */
	public LookupKey createLookupKey() {
		return new LookupKey();
	}

	/**
	 * Create an instance of {@link MapRecord }
	 * 
	 */
	public MapRecord createMapRecord() {
		return new MapRecord();
	}

	/**
	 * Create an instance of {@link Lookup }
	 * 
	 */
	public Lookup createLookup() {
		return new Lookup();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link Application
	 * }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "application")
	public JAXBElement<Application> createApplication(Application value) {
		return new JAXBElement<Application>(_Application_QNAME, Application.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link Service }
	 * {@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "service")
	public JAXBElement<Service> createService(Service value) {
		return new JAXBElement<Service>(_Service_QNAME, Service.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link ServiceConfig
	 * }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "serviceConfig")
	public JAXBElement<ServiceConfig> createServiceConfig(ServiceConfig value) {
		return new JAXBElement<ServiceConfig>(_ServiceConfig_QNAME, ServiceConfig.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link ServiceInput }
	 * {@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "serviceInput")
	public JAXBElement<ServiceInput> createServiceInput(ServiceInput value) {
		return new JAXBElement<ServiceInput>(_ServiceInput_QNAME, ServiceInput.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link ServiceType }
	 * {@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "serviceType")
	public JAXBElement<ServiceType> createServiceType(ServiceType value) {
		return new JAXBElement<ServiceType>(_ServiceType_QNAME, ServiceType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link TemplateParam
	 * }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "templateParam")
	public JAXBElement<TemplateParam> createTemplateParam(TemplateParam value) {
		return new JAXBElement<TemplateParam>(_TemplateParam_QNAME, TemplateParam.class, null, value);
	}

}
