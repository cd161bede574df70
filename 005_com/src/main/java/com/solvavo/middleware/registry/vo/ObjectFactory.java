package com.solvavo.middleware.registry.vo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * <p>This object contains factory methods for each 
 * Java content interface and Java element interface 
 * in the com.solvavo.middleware.registry.vo package.
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Empty namespace URI, so these root elements are matched with no namespace.
     */
    private final static QName _Application_QNAME = new QName("", "application");
    private final static QName _ServiceConfig_QNAME = new QName("", "serviceConfig");
    private final static QName _ServiceInput_QNAME = new QName("", "serviceInput");
    private final static QName _Service_QNAME = new QName("", "service");
    private final static QName _TemplateParam_QNAME = new QName("", "templateParam");
    private final static QName _ServiceType_QNAME = new QName("", "serviceType");

    /**
     * The factory methods are the no-arg constructors so JAXB can find every type through this
     * registry class.
     */
    public OperationMappings createOperationMappings() {
        return new OperationMappings();
    }

    public Uniquekey createUniquekey() {
        return new Uniquekey();
    }

    public Operationmapping createOperationmapping() {
        return new Operationmapping();
    }

    public Endpoint createEndpoint() {
        return new Endpoint();
    }

    public Picklistvalues createPicklistvalues() {
        return new Picklistvalues();
    }

    public Variables createVariables() {
        return new Variables();
    }

    public Relations createRelations() {
        return new Relations();
    }

    public ServiceMappingsOutput createServiceMappingsOutput() {
        return new ServiceMappingsOutput();
    }

    public OutputObject createOutputObject() {
        return new OutputObject();
    }

    public Objectgroup createObjectgroup() {
        return new Objectgroup();
    }

    public Dataset createDataset() {
        return new Dataset();
    }

    public VarParams createVarParams() {
        return new VarParams();
    }

    public MappingMetadata createMappingMetadata() {
        return new MappingMetadata();
    }

    public ServiceOutput createServiceOutput() {
        return new ServiceOutput();
    }

    public ServiceMappings createServiceMappings() {
        return new ServiceMappings();
    }

    public Entry createEntry() {
        return new Entry();
    }

    public OutputParam createOutputParam() {
        return new OutputParam();
    }

    public Record createRecord() {
        return new Record();
    }

    public Fieldparam createFieldparam() {
        return new Fieldparam();
    }

    public Key createKey() {
        return new Key();
    }

    public ServiceInput createServiceInput() {
        return new ServiceInput();
    }

    public ConfigParam createConfigParam() {
        return new ConfigParam();
    }

    public Property createProperty() {
        return new Property();
    }

    public Field createField() {
        return new Field();
    }

    public Uniquekeys createUniquekeys() {
        return new Uniquekeys();
    }

    public Variable createVariable() {
        return new Variable();
    }

    public Picklistvalue createPicklistvalue() {
        return new Picklistvalue();
    }

    /**
     * This Object is the package's own type, not java.lang.Object, here and wherever the package
     * uses it.
     */
    public Object createObject() {
        return new Object();
    }

    public Endpointobjects createEndpointobjects() {
        return new Endpointobjects();
    }

    public Keyfield createKeyfield() {
        return new Keyfield();
    }

    public EndPoints createEndPoints() {
        return new EndPoints();
    }

    public Endpointobject createEndpointobject() {
        return new Endpointobject();
    }

    public Config createConfig() {
        return new Config();
    }

    public Relationfields createRelationfields() {
        return new Relationfields();
    }

    public VarParam createVarParam() {
        return new VarParam();
    }

    public Fields createFields() {
        return new Fields();
    }

    public ObjectGroups createObjectGroups() {
        return new ObjectGroups();
    }

    public Relationfield createRelationfield() {
        return new Relationfield();
    }

    public Relation createRelation() {
        return new Relation();
    }

    public ServiceMappingsInput createServiceMappingsInput() {
        return new ServiceMappingsInput();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Application }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "application")
    public JAXBElement<Application> createApplication(Application value) {
        // Wraps the value as an "application" root element; the null scope makes it global.
        return new JAXBElement<Application>(_Application_QNAME, Application.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ServiceConfig }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "serviceConfig")
    public JAXBElement<ServiceConfig> createServiceConfig(ServiceConfig value) {
        return new JAXBElement<ServiceConfig>(_ServiceConfig_QNAME, ServiceConfig.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ServiceInput }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "serviceInput")
    public JAXBElement<ServiceInput> createServiceInput(ServiceInput value) {
        return new JAXBElement<ServiceInput>(_ServiceInput_QNAME, ServiceInput.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Service }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "service")
    public JAXBElement<Service> createService(Service value) {
        return new JAXBElement<Service>(_Service_QNAME, Service.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TemplateParam }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "templateParam")
    public JAXBElement<TemplateParam> createTemplateParam(TemplateParam value) {
        return new JAXBElement<TemplateParam>(_TemplateParam_QNAME, TemplateParam.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ServiceType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "serviceType")
    public JAXBElement<ServiceType> createServiceType(ServiceType value) {
        return new JAXBElement<ServiceType>(_ServiceType_QNAME, ServiceType.class, null, value);
    }

}
