package tdg.cedar.resultsets;

import com.hp.hpl.jena.ontology.DatatypeProperty;
import com.hp.hpl.jena.ontology.Individual;
import com.hp.hpl.jena.ontology.ObjectProperty;
import com.hp.hpl.jena.ontology.OntClass;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.Ontology;
import com.hp.hpl.jena.ontology.Restriction;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RSIterator;
import com.hp.hpl.jena.rdf.model.ReifiedStatement;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.xpath.XPathExpressionException;

import tdg.cedar.datasets.Dataset;
import tdg.cedar.datasets.WebPage;
import tdg.cedar.ontolologies.OntologyManager;

/**
 * A Resultset is a ontology (in jena.model in fact) with locators (textLocators
 * and treeLocators) for instances and statements (jena-like)
 * 
 */
public class Resultset {

	protected URI description;

	protected OntModel resultModel;

	protected OntologyManager ontologymanager;

	protected URI locatorsURI;

	protected URI resultsetURI;

	protected Dataset dataset;

	/*
	 * hashmap to store all annotations per offset
	 */
	public TreeMap<Integer, LinkedList<java.net.URI>> annotationsMap;

	/**
	 * Constructs a Resultset from a given OntModel
	 * 
	 * @param description
	 *            the URI for the location of the description document
	 * @param resultModel
	 *            the Model to be used as Resultset
	 * @param dataset
	 *            the Dataset with information of the pages that have being
	 *            annotated
	 * @throws IOException 
	 */
	public Resultset(java.net.URI description, OntModel resultModel,
			Dataset dataset) throws IOException {
		// These checks run only with assertions enabled. Without them, a null description fails
		// later, at toASCIIString inside the ontology loop.
		assert description != null : "descriptionURI in the Resultset Constructor can't be null";
		assert resultModel != null : "resultModel in the Resultset Constructor can't be null";
		java.util.Properties properties = new java.util.Properties();
		// The locators namespace comes from paths.properties next to Dataset. If the resource is
		// absent, the stream is null and load fails. If the key is absent, URI.create(null)
		// throws.
		try (java.io.InputStream paths = tdg.cedar.datasets.Dataset.class
				.getResourceAsStream("paths.properties")) {
			properties.load(paths);
		}
		String locators = properties.getProperty("LocatorsURI");
		this.description = description;
		// The Resultset works on the caller's model, so changes made here appear in that model.
		this.resultModel = resultModel;
		this.dataset = dataset;
		ontologymanager = new OntologyManager(this.resultModel);
		locatorsURI = java.net.URI.create(locators);
		annotationsMap = new TreeMap<java.lang.Integer, LinkedList<java.net.URI>>();
		// The resultset URI is the first declared ontology that is neither the locators ontology
		// nor the description. If no such ontology exists, resultsetURI stays null until
		// setResultsetURI is called.
		Iterator<Ontology> onts = resultModel.listOntologies();
		String current;
		while (onts.hasNext()) {
			current = onts.next().getURI();
			if (!current.equalsIgnoreCase(locatorsURI.toASCIIString())
					&& !current.equalsIgnoreCase(this.description
							.toASCIIString())) {
				resultsetURI = java.net.URI.create(current);
				break;
			}
		}

		// Rebuilds annotationsMap from the text locators already stored in the model, so offsets
		// loaded from disk are indexed the same way as ones added later through setTextLocator.
		Property hasTextLocatorProperty = ontologymanager
				.getProperty(java.net.URI
						.create("urn:tdg-seville-info:InformationExtraction:hasTextLocator"));
		Resource rs;
		// A null subject and a null object match every subject and object, so this lists every
		// hasTextLocator statement in the model.
		StmtIterator stmtIt = getOntModel().listStatements(
				(Resource) null, hasTextLocatorProperty, (String) null);
		while (stmtIt.hasNext()) {
			rs = stmtIt.next().getSubject();
			addToAnnotationsMap(java.net.URI.create(rs.getURI()), 
					java.net.URI.create(rs.getProperty(hasTextLocatorProperty).getObject().toString()));
		}
	}

	/**
	 * Answers the OntModel that corresponds with the Resultset
	 * 
	 * @return the OntModel that corresponds with the datatype properties of the
	 *         Resultset
	 */
	public OntModel getOntModel() {
		return resultModel;
	}

	/**
	 * Answers the URI of the Resultset
	 * 
	 * @return the URI of the Resultset
	 */
	public java.net.URI getResultsetURI() {
		return resultsetURI;
	}

	/**
	 * Answers the Dataset where the Resultset maps to.
	 * 
	 * @return the Dataset where the Resultset maps to.
	 */
	public Dataset getDataset() {
		return dataset;
	}

	/**
	 * Gets the OntologyManager that provides all the methods needed to work
	 * with the resultModel, such as works with ontologies and instances
	 * 
	 * @return the OntologyManager that provides all the methods needed to work
	 *         with the resultModel, such as works with ontologies and instances
	 */
	public OntologyManager getOntologyManager() {
		return ontologymanager;
	}

	/**
	 * Make it possible to iterate over all Individuals in the ontologies used
	 * to answers an iterator over all the individuals of a ResultSet
	 * 
	 * @return an iterator over all the individuals of a ResultSet
	 */
	public Iterator<Individual> getAllIndividuals() {
		return ontologymanager.getAllIndividuals();
	}

