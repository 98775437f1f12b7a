package tdg.cedar.ontolologies;

import com.hp.hpl.jena.ontology.DatatypeProperty;
import com.hp.hpl.jena.ontology.Individual;
import com.hp.hpl.jena.ontology.ObjectProperty;
import com.hp.hpl.jena.ontology.OntClass;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.ontology.OntProperty;
import com.hp.hpl.jena.ontology.Restriction;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RSIterator;
import com.hp.hpl.jena.rdf.model.ReifiedStatement;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Class to manage the accede to individual data on jena. 
 */
public class OntologyManager {

	///Jena model of the ontology
	OntModel ontology;

	///URI of the ontology
	URI ontURI;
	/**
	 * Never assigned; individuals get a fresh random UUID on each creation
	 * instead.
	 */
	UUID id;

	/***
	 * Manager of the ontology. Load th ontology in jena given the uri.
	 * @param ontologyURI
	 */
	public OntologyManager(URI ontologyURI) {
		// Create the OntModel
		this.ontology = ModelFactory
				.createOntologyModel(OntModelSpec.OWL_MEM);
		// Read the OWL file
		ontology.read(ontologyURI.toASCIIString());
		this.ontURI = ontologyURI;
	}

	public OntModel getOntModel() {
		return this.ontology;
	}

	public URI getOntURI() {
		return this.ontURI;
	}

	public void setOntModel(OntModel ontology) {
		this.ontology = ontology;
	}

	/**
	 * Building of an Ontology using other Ontology. This will be used when use
	 * OntologyReader or OntologyUpdater to pass the ontology we want to change.
	 * 
	 * @param ontologyModel
	 */
	public OntologyManager(OntModel ontologyModel) {
		ontology = ontologyModel;
	}

	/**
	 * Get iterator of all object properties.
	 * 
	 * @return iterator with all the object properties of the ontology.
	 */
	public Iterator<ObjectProperty> getObjectPropertiesIterator() {
		Iterator<ObjectProperty> result = ontology
				.listObjectProperties();
		return result;
	}

	/**
	 * Get iterator of all data type properties.
	 * 
	 * @return iterator with all the data type properties of the ontology.
	 */
	public Iterator<DatatypeProperty> getDataTypePropertiesIterator() {
		Iterator<DatatypeProperty> result = ontology
				.listDatatypeProperties();
		return result;
	}

	/**
	 * @param classURI
	 * @return the OntClass with URI uri.
	 */
	public OntClass getClassByURI(URI classURI) {
		return ontology.getOntClass(classURI.toASCIIString());
	}

	/**
	 * Get iterator of all ontology classes except owl:Thing.
	 * 
	 * @return iterator with all the classes of the ontology.
	 */
	public Iterator<OntClass> getOntClasses() {
		List<OntClass> ontClassList = ontology.listClasses()
				.toList();
		// Removes owl:Thing by equality with the class found at that URI; when the model has no
		// such class, nothing is removed.
		ontClassList.remove(getClassByURI(URI
				.create("http://www.w3.org/2002/07/owl#Thing")));
		Iterator<OntClass> result = ontClassList.iterator();
		return result;
	}

	/**
	 * Get object properties of a given domain.
	 * 
	 * @param classURI
	 *            URI of the domain.
	 * @return iterator of the object properties.
	 */
	public Iterator<ObjectProperty> getObjectProperties(URI classURI) {
		// Compares only the declared domain URI, so a subclass of the domain does not match.
		Iterator<ObjectProperty> objPropertiesit = ontology
				.listObjectProperties();
		List<ObjectProperty> resultList = new ArrayList<ObjectProperty>();
		while (objPropertiesit.hasNext()) {
			ObjectProperty currentProperty = objPropertiesit.next();
			// Properties with no domain, or an anonymous one, are skipped rather than failing.
			if (currentProperty.getDomain() != null
					&& classURI.toASCIIString().equals(currentProperty.getDomain().getURI())) {
				resultList.add(currentProperty);
			}
		}
		return resultList.iterator();
	}

	/**
	 * Get object properties of a given domain.
	 * 
	 * @param ontclass
	 *            the domain class.
	 * @return iterator of the object properties.
	 */
	public Iterator<ObjectProperty> getObjectProperties(OntClass ontclass) {
		return this.getObjectProperties(URI.create(ontclass.getURI()));
	}

	/**
	 * Get data type properties of a given domain.
	 * 
	 * @param classURI
	 *            URI of the domain.
	 * @return iterator of the data type properties.
	 */
	public Iterator<DatatypeProperty> getDataTypeProperties(URI classURI) {
		Iterator<DatatypeProperty> dataTypePropertiesit = ontology
				.listDatatypeProperties();
		List<DatatypeProperty> resultList = new ArrayList<DatatypeProperty>();
		while (dataTypePropertiesit.hasNext()) {
			DatatypeProperty currentProperty = dataTypePropertiesit.next();
			// Properties with no domain, or one with no URI, are skipped rather than failing.
			if (currentProperty != null 
					&& currentProperty.getDomain() != null
					&& currentProperty.getDomain().getURI() != null
					&& currentProperty.getDomain().getURI().
					equals(classURI.toASCIIString())) {
				resultList.add(currentProperty);
			}
		}
		return resultList.iterator();
	}

