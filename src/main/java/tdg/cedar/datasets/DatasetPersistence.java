package tdg.cedar.datasets;

import com.hp.hpl.jena.ontology.DatatypeProperty;
import com.hp.hpl.jena.ontology.Individual;
import com.hp.hpl.jena.ontology.OntClass;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

import tdg.cedar.ontolologies.OntologyManager;
import tdg.cedar.resultsets.Resultset;

/**
 * Generates folder structure of datasets.
 */
public class DatasetPersistence {

	/**
	 * It writes the resultsets contained in dataset to disk and creates an OWL file
	 * containing the metadata associated to dataset
	 * 
	 * @param dataset
	 *            Dataset instance
	 * @param folderPath
	 *            It points to folder that would contain de folder structure for the
	 *            dataset
	 * @throws IOException
	 *             It can happen when an error occurs reading/writing from/to disk
	 */
	public static void saveDataset(Dataset dataset, URI folderPath) throws IOException {
		// The ontology base URI comes from a "paths.properties" resource resolved relative to the
		// Dataset class package; the lookup keys below append "#descriptionURI" and "#Dataset" to
		// it.
		Properties properties = new Properties();
		try (InputStream paths = dataset.getClass().getResourceAsStream("paths.properties")) {
			properties.load(paths);
		}

		File folder = new File(folderPath);
		URI datasetOntURI = URI.create(properties.getProperty("datasetURI"));
		OntologyManager datasetOntologymanager = new OntologyManager(datasetOntURI);
		DatatypeProperty hasURI = datasetOntologymanager
				.getdataTypeProperty(URI.create(datasetOntURI.toASCIIString() + "#descriptionURI"));
		OntClass DatasetClass = datasetOntologymanager
				.getClassByURI(URI.create(datasetOntURI.toASCIIString() + "#Dataset"));

		// Each resultset is written as "index.owl" beside its cached page, so the page's folder
		// must already exist or be creatable; loadDataset relies on this layout to pair pages with
		// resultsets.
		for (Iterator<Map.Entry<WebPage, Resultset>> entryIt = dataset.Iterator(); entryIt.hasNext();) {
			Map.Entry<WebPage, Resultset> currentEntry = entryIt.next();
			File webPageFile = new File(currentEntry.getKey().getCachedURI());
			File parentFile = webPageFile.getParentFile();

			File resultFile = new File(parentFile, "index.owl");
			FileOutputStream foutDataset = FileUtils.openOutputStream(resultFile);
			currentEntry.getValue().getOntModel().write(foutDataset);
			foutDataset.close();
		}

		// Save Dataset object (its description URI)
		OntModel result = ModelFactory.createOntologyModel(OntModelSpec.OWL_MEM);
		// Only the description URI is stored in dataset.owl; the entries are rebuilt on load by
		// scanning subfolders.
		Individual datasetInd = result.createIndividual(DatasetClass);
		datasetInd.addLiteral(hasURI, dataset.getDescription().toASCIIString());
		File resultFile = new File(folder, "dataset.owl");
		FileOutputStream foutDataset = FileUtils.openOutputStream(resultFile);
		result.write(foutDataset);
		foutDataset.close();
	}

