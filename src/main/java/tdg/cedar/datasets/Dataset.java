/*
 * Groups extraction results for web pages under one description ontology and indexes each
 * Resultset three ways: by page, by resultset URI, and by the name of the folder holding the
 * page's file. createResultset gives each page a fresh in-memory OWL model. That model imports the
 * description ontology and a locators ontology named in paths.properties, and adds hasTreeLocator
 * and hasTextLocator properties whose domains are the description's classes and properties.
 * getAmalgamatedResultsets joins all per-page models under one model. The cardinality and property
 * queries read the description ontology.
 */
package tdg.cedar.datasets;

import com.hp.hpl.jena.ontology.DatatypeProperty;
import com.hp.hpl.jena.ontology.ObjectProperty;
import com.hp.hpl.jena.ontology.OntClass;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.ontology.OntProperty;
import com.hp.hpl.jena.ontology.Ontology;
import com.hp.hpl.jena.ontology.Restriction;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import tdg.cedar.ontolologies.OntologyManager;
import tdg.cedar.resultsets.Resultset;

public class Dataset {

	/**
	 * Page-to-resultset index. createResultset, addEntry and RemoveResultset keep the three maps
	 * in step.
	 */
	protected Map<WebPage, Resultset> map;
	
	protected Map<URI, Resultset> resultsetMap;

	protected URI description;
	
	/**
	 * Manager for the model most recently built by createOntModel; each call replaces it.
	 */
	protected OntologyManager newDatasetmanager;
	
	protected OntologyManager descriptionOntologyManager;

	/**
	 * Base URI of the locators ontology. Its TreeLocator and TextLocator classes give the ranges
	 * of the two locator properties.
	 */
	protected URI locatorsURI; 

	/**
	 * Keyed by the name of the directory containing the page's file. Pages whose files sit in
	 * folders of the same name share one key, and the later page wins.
	 */
	protected Map<String, WebPage> webPageMap;
	
	public Dataset(URI descriptionURI) throws IOException {
		
		// The assert runs only when assertions are enabled.
		assert descriptionURI != null : "descriptionURI in the Dataset Constructor can't be null";
	
		Properties properties = new Properties();

		
		// paths.properties is resolved relative to this class's package. If the file is absent the
		// stream is null and load throws. The stream is closed either way.
		try (InputStream paths = getClass().getResourceAsStream("paths.properties")) {
			properties.load(paths);
		}
		
		String locators = properties.getProperty("LocatorsURI");
		assert locators != null : "LocatorsURI defined in the properties file can't be null";
		locatorsURI = URI.create(locators);
		
		description = descriptionURI;
		
		map = new HashMap<WebPage, Resultset>();
		resultsetMap = new HashMap<URI, Resultset>();
		webPageMap = new HashMap<String, WebPage>();
		
		// Loads the description ontology here; each createOntModel call later replaces this
		// manager with a new one for the same URI.
		descriptionOntologyManager = new OntologyManager(descriptionURI);
	}
		
	public Resultset createResultset(WebPage webPage) throws IOException {
		assert webPage != null : "Can't add an entry to the dataset (addResultset) with a null webPage";
		// Each resultset gets its own model, so resultsets hold their individuals separately until
		// getAmalgamatedResultsets joins them.
		Resultset result = new Resultset(this.getDescription(), createOntModel(), this);
		map.put(webPage, result);
		resultsetMap.put(result.getResultsetURI(), result);
		// Uses the page's parent folder name, the same key that getWebPage and RemoveResultset
		// use.
		webPageMap.put(webPage.asFile().getParentFile().getName(),webPage);	
		return result;
	}
	
	public void addEntry(WebPage webPage, Resultset resultset) {
		assert webPage != null && resultset!= null : "can't add an entry to the dataset with a null value.";
		map.put(webPage, resultset);
		webPageMap.put(webPage.asFile().getParentFile().getName(),webPage);	
		resultsetMap.put(resultset.getResultsetURI(), resultset);
	}
	
	public URI getDescription(){
		return description;
	}
	