	/**
	 * Answers all the individuals of a given class
	 * 
	 * @param ontClass
	 *            the class of the individuals to retrieve
	 * @return an iterator over the individuals of the given class
	 */
	public Iterator<Individual> getAllIndividualsByClass(OntClass ontClass) {
		return ontologymanager.getAllIndividualsByClass(ontClass);
	}

	/**
	 * Answers the TreeLocator of a statement of the features
	 * 
	 * @param statement
	 *            the statement with TreeLocator reification to fetch
	 * @return the TreeLocator of a statement of the features
	 * @throws XPathExpressionException
	 */
	public TreeLocator getDataTypeTreeLocator(Statement statement)
			throws XPathExpressionException {
		assert statement != null : "getDataTypeTreeLocator can't have any null parameter";
		Property xpathProperty = ontologymanager.getProperty(java.net.URI
				.create(locatorsURI.toString() + "#hasXPath"));
		// Only the first reification of the statement that carries a hasTreeLocator is used. If
		// there is none, the result is null rather than an exception.
		Individual resultIndividual = getDataTypeTreeLocatorAsIndividual(statement);
		Property webPageProperty = ontologymanager
				.getProperty(java.net.URI.create(locatorsURI.toString()
						+ "#fromWebPage"));
		String webPageId;
		WebPage webPage;
		TreeLocator result;
		if (resultIndividual != null) {
			// A locator individual without fromWebPage or hasXPath throws a NullPointerException
			// here. Only a missing locator gives a null result.
			webPageId = resultIndividual.getProperty(webPageProperty)
					.getString();
			webPage = dataset.getWebPage(webPageId);
			String xpath = resultIndividual.getProperty(xpathProperty)
					.getString();
			result = new TreeLocator(xpath, webPage);
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Answers the TextLocator of a statement of a datatypeProperty
	 * 
	 * @param statement
	 *            the statement with TextLocator reification to fetch
	 * @return the TextLocator of a statement of a datatypeProperty
	 */
	public TextLocator getDataTypeTextLocator(Statement statement) {
		assert statement != null : "getDataTypeTextLocator can't have any null parameter";
		Property offsetProperty = ontologymanager.getProperty(java.net.URI
				.create(locatorsURI.toString() + "#offset"));
		Property lengthProperty = ontologymanager.getProperty(java.net.URI
				.create(locatorsURI.toString() + "#length"));
		// Returns null when the statement has no reification with a text locator. Callers such as
		// setTextLocator rely on that null as the "no locator yet" test.
		Individual resultIndividual = getDataTypeTextLocatorAsIndividual(statement);
		Property webPageProperty = ontologymanager
				.getProperty(java.net.URI.create(locatorsURI.toString()
						+ "#fromWebPage"));
		String webPageId;
		WebPage webPage;
		TextLocator result;
		if (resultIndividual != null) {
			webPageId = resultIndividual.getProperty(webPageProperty)
					.getString();
			webPage = dataset.getWebPage(webPageId);
			// Offsets and lengths are stored as long literals but narrowed with intValue, so a
			// value above Integer.MAX_VALUE wraps around.
			Long offset = resultIndividual.getProperty(offsetProperty)
					.getLong();
			Long length = resultIndividual.getProperty(lengthProperty)
					.getLong();
			result = new TextLocator(offset.intValue(), length.intValue(),webPage);
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Answers all the statements where a given individual is source for a given
	 * ObjectProperty
	 * 
	 * @param individual
	 *            the Individual to make the query
	 * @param objectProperty
	 *            the objectProperty to make the query (can't be null)
	 * @return all the statements where a given individual is source for a given
	 *         ObjectProperty
	 */
	public Iterator<Statement> getObjectPropertyValues(Individual individual,
			ObjectProperty objectProperty) {
		assert individual != null && objectProperty != null : " getDataTypePropertyValues can't have any null parameter";
		StmtIterator result = individual.listProperties(objectProperty);
		return result;
	}

	/**
	 * Answers all the statements where a given individual is source for a given
	 * datatypeProperty
	 * 
	 * @param individual
	 *            the Individual to make the query
	 * @param property
	 *            the datatypeProperty to make the query
	 * @return all the statements where a given individual is source for a given
	 *         datatypeProperty
	 */
	public Iterator<Statement> getDataTypePropertyValues(Individual individual,
			DatatypeProperty property) {
		assert individual != null && property != null : " getDataTypePropertyValues can't have any null parameter";
		StmtIterator result = individual.listProperties(property);
		return result;
	}

	/**
	 * Answers the TreeLocator of an Individual
	 * 
	 * @param individual
	 *            the individual with TreeLocator to fetch
	 * @return the TreeLocator of an Individual
	 * @throws XPathExpressionException
	 */
	public TreeLocator getTreeLocator(Individual individual)
			throws XPathExpressionException {
		assert individual != null : "Can't getTreeLocator of a null individual";
		Property hasTreeLocatorProperty = ontologymanager.getProperty(java.net.URI
				.create("urn:tdg-seville-info:InformationExtraction:hasTreeLocator"));
		Property xpathProperty = ontologymanager.getProperty(java.net.URI
				.create(locatorsURI.toString() + "#hasXPath"));
		Property webPageProperty = ontologymanager
				.getProperty(java.net.URI.create(locatorsURI.toString()
						+ "#fromWebPage"));
		TreeLocator result;
		// An individual with no hasTreeLocator value gives null. If it has one, the locator
		// individual must exist and carry fromWebPage and hasXPath.
		if (individual.getPropertyValue(hasTreeLocatorProperty) == null) {
			result = null;
		} else {
			String treeLocatorURIstring = individual.getPropertyValue(
					hasTreeLocatorProperty).toString();
			java.net.URI treeLocatorURI = java.net.URI
					.create(treeLocatorURIstring);
			Individual resultIndividual = ontologymanager
					.getIndividual(treeLocatorURI);
			String webPageId = resultIndividual.getProperty(webPageProperty)
					.getString();
			WebPage webPage = dataset.getWebPage(webPageId);
			// The page id is the name stored in fromWebPage, which the setters take from the page
			// file's parent directory. The Dataset has to resolve that same id.
			assert webPage != null : "WebPage with URI:" + webPageId
					+ " was not found in Dataset";
			String xpath = resultIndividual.getProperty(xpathProperty)
					.getString();
			result = new TreeLocator(xpath, webPage);
		}
		return result;
	}

	/**
	 * Answers the TextLocator of an Individual
	 * 
	 * @param individual
	 *            the individual with TextLocator to fetch
	 * @return the TextLocator of an Individual
	 */
	public TextLocator getTextLocator(Individual individual) {
		assert individual != null : "Can't getTextLocator of a null individual";
		Property hasTextLocatorProperty = ontologymanager.getProperty(java.net.URI
				.create("urn:tdg-seville-info:InformationExtraction:hasTextLocator"));
		Property offsetProperty = ontologymanager.getProperty(java.net.URI
				.create(locatorsURI.toString() + "#offset"));
		Property lengthProperty = ontologymanager.getProperty(java.net.URI
				.create(locatorsURI.toString() + "#length"));
		Property webPageProperty = ontologymanager
				.getProperty(java.net.URI.create(locatorsURI.toString()
						+ "#fromWebPage"));
		TextLocator result;
		if (individual.getPropertyValue(hasTextLocatorProperty) == null) {
			result = null;
		} else {
			String textLocatorURIstring = individual.getPropertyValue(
					hasTextLocatorProperty).toString();
			java.net.URI textLocatorURI = java.net.URI
					.create(textLocatorURIstring);
			Individual resultIndividual = ontologymanager
					.getIndividual(textLocatorURI);
			// This is checked only with assertions enabled. Otherwise a locator without
			// fromWebPage fails with a NullPointerException on the next line.
			assert resultIndividual.getProperty(webPageProperty) != null : "Individual has no textlocator";
			String webPageId = resultIndividual.getProperty(webPageProperty)
					.getString();
			WebPage webPage = dataset.getWebPage(webPageId);
			assert webPage != null : "WebPage with URI:" + webPageId
					+ " was not found in Dataset";
			Long offset = resultIndividual.getProperty(offsetProperty)
					.getLong();
			Long length = resultIndividual.getProperty(lengthProperty)
					.getLong();
			result = new TextLocator(offset.intValue(), length.intValue(),webPage);
		}
		return result;
	}

	/**
	 * Answers an iterator over all the restrictions of a resultset
	 * 
	 * @return an iterator over all the restrictions of a resultset
	 */
	public Iterator<Restriction> getRestrictions() {
		return ontologymanager.getRestrictions();
	}

	/**
	 * The a reified statement, answers the Individual containing the
	 * TreeLocator reification for it
	 * 
	 * @param statement
	 *            the statement with TreeLocator reification to get the
	 *            Individual from
	 * @return the Individual with the TreeLocator reification for it
	 */
	protected Individual getDataTypeTreeLocatorAsIndividual(Statement statement) {
		Property hasTreeLocatorProperty = ontologymanager.getProperty(java.net.URI
				.create("urn:tdg-seville-info:InformationExtraction:hasTreeLocator"));
		// Returns the first matching reification. Any later reifications of the same statement are
		// ignored by every getter.
		RSIterator rstmtIt = ontologymanager.listReifiedStatements(statement);
		ReifiedStatement rstmt;
		String treeLocatorURI;
		Individual result = null;
		while (rstmtIt.hasNext()) {
			rstmt = rstmtIt.next();
			// getProperty is evaluated twice. The value used is the one from the second call, on
			// the same resource.
			if (rstmt.getProperty(hasTreeLocatorProperty) != null) {
				treeLocatorURI = rstmt.getProperty(hasTreeLocatorProperty)
						.getObject().toString();
				result = ontologymanager.getIndividual(java.net.URI
						.create(treeLocatorURI));
				break;
			}
		}
		return result;
	}

	/**
	 * The a reified statement, answers with object pointing out the
	 * TextLocator reification for it
	 * 
	 * @param statement
	 *            the statement with TextLocator reification to ge the object
	 *            from
	 * @return the Indiviudal with the TextLocator reification for it
	 */
	protected Individual getDataTypeTextLocatorAsIndividual(Statement statement) {
		Property hasTextLocatorProperty = ontologymanager.getProperty(java.net.URI
				.create("urn:tdg-seville-info:InformationExtraction:hasTextLocator"));
		RSIterator rstmtIt = ontologymanager.listReifiedStatements(statement);
		ReifiedStatement rstmt;
		String textLocatorURI;
		Individual result = null;
		while (rstmtIt.hasNext()) {
			rstmt = rstmtIt.next();
			if (rstmt.getProperty(hasTextLocatorProperty) != null) {
				textLocatorURI = rstmt.getProperty(hasTextLocatorProperty)
						.getObject().toString();
				result = ontologymanager.getIndividual(java.net.URI
						.create(textLocatorURI));
				break;
			}
		}
		return result;
	}

	/**
	 * Answers the TreeLocator of an Individual as an Individual of
	 * TreeLocatorClass
	 * 
	 * @param individual
	 *            the individual with TreeLocator to fetch
	 * @return the TreeLocator of an Individual
	 */
	protected Individual getTreeLocatorAsIndividual(Individual individual) {
		assert individual != null : "Can't getTreeLocatorAsIndividual of a null individual";
		ObjectProperty hasTreeLocatorProperty = ontologymanager
				.getObjectProperty(java.net.URI
						.create("urn:tdg-seville-info:InformationExtraction:hasTreeLocator"));
		Individual resultIndividual;
		if (individual.getPropertyValue(hasTreeLocatorProperty) != null) {
			String hastreeLocatorURIstring = individual.getPropertyValue(
					hasTreeLocatorProperty).toString();
			java.net.URI hastreeLocatorURI = java.net.URI
					.create(hastreeLocatorURIstring);
			resultIndividual = ontologymanager.getIndividual(hastreeLocatorURI);
		} else {
			resultIndividual = null;
		}
		return resultIndividual;

	}

	/**
	 * Answers the TextLocator of an Individual as an individual of
	 * TextLocatorClass
	 * 
	 * @param individual
	 *            the individual with TextLocator to fetch
	 * @return the TextLocator of an Individual
	 */
	protected Individual getTextLocatorAsIndividual(Individual individual) {
		assert individual != null : "Can't getTextLocatorAsIndividual of a null individual";
		Property hasTextLocatorProperty = ontologymanager.getProperty(java.net.URI
				.create("urn:tdg-seville-info:InformationExtraction:hasTextLocator"));
		Individual resultIndividual;
		if (individual.getPropertyValue(hasTextLocatorProperty) != null) {
			String textLocatorURIstring = individual.getPropertyValue(
					hasTextLocatorProperty).toString();
			java.net.URI textLocatorURI = java.net.URI
					.create(textLocatorURIstring);
			resultIndividual = ontologymanager.getIndividual(textLocatorURI);
		} else {
			resultIndividual = null;
		}
		return resultIndividual;

	}

	/**
	 * Sets the URI of the current resultset
	 * 
	 * @param resultsetURI
	 *            the new URI of the current resultset
	 */
	public void setResultsetURI(java.net.URI resultsetURI) {
		this.resultsetURI = resultsetURI;
		ontologymanager.getOntModel().setNsPrefix("ResultsetURI",
				resultsetURI.toASCIIString());
	}

	/**
	 * Creates an individual of the given class
	 * 
	 * @param ontClass
	 *            the class
	 * @return an individual
	 */
	public Individual createIndividual(OntClass ontClass) {
		assert ontClass != null : "Can't create an Individual of a null class";
		return ontologymanager.createIndividual(ontClass);
	}

	/**
	 * Creates a new Individual of a given resourceClass
	 * 
	 * @param ontClass
	 *            the resourceClass of the new Individual
	 * @return the new Individual of a given resourceClass
	 */
	public Individual createIndividual(Resource ontClass) {
		assert ontClass != null : "Can't create an Individual of a null class";
		return ontologymanager.createIndividual(ontClass);
	}

	/**
	 * Adds a new dataTypeProperty value to a given individual
	 * 
	 * @param individual
	 *            the Individual to proceed
	 * @param property
	 *            the DatatypeProperty to add
	 * @param value
	 *            the new value to add
	 * @return the Statement of the added property
	 */
	public Statement addDataTypePropertyValue(Individual individual,
			DatatypeProperty property, String value) {
		assert individual != null && property != null && value != null : "addDataTypePropertyValue can't have any null parameter";
		individual.addLiteral(property, value);
		// Re-queries the model so the caller gets the Statement for the literal just added. If the
		// same literal already existed, the same triple is returned, because the model holds it
		// only once.
		return getOntModel().listStatements(individual, property,
				value).next();
	}
	
	/**
	 * Adds a new objectProperty to a given sourceIndividual
	 * 
	 * @param sourceIndividual
	 *            the sourceIndividual to proceed
	 * @param property
	 *            the property to add
	 * @param targetIndividual
	 *            the new value to add
	 * @return the Statement of the added property
	 */
	public Statement addObjectProperty(Individual sourceIndividual,
			ObjectProperty property,Individual targetIndividual) {
		assert sourceIndividual != null && property != null 
			&& targetIndividual != null : "addObjectProperty can't have any null parameter";
		sourceIndividual.addProperty(property,targetIndividual);
		// Same approach as for datatype values: the added triple is looked up again and returned.
		return getOntModel().listStatements(sourceIndividual, property,
				targetIndividual).next();
	}

	/**
	 * Remove the reified statements related to the treeLocator for a given
	 * statement
	 * 
	 * @param statement
	 *            the statement to proceed
	 */
	public void removeTreeLocator(Statement statement) {
		Property hasTreeLocatorProperty = ontologymanager.getProperty(java.net.URI
				.create("urn:tdg-seville-info:InformationExtraction:hasTreeLocator"));
		RSIterator rStmtsItr = ontologymanager.listReifiedStatements(statement);
		ReifiedStatement rStmtToDelete = null;
		// Stops at the first reification that has a tree locator. That reification is removed as a
		// whole after its locator individual has been deleted.
		while (rStmtsItr.hasNext() && rStmtToDelete == null) {
			ReifiedStatement rStmt = rStmtsItr.next();
			if (rStmt.getProperty(hasTreeLocatorProperty) != null) {
				rStmtToDelete = rStmt;
				String treeLocatorURI = rStmt
						.getProperty(hasTreeLocatorProperty).getObject()
						.toString();
				// The link is removed before the locator individual is deleted, so the reification
				// never points at a resource that no longer exists.
				rStmt.removeAll(hasTreeLocatorProperty);
				ontologymanager.deleteIndividual(java.net.URI
						.create(treeLocatorURI));
			}
		}
		if (rStmtToDelete != null) {
			ontologymanager.removeReification(rStmtToDelete);
		}
	}

	/**
	 * Remove the treeLocator for a given individual
	 * 
	 * @param individual
	 *            the individual to proceed
	 */
	public void removeTreeLocator(Individual individual) {
		Property hasTreeLocatorProperty = ontologymanager.getProperty(java.net.URI
				.create("urn:tdg-seville-info:InformationExtraction:hasTreeLocator"));
		// Assumes the hasTreeLocator value resolves to an individual. If it does not,
		// getTreeLocatorAsIndividual returns null and treeLocator.remove() throws.
		if (individual.getProperty(hasTreeLocatorProperty) != null) {
			Statement prop = individual.getProperty(hasTreeLocatorProperty);
			Individual treeLocator = getTreeLocatorAsIndividual(individual);
			prop.remove();
			treeLocator.remove();
		}
	}

	/**
	 * Add a new TreeLocator for a given Individual
	 * 
	 * @param individual
	 *            the individual that will have added the new TreeLocator
	 * @param treeLocator
	 *            the new TreeLocator
	 * @throws XPathExpressionException
	 */
	public void setTreeLocator(Individual individual, TreeLocator treeLocator)
			throws XPathExpressionException {
		// Any previous tree locator is cleared first, so an individual keeps at most one. This
		// runs before the null assertion, so a null individual fails inside removeTreeLocator.
		removeTreeLocator(individual);
		assert individual != null && treeLocator != null : "setTreeLocator can't have any null parameter";
		OntClass treeLocatorClass = ontologymanager
				.getClassByURI(java.net.URI.create(locatorsURI.toString()
						+ "#TreeLocator"));
		Individual treeLocatorInd = ontologymanager
				.createIndividual(treeLocatorClass);
		treeLocatorInd.addLiteral(ontologymanager.getProperty(java.net.URI
				.create(locatorsURI.toString() + "#hasXPath")), treeLocator
				.getXPath());
		// The page id stored is the name of the directory that holds the page file, and
		// dataset.getWebPage resolves ids in that form.
		treeLocatorInd.addLiteral(ontologymanager.getProperty(java.net.URI
				.create(locatorsURI.toString() + "#fromWebPage")), treeLocator
				.getWebPage().asFile().getParentFile().getName());
		individual
				.addProperty(
						ontologymanager
								.getProperty(java.net.URI
										.create("urn:tdg-seville-info:InformationExtraction:hasTreeLocator")),
						treeLocatorInd);
	}

	/**
	 * Add a new TreeLocator to a given Statement
	 * 
	 * @param statement
	 *            the statement that will have added the new TreeLocator
	 * @param treeLocator
	 *            the new TreeLocator
	 * @throws XPathExpressionException
	 */
	public void setTreeLocator(Statement statement, TreeLocator treeLocator)
			throws XPathExpressionException {
		// This call removes only the first tree-locator reification. The new locator is then
		// attached to a fresh reification with a random UUID URI.
		removeTreeLocator(statement);
		assert statement != null && treeLocator != null : "setTreeLocator can't have any null parameter";
		Property hasTreeLocatorProperty = ontologymanager.getProperty(java.net.URI
				.create("urn:tdg-seville-info:InformationExtraction:hasTreeLocator"));
		OntClass treeLocatorClass = ontologymanager
				.getClassByURI(java.net.URI.create(locatorsURI.toString()
						+ "#TreeLocator"));
		Individual treeLocatorInd = ontologymanager
				.createIndividual(treeLocatorClass);
		treeLocatorInd.addLiteral(ontologymanager.getProperty(java.net.URI
				.create(locatorsURI.toString() + "#hasXPath")), treeLocator
				.getXPath());
		treeLocatorInd.addLiteral(ontologymanager.getProperty(java.net.URI
				.create(locatorsURI.toString() + "#fromWebPage")), treeLocator
				.getWebPage().asFile().getParentFile().getName());
		// A new reification is created on each call. The random UUID keeps its URI distinct from
		// the reifications that already exist.
		ReifiedStatement reifiedStmt = statement
				.createReifiedStatement("urn:tdg-seville-info:InformationExtraction:"
						+ java.util.UUID.randomUUID());
		reifiedStmt.addProperty(hasTreeLocatorProperty, treeLocatorInd);
	}

	/**
	 * * Add a new TextLocator to a given Statement
	 * 
	 * @param statement
	 *            the statement that will have added the new TextLocator
	 * @param textLocator
	 *            the new TextLocator
	 */
	public void setTextLocator(Statement statement, TextLocator textLocator) {
		assert statement != null && textLocator != null : "setTextLocator can't have any null parameter";
		// if there is already a reified textLocator
		if (getDataTypeTextLocator(statement) != null) {
			// remove the annotation from the offset position
			annotationsMap
					.get(getDataTypeTextLocator(statement).getOffset())
					.remove(
							java.net.URI
									.create(statement
											.listReifiedStatements().next()
											.getURI()));
			// remove the old textlocator
			removeTextLocator(statement);
		}
		Property hasTextLocatorProperty = ontologymanager.getProperty(java.net.URI
				.create("urn:tdg-seville-info:InformationExtraction:hasTextLocator"));
		OntClass textLocatorClass = ontologymanager
				.getClassByURI(java.net.URI.create(locatorsURI.toString()
						+ "#TextLocator"));
		Individual textLocatorInd = ontologymanager
				.createIndividual(textLocatorClass);
		textLocatorInd.addLiteral(ontologymanager.getProperty(java.net.URI
				.create(locatorsURI.toString() + "#offset")), textLocator
				.getOffset());
		textLocatorInd.addLiteral(ontologymanager.getProperty(java.net.URI
				.create(locatorsURI.toString() + "#length")), textLocator
				.getLength());
		textLocatorInd.addLiteral(ontologymanager.getProperty(java.net.URI
				.create(locatorsURI.toString() + "#fromWebPage")),
				textLocator.getWebPage().asFile().getParentFile().getName());
		// The map key is the reification URI. Because it is a Statement resource,
		// addToAnnotationsMap appends it after the individuals at that offset.
		ReifiedStatement reifiedStmt = statement
				.createReifiedStatement("urn:tdg-seville-info:InformationExtraction:"
						+ java.util.UUID.randomUUID());
		reifiedStmt.addProperty(hasTextLocatorProperty, textLocatorInd);
		// This must run after the locator individual has its offset, length and fromWebPage,
		// because addToAnnotationsMap reads all three back from the model.
		addToAnnotationsMap(java.net.URI.create(reifiedStmt.getURI()),java.net.URI.create(textLocatorInd.getURI()));
	}

	/**
	 * Add a new TextLocator to a given individual
	 * 
	 * @param individual
	 *            the individual that will have added the new TextLocator
	 * @param textLocator
	 *            the new TextLocator
	 */
	public void setTextLocator(Individual individual, TextLocator textLocator) {
		assert individual != null && textLocator != null : "setTextLocator can't have any null parameter";
		// An individual keeps one text locator: an old one is removed from both the map and the
		// model before the new one is attached.
		Individual oldTextLocator = getTextLocatorAsIndividual(individual);
		// if there was a reified textLocator
		if (oldTextLocator != null) {
			// remove the annotation from the offset position
			annotationsMap.get(getTextLocator(individual).getOffset()).remove(
					java.net.URI.create(individual.getURI()));
			// remove the old textlocator
			removeTextLocator(individual);
		}

		OntClass textLocatorClass = ontologymanager
				.getClassByURI(java.net.URI.create(locatorsURI.toString()
						+ "#TextLocator"));
		Individual textLocatorInd = ontologymanager
				.createIndividual(textLocatorClass);
		textLocatorInd.addLiteral(ontologymanager.getProperty(java.net.URI
				.create(locatorsURI.toString() + "#offset")), textLocator
				.getOffset());
		textLocatorInd.addLiteral(ontologymanager.getProperty(java.net.URI
				.create(locatorsURI.toString() + "#length")), textLocator
				.getLength());
		textLocatorInd.addLiteral(ontologymanager.getProperty(java.net.URI
				.create(locatorsURI.toString() + "#fromWebPage")),
				textLocator.getWebPage().asFile().getParentFile().getName());
		individual
				.addProperty(
						ontologymanager
								.getProperty(java.net.URI
										.create("urn:tdg-seville-info:InformationExtraction:hasTextLocator")),
						textLocatorInd);

		// Individuals are filed under their own URI, at the front of the list for their offset.
		addToAnnotationsMap(java.net.URI.create(individual.getURI()),
				java.net.URI.create(textLocatorInd.getURI()));
	}

	/**
	 * Set the value of a dataTypeProperty
	 * 
	 * @param statement
	 *            the Statement associated with the DataTypeProperty to set
	 * @param newValue
	 *            the new value for the statement
	 * @return the new Statement for the dataTypeProperty added
	 */
	public Statement setDataTypeProperty(Statement statement, String newValue) {
		// remove the TreeLocators and TextLocators of the old statement
		removeTreeLocator(statement);
		// The locators are removed while the old statement still exists, because removing a text
		// locator looks up its reifications and its offset.
		removeTextLocator(statement);
		statement.remove();
		// The replacement value is a fresh statement with no locators. Callers must set locators
		// on the returned statement again.
		return addDataTypePropertyValue(ontologymanager
				.getIndividual(java.net.URI.create(statement.getSubject()
						.getURI())), getDatatypeProperty(statement
				.getPredicate().getURI()), newValue);
	}

	/**
	 * Removes an Individual from a resultset and its locators
	 * 
	 * @param individual
	 *            the Individual to remove
	 */
	public void removeIndividual(Individual individual) {
		// The map entry is removed before the locators, because getTextLocator needs the locator
		// individual to read the offset.
		Individual oldTextLocator = getTextLocatorAsIndividual(individual);
		// if there was a reified textLocator
		if (oldTextLocator != null) {
			// remove the annotation from the offset position
			annotationsMap.get(getTextLocator(individual).getOffset()).remove(
					java.net.URI.create(individual.getURI()));
		}
		// Locators go first. Deleting the individual first would leave its locator individuals
		// orphaned in the model.
		removeIndividualLocators(individual);
		ontologymanager.deleteIndividual(individual);
	}

	/**
	 * Removes a DatatypeProperty from a resultset and its locators
	 * 
	 * @param statement
	 *            the DatatypeProperty's statement to remove
	 */
	public void removeDataTypeProperty(Statement statement) {
		// Locators are removed before the statement so that its reifications can still be found.
		removeTreeLocator(statement);
		removeTextLocator(statement);
		statement.remove();
	}

	/**
	 * Removes the reified statements related to the textLocator for a given
	 * statement
	 * 
	 * @param statement
	 *            the statement to proceed
	 */
	public void removeTextLocator(Statement statement) {
		Property hasTextLocatorProperty = ontologymanager.getProperty(java.net.URI
				.create("urn:tdg-seville-info:InformationExtraction:hasTextLocator"));
		RSIterator rStmtsItr = ontologymanager.listReifiedStatements(statement);
		ReifiedStatement rStmtToDelete = null;
		// Only the first reification with a text locator is handled. Its entry in annotationsMap
		// is removed before the locator individual is deleted, while the offset can still be read.
		while (rStmtsItr.hasNext() && rStmtToDelete == null) {
			ReifiedStatement rStmt = rStmtsItr.next();
			if (rStmt.getProperty(hasTextLocatorProperty) != null) {
				// remove the annotation from the offset position
				annotationsMap
						.get(getDataTypeTextLocator(statement).getOffset())
						.remove(java.net.URI.create(rStmt.getURI()));
				rStmtToDelete = rStmt;
				String textLocatorURI = rStmt
						.getProperty(hasTextLocatorProperty).getObject()
						.toString();
				rStmt.removeAll(hasTextLocatorProperty);
				ontologymanager.deleteIndividual(java.net.URI
						.create(textLocatorURI));
			}
		}
		if (rStmtToDelete != null) {
			ontologymanager.removeReification(rStmtToDelete);
		}
	}

	/**
	 * Removes all the locators of an individual
	 * 
	 * @param individual
	 *            the individual to remove the Locators
	 */
	protected void removeIndividualLocators(Individual individual) {
		// Unlike removeIndividual, this does not touch annotationsMap. Callers that use it
		// directly leave the individual's offset entry in place.
		removeTextLocator(individual);
		removeTreeLocator(individual);
	}

	/**
	 * Removes the TextLocator for a given individual
	 * 
	 * @param individual
	 *            the individual to proceed
	 */
	public void removeTextLocator(Individual individual) {
		Property hasTextLocatorProperty = ontologymanager.getProperty(java.net.URI
				.create("urn:tdg-seville-info:InformationExtraction:hasTextLocator"));
		// Unlike removeTreeLocator, a hasTextLocator value that does not resolve to an individual
		// is tolerated. Only the link is removed in that case.
		if (individual.getProperty(hasTextLocatorProperty) != null) {
			Statement prop = individual.getProperty(hasTextLocatorProperty);
			Individual textLocator = getTextLocatorAsIndividual(individual);
			if (textLocator != null) {
				textLocator.remove();
			}
			prop.remove();
		}
	}

	/**
	 * Removes a given ObjectProperty statement
	 * 
	 * @param statement
	 *            the ObjectProperty's statement to remove
	 */
	public void removeObjectProperty(Statement statement) {
		statement.remove();
	}

	/**
	 * Keeps annotationsMap in step with the text locators: it reads offset, length and page from
	 * the locator individual, then files the resource under that offset. The locator individual
	 * must already carry offset, length and fromWebPage, because each getProperty(...) result is
	 * dereferenced directly.
	 */
	private void addToAnnotationsMap(java.net.URI resourceURI, java.net.URI textLocatorURI) {
		Property offsetProperty = ontologymanager.getProperty(java.net.URI
				.create(locatorsURI.toString() + "#offset"));
		Property lengthProperty = ontologymanager.getProperty(java.net.URI
				.create(locatorsURI.toString() + "#length"));
		Property webPageProperty = ontologymanager
				.getProperty(java.net.URI.create(locatorsURI.toString()
						+ "#fromWebPage"));
		// read the new text locator
		Individual textLocatorInd = ontologymanager
				.getIndividual(textLocatorURI);
		int offset = textLocatorInd.getProperty(offsetProperty).getInt();
		int length = textLocatorInd.getProperty(lengthProperty).getInt();
		String webPageId = textLocatorInd.getProperty(webPageProperty)
				.getString();
		WebPage webPage = dataset.getWebPage(webPageId);
		TextLocator textLocator = new TextLocator(offset, length,webPage);

		// get annotationsMap by offset position
		getOntModel().setStrictMode(false);
		// Reified statements are typed by a class whose URI ends in "#Statement". They go to the
		// end of the offset's list, and individuals go to the front. So for a given offset the
		// individuals come before the property values annotated at the same position.
		boolean isProperty = ontologymanager.getIndividual(
				resourceURI).getOntClass().getURI().endsWith("#Statement");

		// The map is keyed by the locator offset, so entries sharing an offset share one list. For
		// example, an individual and one of its property values that both start at offset 120 end
		// up in the same list, with the individual first.
		LinkedList<java.net.URI> resources = annotationsMap
				.get(textLocator.getOffset());

		// If this is a new position, created a new list and added into the map
		if (resources == null) {
			resources = new LinkedList<java.net.URI>();
			annotationsMap.put(textLocator.getOffset(), resources);
		}
		// If a resource is added twice for the same offset, it is stored twice. The list does not
		// reject duplicates.
		if (isProperty) {
			resources.addLast(resourceURI);
		} else {
			resources.addFirst(resourceURI);
		}
	}

	/**
	 * Gets the set annotations order by the locators
	 * 
	 * @return all the annotationsMap of a Resultset arrange in a iterator of
	 *         SortedMap objects
	 */
	public SortedMap<Integer, LinkedList<java.net.URI>> getOrderedAnnotations() {
		// This returns the live map, not a copy. Changes made by the caller alter the Resultset's
		// index.
		return annotationsMap;
	}

	public ObjectProperty getObjectProperty(String property) {
		ObjectProperty result = null;
		// Searches the imported ontologies in the order they are listed and stops at the first one
		// that defines the name. Returns null when none of them defines it, including when nothing
		// is imported.
		Iterator<String> importedOnts = resultModel.listImportedOntologyURIs()
				.iterator();
		String currentURI;
		while (importedOnts.hasNext() && result == null) {
			currentURI = importedOnts.next();
			result = getOntModel().getImportedModel(currentURI)
					.getObjectProperty(property);
		}
		return result;
	}

	public DatatypeProperty getDatatypeProperty(String property) {
		DatatypeProperty result = null;
		Iterator<String> importedOnts = resultModel.listImportedOntologyURIs()
				.iterator();
		String currentURI;
		while (importedOnts.hasNext() && result == null) {
			currentURI = importedOnts.next();
			result = getOntModel().getImportedModel(currentURI)
					.getDatatypeProperty(property);
		}
		return result;
	}

	public OntClass getOntClass(String ontClass) {
		OntClass result = null;
		Iterator<String> importedOnts = resultModel.listImportedOntologyURIs()
				.iterator();
		String currentURI;
		while (importedOnts.hasNext() && result == null) {
			currentURI = importedOnts.next();
			result = getOntModel().getImportedModel(currentURI).getOntClass(
					ontClass);
		}
		return result;
	}

	public int getTotalNumberOfIndvs() {
		int result = 0;
		// Counts map entries, not distinct resources: a URI filed twice is counted twice, and
		// individuals without a text locator are not counted.
		for (Integer offset : getOrderedAnnotations().keySet()) {
			LinkedList<java.net.URI> currentList = getOrderedAnnotations().get(
					offset);
			result = result + currentList.size();
		}
		return result;
	}
	
	/*
	 * Method that answers for a given resultset answers a map that referencing
	 * all the individuals by type and all its datatype properties with its text
	 * value
	 */
	public Map<String, List<String>> getIndsContentByType() throws IOException {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		Iterator indsIt;
		OntClass currentOntClass;
		String ontClassURI;
		// Results for each class are merged, so the values of a key that a later class produces
		// too are appended to those of the earlier one.
		Iterator<OntClass> ontClasses = ontologymanager.getOntClasses();
		while (ontClasses.hasNext()) {
			currentOntClass = ontClasses.next();
			ontClassURI = currentOntClass.getURI();
			// avoid this should not be necessary but just in case..
			// it seems that URIs can be null in jena
			if (ontClassURI != null) {
				indsIt = getAllIndividualsByClass(currentOntClass);
				for (Map.Entry<String, List<String>> values : getValues(indsIt).entrySet()) {
					if (result.containsKey(values.getKey()))
						result.get(values.getKey()).addAll(values.getValue());
					else
						result.put(values.getKey(), values.getValue());
				}
			}
		}
		return result;
	}
	
	private Map<String, List<String>> getValues(Iterator indsIt) throws IOException {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		Individual currentInd;
		List indsValues,values;
		StmtIterator stmtIt;
		while (indsIt.hasNext()) {
			currentInd = (Individual) indsIt.next();
			// Keys are local names, so classes or properties from different namespaces that share
			// a local name fall under the same key.
			indsValues = result.get(currentInd.getOntClass().getLocalName());
			if (indsValues == null)
				indsValues = new ArrayList<String>();
			// Individuals without a text locator are skipped entirely, including their property
			// values.
			if (getTextLocator(currentInd) != null) {
				indsValues.add(getTextLocator(currentInd).getContents());
				result.put(currentInd.getOntClass().getLocalName(), indsValues);
				Iterator<DatatypeProperty> propertiesIt = ontologymanager
						.getDataTypeProperties(currentInd.getOntClass());
				DatatypeProperty currentProperty;
				while (propertiesIt.hasNext()) {
					currentProperty = propertiesIt.next();
					if (!result.containsKey(currentProperty.getLocalName()))
						result.put(currentProperty.getLocalName(),
								new ArrayList<String>());
					stmtIt = currentInd.listProperties(currentProperty);
					while (stmtIt.hasNext()) {
						values = result.get(currentProperty.getLocalName());
						// Every value of these properties must have a text-locator reification. A
						// value without one gives null here and throws.
						values.add(getDataTypeTextLocator(stmtIt
								.next()).getContents());
						result.put(currentProperty.getLocalName(), values);
					}
				}
			}
		}
		return result;
	}
}