	/**
	 * Loads a dataset from disk
	 * 
	 * @param folderPath
	 *            It points to folder that contains the folder structure for the
	 *            dataset
	 * @return A Dataset instance
	 * @throws IOException
	 *             It can happen when an error occurs reading/writing from/to disk
	 */
	public static Dataset loadDataset(URI folderPath) throws IOException {
		Properties properties = new Properties();
		try (InputStream paths = Dataset.class.getResourceAsStream("paths.properties")) {
			properties.load(paths);
		}
		File folder = new File(folderPath);
		Dataset result = null;

		URI datasetOntURI = URI.create(properties.getProperty("datasetURI"));
		OntologyManager datasetOntOntManager = new OntologyManager(datasetOntURI);
		OntClass datasetClass = datasetOntOntManager.getClassByURI(URI.create(datasetOntURI.toASCIIString() + "#Dataset"));
		DatatypeProperty hasURI = datasetOntOntManager
				.getDatatypePropertyByURI(URI.create(datasetOntURI.toASCIIString() + "#descriptionURI"));

		File datasetFile = new File(folder, "dataset.owl");
		// Assertions are off by default, so a missing file is not reported here when run without
		// -ea.
		assert datasetFile.exists() : "Dataset file can't be found at:" + folder.toURI();
		OntologyManager datasetFileOntManager = new OntologyManager(datasetFile.toURI());
		Iterator<Individual> datasetsIt = datasetFileOntManager.getAllIndividualsByClass(datasetClass);
		// Only the first Dataset individual is read; any others in the file are ignored. If there
		// is none, result stays null and the loop below fails on the first folder holding
		// "index.owl".
		if (datasetsIt.hasNext() && result == null) {
			Individual currentDataset = datasetsIt.next();
			URI description = URI.create(datasetFileOntManager.getDatatypePropertyValue(currentDataset, hasURI));
			result = new Dataset(description);
		}

		// Every subfolder holding both "index.html" and "index.owl" becomes one entry; folders
		// missing either file are skipped silently.
		for (File currentFile : folder.listFiles()) {
			if (currentFile.isDirectory()) {
				Resultset resultset = null;
				WebPage webPage = null;
				File[] contentFiles = currentFile.listFiles();
				// Stops scanning a folder once both files have been found.
				for (int j = 0; j < contentFiles.length && (resultset == null || webPage == null); j++) {
					if (webPage == null && contentFiles[j].getName().equals("index.html")) {
						// The local file URI is passed as both arguments, so the loaded page's web
						// URI is its cached file, not the URI it was downloaded from.
						webPage = WebPagePersistence.loadWebPage(contentFiles[j].toURI(), contentFiles[j].toURI());
					}
					if (resultset == null && contentFiles[j].getName().equals("index.owl")) {
						resultset = new Resultset(result.getDescription(),
								new OntologyManager(contentFiles[j].toURI()).getOntModel(), result);
						// The resultset URI is built from the folder name, for example folder
						// "abc" gives "urn:tdg-seville-info:abc".
						resultset.setResultsetURI(URI.create("urn:tdg-seville-info:" + currentFile.getName()));
					}
				}

				if (webPage != null && resultset != null) {
					result.addEntry(webPage, resultset);
				}
			}
		}

		return result;
	}

	/**
	 * Combines some datasets into one. It copies the resources contained in those
	 * datasets to the result folder.
	 * 
	 * @param datasetURIsList
	 *            List of URIs to the datasets to combine
	 * @param resultPath
	 *            Folder path
	 * @throws IOException
	 *             It can happen when an error occurs reading/writing from/to disk
	 */
	public static void amalgamateDatasets(List<URI> datasetURIsList, URI resultPath) throws IOException {
		List<Dataset> datasets = new ArrayList<Dataset>();
		Dataset result = null;
		File resultFolder = new File(resultPath);

		// All datasets are fully loaded before any copying starts, so a failing load leaves the
		// result folder untouched.
		for (URI currentdatasetURI : datasetURIsList) {
			datasets.add(loadDataset(currentdatasetURI));
		}

		for (Dataset currentDataset : datasets) {
			if (result == null) {
				// The combined dataset takes the description of the first dataset in the list. An
				// empty list leaves result null.
				result = new Dataset(currentDataset.getDescription());
			}

			for (Iterator<Map.Entry<WebPage, Resultset>> iterator = currentDataset.Iterator(); iterator.hasNext();) {
				Map.Entry<WebPage, Resultset> currentEntry = iterator.next();
				WebPage currentWebPage = currentEntry.getKey();
				File contentFolder = currentWebPage.asFile().getParentFile();
				// Content folders are copied by name only; two source datasets with the same
				// folder name overwrite each other in the result, with the later one winning.
				File resultContentFolder = new File(resultFolder, contentFolder.getName());
				FileUtils.copyDirectory(contentFolder, resultContentFolder, true);

				// The entry keeps the original WebPage, whose cached URI still points into the
				// source dataset folder, so saveDataset writes index.owl there rather than into
				// the copied folder.
				result.addEntry(currentWebPage, currentEntry.getValue());
			}
		}

		saveDataset(result, resultPath);
	}
}