	public Iterator<Map.Entry<WebPage,Resultset>> Iterator() {
		// Returns an iterator over map's live entry set, not a copy.
		Iterator<Map.Entry<WebPage,Resultset>> result = map.entrySet().iterator();
		return result;
	}
	
	public Resultset getAmalgamatedResultsets() throws IOException {
		
		// Each page model is added as a submodel, so the union model reads through to it instead
		// of holding its own copy of the statements.
		OntModel resultOntModel = ModelFactory.createOntologyModel(OntModelSpec.OWL_MEM);
		
		Iterator<Map.Entry<WebPage, Resultset>> entryIt = this.Iterator(); 
		
		while (entryIt.hasNext()) {
			Resultset current = entryIt.next().getValue();
			resultOntModel.addSubModel(current.getOntModel());
		}
		// The joined resultset is not added to map or resultsetMap, so getAllResultsets does not
		// return it.
		Resultset result = new Resultset(this.getDescription(), resultOntModel, this);		
		
		return result;
	}

	
	public Iterator<OntClass> getClasses() {
		return descriptionOntologyManager.getOntClasses();
	}

	
	public Resultset getResultset(WebPage webPage) {
		return map.get(webPage);
	}
	
	/**
	 * Returns the first max-cardinality restriction of ontClass found on the property in the
	 * description ontology. Returns 0 when there is none.
	 */
	public int getMaxCardinality(OntClass ontClass, OntProperty property) {
		int result = 0;
		
		ExtendedIterator<Restriction> restIt = descriptionOntologyManager.getRestrictions(); 
		while(restIt.hasNext()) {
			Restriction current = restIt.next();
			if(current.isMaxCardinalityRestriction() && current.getOnProperty().equals(property) && ontClass.hasSuperClass(current)) {
				result = current.asMaxCardinalityRestriction().getMaxCardinality();
				break;
			}
		}
		return result;
	}

	/**
	 * Same search as getMaxCardinality, but for min-cardinality restrictions. It also returns 0
	 * when none matches, so a missing restriction and an explicit minimum of 0 look the same.
	 */
	public int getMinCardinality(OntClass ontClass, OntProperty property) {
		int result = 0;
		
		ExtendedIterator<Restriction> restIt = descriptionOntologyManager.getRestrictions(); 
		while(restIt.hasNext()) {
			Restriction current = restIt.next();
			if(current.isMinCardinalityRestriction() && current.getOnProperty().equals(property) && ontClass.hasSuperClass(current)) {
				result = current.asMinCardinalityRestriction().getMinCardinality();
				break;
			}
		}
		return result;
	}
	
	public Iterator<ObjectProperty> getObjectProperties(OntClass ontClass) {
		assert ontClass != null : "Can't getObjectProperties for a null ontClass";
		return descriptionOntologyManager.getObjectProperties(ontClass);
	}

	public Iterator<DatatypeProperty> getDatatypeProperties(OntClass ontClass) {
		assert ontClass != null : "Can't getDatatypeProperties for a null ontClass";
		return descriptionOntologyManager.getDataTypeProperties(ontClass);
	}
	
	/**
	 * map.get returns null for an unknown page, so this throws.
	 */
	public void RemoveResultset(WebPage webPage) {
		resultsetMap.remove(map.get(webPage).getResultsetURI());
		map.remove(webPage);
		webPageMap.remove(webPage.asFile().getParentFile().getName());
	}