	/**
	 * Get data type properties of a given domain.
	 * 
	 * @param ontclass
	 *            the domain class.
	 * @return iterator of the data type properties.
	 */
	public Iterator<DatatypeProperty> getDataTypeProperties(OntClass ontclass) {
		return this.getDataTypeProperties(URI.create(ontclass.getURI()));
	}

	/**
	 * @return a String representation of the ontology model.
	 */
	@Override
	public String toString() {
		return ontology.toString();
	}

	/**
	 * @param URI
	 * @return a Resource with the uri given.
	 */
	public Resource getResource(String URI) {
		return ontology.getResource(URI);
	}

	/**
	 * Creates an individual of the given class whose URI ends in a random
	 * UUID.
	 */
	public Individual createIndividual(OntClass ontClass) {

		// Each call makes a new URI from a random UUID, so two calls never return the same
		// individual even for the same class.
		Individual result = ontology
				.createIndividual(
						"urn:tdg-seville-info:InformationExtraction:"
								+ UUID.randomUUID(), ontClass);
		return result;
	}

	/**
	 * Creates an individual of the given class whose URI ends in a random
	 * UUID.
	 */
	public Individual createIndividual(Resource ontClass) {

		Individual result = ontology
				.createIndividual(
						"urn:tdg-seville-info:InformationExtraction:"
								+ UUID.randomUUID(), ontClass);
		return result;
	}

	/**
	 * Creates a Seq and returns it.
	 * @return a seq.
	 */
	public Seq createSeq() {
		Seq result = ontology
				.createSeq(
						"urn:tdg-seville-info:InformationExtraction:"
								+ UUID.randomUUID());
		return result;
	}

	/**
	 * Add a dataTypeProperty to an individual.
	 * 
	 * @param individual
	 *            to add the value.
	 * @param property
	 *            to add to the individual.
	 * @param value
	 *            to add to the individual and property.
	 */
	public void addDataTypePropertyValue(Individual individual,
			DatatypeProperty property, String value) {
		individual.addLiteral(property, value);
	}

	/**
	 * Add a object property with a given individual targe to an individual.
	 * 
	 * @param individual
	 *            to add the value.
	 * @param property
	 *            to add to the individual.
	 * @param targetId
	 *            identifier of the target individual to add to the individual
	 *            and property.
	 */
	public void addObjectPropertyValue(Individual individual,
			ObjectProperty property, String targetId) {
		Resource origenIndiv = ontology.getResource(individual
				.getURI().toString());
		Resource targetIndiv = ontology.getResource(targetId);
		origenIndiv.addProperty(property, targetIndiv);
	}

	/**
	 * Create an ObjectProperty in the ontology.
	 * 
	 * @param objectPropertyURI
	 *            an URI for the new objectproperty.
	 * @return ObjectProperty with the given uri if this uri was the same that a
	 *         previous object property in the ontology returns this one in
	 *         other case create one.
	 */
	public ObjectProperty createObjectProperty(URI objectPropertyURI) {
		return ontology.createObjectProperty(objectPropertyURI
				.toASCIIString());
	}

	/**
	 * Write the model of the ontology to the standard output and close it.
	 */
	public void save() {
		// The model is closed after writing, so the manager cannot be used afterwards.
		ontology.write(System.out);
		ontology.close();
	}

	/**
	 * Get property given an uri.
	 * 
	 * @param propertyURI
	 * @return the property with the given URI.
	 */
	public Property getProperty(URI propertyURI) {
		return ontology.getProperty(propertyURI.toASCIIString());
	}
	
	/**
	 * Get a dataTypeProperty in the ontology.
	 * 
	 * @param propertyURI
	 * @return the dataTypePRoperty with the given URI.
	 */
	public DatatypeProperty getdataTypeProperty(URI propertyURI) {
		return ontology.getDatatypeProperty(propertyURI.toASCIIString());
	}

	/**
	 * Get a objectProperty in the ontology.
	 * 
	 * @param propertyURI
	 * @return the objectproperty with the given URI.
	 */
	public ObjectProperty getObjectProperty(URI propertyURI) {
		return ontology.getObjectProperty(propertyURI.toASCIIString());
	}

	/**
	 * Get an individual in the ontology.
	 * 
	 * @param individualURI
	 * @return the individual with such an URI.
	 */
	public Individual getIndividual(URI individualURI) {
		return ontology.getIndividual(individualURI.toASCIIString());
	}

	/**
	 * Lists the statements with the given subject, property and value.
	 * 
	 * @param individual
	 * @param property
	 * @param value
	 * @return an iterator with the matching statements.
	 */
	public StmtIterator listStatements(Individual individual,
			Property property, String value) {
		return ontology.listStatements(individual, property, value);
	}

