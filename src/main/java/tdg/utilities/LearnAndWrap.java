package tdg.utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tdg.cedar.automata.AutomatonRunTime;
import tdg.cedar.datasets.Dataset;
import tdg.cedar.datasets.DatasetPersistence;
import tdg.cedar.datasets.WebPage;
import tdg.cedar.datasets.WebPagePersistence;
import tdg.cedar.factories.AutomatonRunTimeFactory;
import tdg.cedar.factories.LearnerFactory;
import tdg.cedar.tokeniser.Tokeniser;
import tdg.cedar.tokeniser.TokeniserConfig;
import tdg.learners.Learner;
import tdg.learners.LearnerInformation;
import tdg.learners.SkeletonLearner;

public class LearnAndWrap {
	public static void main(String[] args) throws Exception {
		// Arguments in order: tokeniser config file, training dataset folder, folder of pages to
		// wrap, then the classes of the learner, separator to regex, mismatcher, run-time and
		// transition selector; any other count prints usage only.
		if (args.length == 8) {
			Tokeniser tokeniser = new Tokeniser(new TokeniserConfig(new File(args[0])));
			Dataset training = DatasetPersistence.loadDataset(new File(args[1]).toURI());

			// The automaton comes from the annotations; the learner then learns its conditions.
			LearnerInformation learnerInformation = new LearnerInformation();
			SkeletonLearner.learn(learnerInformation, training);
			Learner learner = LearnerFactory.createLearner(args[3], tokeniser, training, args[4], args[5]);
			learner.learnConditions(learnerInformation);
			AutomatonRunTime runTime = AutomatonRunTimeFactory.createAutomatonRunTime(args[6], args[7],
					learnerInformation.getAutomaton());

			// Each page to wrap is the index.html of a subfolder, as in a dataset.
			List<WebPage> webPages = new ArrayList<WebPage>();
			for (File folder : new File(args[2]).listFiles()) {
				File page = new File(folder, "index.html");
				if (page.exists()) {
					webPages.add(WebPagePersistence.loadWebPage(page.toURI(), page.toURI()));
				}
			}
			Dataset extracted = learnerInformation.run(webPages, training.getDescription(), tokeniser, runTime);
			for (WebPage webPage : webPages) {
				System.out.println(webPage.asFile().getParentFile().getName() + "	"
						+ extracted.getResultset(webPage).getIndsContentByType());
			}
		} else {
			System.out.println("Usage: java tdg.utilities.LearnAndWrap tokeniserFile trainingDatasetFolder pagesFolder "
					+ "learner separator2Regex mismatcher automatonRunTime nextTransitionSelector");
		}
	}
}