	private OntModel createOntModel() throws IOException {
		OntModel result;
		
		result = ModelFactory.createOntologyModel(OntModelSpec.OWL_MEM);
		
		// Shared prefix for the new ontology URI, the two locator property URIs and the
		// restriction URIs.
		StringBuffer base = new StringBuffer("urn:tdg-seville-info:InformationExtraction:");

		// Takes the file name between the last slash and the last dot; for example,
		// /onto/books.owl gives start 6 and end 11, so the name is books. If there is no dot after
		// the last slash, the whole path is used.
		int ontologyNameStart = this.getDescription().getPath().lastIndexOf('/') + 1;
		int ontologyNameEnd = this.getDescription().getPath().lastIndexOf('.');
		String resultOntologyName;
		if(ontologyNameEnd > ontologyNameStart) {
			resultOntologyName = this.getDescription().getPath().substring(ontologyNameStart, ontologyNameEnd);
		} else {
			resultOntologyName = this.getDescription().getPath();
		}
		
		
		// A random UUID suffix gives each resultset model its own ontology URI, such as the base
		// followed by booksResultset and the UUID.
		String newOntologyPath = base + resultOntologyName + "Resultset" + UUID.randomUUID().toString();
		
		result.setNsPrefix("ResultsetURI", newOntologyPath);
		
		Ontology modelOntology = result.createOntology(newOntologyPath);
		
		modelOntology.addImport(result.createResource(this.getDescription().toString()));
		modelOntology.addImport(result.createResource(locatorsURI.toString()));
		
		// Imports must be loaded before the locator classes can be looked up below.
		result.loadImports();
		
		newDatasetmanager = new OntologyManager(result);
		
		URI treeLocatorClassURI = URI.create(locatorsURI.toString() + "#TreeLocator");
		URI textLocatorClassURI = URI.create(locatorsURI.toString() + "#TextLocator");
		
		OntClass treeLocatorClass = newDatasetmanager.getClassByURI(treeLocatorClassURI);
		OntClass textLocatorClass = newDatasetmanager.getClassByURI(textLocatorClassURI);
		
		assert treeLocatorClass != null && textLocatorClass != null : "The given locators ontology doesn't contain the correct classes (TreeLocator and TextLocator)";

		// The property URIs are fixed under base, so every resultset model declares the same two
		// properties.
		URI hasTreeLocatorPropertyURI = URI.create(base + "hasTreeLocator");
		URI hasTextLocatorPropertyURI = URI.create(base + "hasTextLocator");

		
		ObjectProperty hasTreeLocatorProperty = newDatasetmanager.createObjectProperty(hasTreeLocatorPropertyURI);
		ObjectProperty hasTextLocatorProperty = newDatasetmanager.createObjectProperty(hasTextLocatorPropertyURI);
		
		
		hasTreeLocatorProperty.addRange(treeLocatorClass);
		hasTextLocatorProperty.addRange(textLocatorClass);
		// Reloads the description ontology into a new manager each time a model is created.
		descriptionOntologyManager = new OntologyManager(this.getDescription());
		
		Iterator<OntClass> descriptionOntclassesIterator = descriptionOntologyManager.getOntClasses();
		// Restrictions and the class whose local name is Thing are skipped; every other
		// description class becomes a domain of both properties.
		loop:
			while(descriptionOntclassesIterator.hasNext()) {
				OntClass current = descriptionOntclassesIterator.next();
				if(current.isRestriction()) {
					continue loop;
				}
				if(current.getLocalName().equals("Thing")) {
					continue loop;
				}
				hasTreeLocatorProperty.addDomain(current);
				hasTextLocatorProperty.addDomain(current);
			}
			// Each call creates a cardinality-1 restriction under a fresh UUID-based URI.
			newDatasetmanager.createCardinalityRestriction(base.toString() + UUID.randomUUID(), hasTreeLocatorProperty, 1);
			newDatasetmanager.createCardinalityRestriction(base.toString() + UUID.randomUUID(), hasTextLocatorProperty, 1);
			
			// Every description property is also added as a domain of both locator properties, on
			// top of the classes above.
			Iterator<OntProperty> DescriptionPropertiesIterator = descriptionOntologyManager.listAllOntProperties();
			while(DescriptionPropertiesIterator.hasNext()) {
				OntProperty next = DescriptionPropertiesIterator.next();
				hasTreeLocatorProperty.addDomain(next);
				hasTextLocatorProperty.addDomain(next);
			}
				
			return result;
	}


	/**
	 * The key is the parent folder name of the page file, as stored by createResultset and
	 * addEntry.
	 */
	public WebPage getWebPage(String webPage) {
		return webPageMap.get(webPage);
	}

	public List<Resultset> getAllResultsets() {
		// Returns a copy, so callers can change the list without touching the index.
		return new ArrayList<Resultset>(resultsetMap.values());
	}

	public Set<WebPage> getallWebPages() {
		// Returns the live key set of map, not a copy.
		return map.keySet();
	}
}