	public StmtIterator listStatements(Resource individual,
			Property property, String value) {
		return ontology.listStatements(individual, property, value);
	}

	/**
	 * list the reified statements (if any) of the statement given.
	 * 
	 * @param stmt
	 *            whose associated reified statements to be listed.
	 * @return an iterator with the reified statements of the given statements.
	 */
	public RSIterator listReifiedStatements(Statement stmt) {
		return ontology.listReifiedStatements(stmt);
	}

	/**
	 * Get Iterator of all the OntProperties.
	 * 
	 * @return Iterator of all the OntProperties.
	 */
	public ExtendedIterator<OntProperty> listAllOntProperties() {
		return ontology.listAllOntProperties();
	}

	/**
	 * Remove an individual give it uri
	 * 
	 * @param individualURI
	 *            uri of the individual to remove
	 */
	public void deleteIndividual(URI individualURI) {
		Individual ind = ontology.getIndividual(individualURI
				.toASCIIString());
		if (ind != null)
			ind.remove();
	}

	/**
	 * Remove an individual
	 * 
	 * @param individual
	 *            the individual to remove
	 */
	public void deleteIndividual(Individual individual) {
		// Throws when the individual is not in this model; the URI overload checks for null
		// instead.
		ontology.getIndividual(individual.getURI()).remove();
	}

	/**
	 * @param ontClass
	 *            ontClass in which know the cardinality.
	 * @param property
	 * @return the cardinality of the given property in the given ontclass.
	 */
	public int getCardinality(OntClass ontClass, Property property) {
		return ontClass.getCardinality(property);
	}

	/**
	 * Get the iterator of all the individuals of a class.
	 * 
	 * @param classURI
	 *            the URI of the class.
	 * @return the iterator with all the individuals of the given class.
	 */
	public ExtendedIterator<Individual> getIndividualsOfClass(
			URI classURI) {
		Resource classResource = ontology.getResource(classURI
				.toASCIIString());
		ExtendedIterator<Individual> result = ontology
				.listIndividuals(classResource);
		return result;
	}

	/**
	 * Get the target individual of an object property given the source
	 * individual.
	 * 
	 * @param sourceIndividual
	 * @param property
	 * @return the target individual related to the source individual through
	 *         the given property.
	 */
	public Individual getObjectPropertyTargetIndividual(
			Individual sourceIndividual, ObjectProperty property) {
		// When the property has several values, only one statement is used.
		Statement resultStmt = ontology.getProperty(sourceIndividual,
				property);
		Individual result;
		if (resultStmt != null) {
			// The object's string form is read as a URI, so a literal or blank node object gives a
			// wrong or failing lookup.
			String individualURI = resultStmt.getObject().toString();
			result = this.getIndividual(URI.create(individualURI));
		} else
			result = null;
		return result;
	}

	/**
	 * Get the value of a dataTypeProperty given its individual.
	 * 
	 * @param sourceIndividual
	 * @param property
	 * @return the value of the given dataTypePropery of the given individual.
	 */
	public String getDatatypePropertyValue(Individual sourceIndividual,
			DatatypeProperty property) {
		// Answers null when the individual has no value for the property, and fails when the
		// value is not a literal.
		Statement value = ontology.getProperty(sourceIndividual, property);
		String result = value == null ? null : value.getLiteral().getValue()
				.toString();
		return result;
	}

	/***
	 * Remove a reification.
	 * 
	 * @param rStmt
	 */
	public void removeReification(ReifiedStatement rStmt) {
		ontology.removeReification(rStmt);
	}

	/***
	 * Creates a restriction.
	 * 
	 * @param uri
	 * @param property
	 * @param cardinality
	 */
	public void createCardinalityRestriction(String uri,
			Property property, int cardinality) {
		ontology.createCardinalityRestriction(uri, property,
				cardinality);
	}

	/**
	 * Get datatypeProperty given its uri.
	 * 
	 * @return the datatypeProperty with the given URI.
	 */
	public DatatypeProperty getDatatypePropertyByURI(URI PropertyURI) {
		return ontology.getDatatypeProperty(PropertyURI
				.toASCIIString());
	}

	/**
	 * Get objectProperty given its uri.
	 * 
	 * @return the objectProperty with the given URI.
	 */
	public ObjectProperty getObjectPropertyByURI(URI PropertyURI) {
		return ontology.getObjectProperty(PropertyURI
				.toASCIIString());
	}

	/**
	 * Get iterator of individuals of the Ontology model.
	 * 
	 * @return an Iterator of individuals.
	 */
	public Iterator<Individual> getAllIndividuals() {
		return ontology.listIndividuals();
	}

	/***
	 * Get all the individuals of a concrete class.
	 * @param ontClass
	 * @return an Iterator of the individuals of the class.
	 */
	public Iterator<Individual> getAllIndividualsByClass(OntClass ontClass) {
		return ontology.listIndividuals(ontClass);
	}

	public ExtendedIterator<Restriction> getRestrictions() {
		return ontology.listRestrictions();
	}

}
