/*
 * Loads the training folder, learns the automaton skeleton, then lets a learner chosen by class
 * name add transition conditions. wrap builds a run time over that automaton and runs it on one
 * page together with the books ontology. Each call builds the tokeniser anew from the same
 * configuration.
 */
package tdg.learners;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import tdg.cedar.automata.AutomatonRunTime;
import tdg.cedar.datasets.Dataset;
import tdg.cedar.datasets.DatasetPersistence;
import tdg.cedar.datasets.WebPagePersistence;
import tdg.cedar.factories.AutomatonRunTimeFactory;
import tdg.cedar.factories.LearnerFactory;
import tdg.cedar.tokeniser.Tokeniser;
import tdg.cedar.tokeniser.TokeniserConfig;

/**
 * Learns wrappers from the training set that Books.writeTrainingSet saves in a folder, and runs
 * them, as LearnAndWrap joins the parts.
 */
public class Wrappers {

	/**
	 * Resolved against the working directory, so callers run two folders below the one holding
	 * config.
	 */
	static Tokeniser tokeniser() throws Exception {
		return new Tokeniser(new TokeniserConfig(new File("../../config/TextTagTokeniser.xml")));
	}

	public static LearnerInformation learn(File root, String learnerType, String sep2regexType,
			String mismatcherType) throws Exception {
		Dataset training = DatasetPersistence.loadDataset(new File(root, "train").toURI());
		LearnerInformation result = new LearnerInformation();
		// SkeletonLearner.learn stores the automaton in result, and learnConditions then works on
		// that same object.
		SkeletonLearner.learn(result, training);
		LearnerFactory.createLearner(learnerType, tokeniser(), training, sep2regexType, mismatcherType)
				.learnConditions(result);
		return result;
	}

	/**
	 * Wraps root/wrap/page/index.html and answers what was extracted, each list sorted.
	 */
	public static Map<String, List<String>> wrap(LearnerInformation learnerInformation, File root, String page,
			String runTimeType, String selectorType) throws Exception {
		AutomatonRunTime runTime = AutomatonRunTimeFactory.createAutomatonRunTime(runTimeType, selectorType,
				learnerInformation.getAutomaton());
		File file = new File(root, "wrap/" + page + "/index.html");
		Map<String, List<String>> result = learnerInformation.run(WebPagePersistence.loadWebPage(file.toURI(),
				file.toURI()), new File(root, "books.owl").toURI(), tokeniser(), runTime).getIndsContentByType();
		// Sorting in place makes comparisons independent of the order the run found values in.
		for (List<String> values : result.values()) {
			Collections.sort(values);
		}
		return result;
	}
}
