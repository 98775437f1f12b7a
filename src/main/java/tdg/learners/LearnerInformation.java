/*
 * Holds what is learned for one automaton, and through statesTree a tree of nested
 * LearnerInformation objects keyed by the state each hangs from. It also keeps the infix separator
 * lists for each transition and the individuals extracted at each state. put and
 * addInfixToTransition assert that their state or transition belongs to the current automaton, so
 * setAutomaton has to come before them. The run methods build a new Dataset and give each web page
 * its own resultset. They tokenise the page's text view and hand everything, together with this
 * object, to an AutomatonRunTime.
 */
package tdg.learners;

import com.hp.hpl.jena.ontology.Individual;
import com.hp.hpl.jena.ontology.ObjectProperty;

import gnu.regexp.REException;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import tdg.cedar.automata.Automaton;
import tdg.cedar.automata.AutomatonRunTime;
import tdg.cedar.automata.State;
import tdg.cedar.automata.Transition;
import tdg.cedar.datasets.Dataset;
import tdg.cedar.datasets.TextView;
import tdg.cedar.datasets.WebPage;
import tdg.cedar.resultsets.Resultset;
import tdg.cedar.separators.Separator;
import tdg.cedar.separators.SeparatorList;
import tdg.cedar.tokeniser.TokenList;
import tdg.cedar.tokeniser.Tokeniser;

public class LearnerInformation {

	protected Automaton automaton;

	// next element -> embedded categories
	protected Map<State, LearnerInformation> statesTree;
	
	// guarda los individuos extraidos por el automaton
	protected Map<State, List<Individual>> extractedIndvs; 

	/**
	 * Keyed by transition. A list exists only for transitions passed to addInfixToTransition, and
	 * Learner passes the possibly null lookup straight to learnCondition.
	 */
	protected HashMap<Transition, SeparatorList> infixes;

	/**
	 * Read here only by toString, which looks up the property linking this object to each child; a
	 * child with no entry prints as null.
	 */
	protected Map<LearnerInformation, ObjectProperty> relation;

	/**
	 * run does not use this field; it takes its own tokeniser argument.
	 */
	protected Tokeniser tokeniser;

	public LearnerInformation() {
		this.automaton = new Automaton();
		this.statesTree = new HashMap<State, LearnerInformation>();

		this.infixes = new HashMap<Transition, SeparatorList>();
		this.relation = new HashMap<LearnerInformation, ObjectProperty>();
		this.extractedIndvs = new HashMap<State, List<Individual>>();
	}

	/**
	 * Any child already stored for the state is replaced.
	 */
	public void put(State state, LearnerInformation lInf) {
		assert this.automaton.getStates().contains(state) : "Can't add to the map a state that doesn't belong to the automaton.";
		this.statesTree.put(state, lInf);
	}

	public void addInfixToTransition(Transition transition, Separator infix) {
		assert this.automaton.getTransitions().contains(transition) : "Can't add to the map a transition that doesn't belong to the automaton.";

		SeparatorList currentInfixList = this.infixes.get(transition);

		// The list is created on first use and put back on every call, so the first infix for a
		// transition creates its entry.
		if (currentInfixList == null)
			currentInfixList = new SeparatorList();
		currentInfixList.add(infix);
		this.infixes.put(transition, currentInfixList);

	}

	public void addInfixToTransition(Transition transition,
			SeparatorList infixList) {
		assert this.automaton.getTransitions().contains(transition) : "Can't add to the map a transition that doesn't belong to the automaton.";

		SeparatorList currentInfixList = this.infixes.get(transition);

		if (currentInfixList == null)
			currentInfixList = new SeparatorList();

		// A null infixList still leaves an empty list stored for the transition, so later lookups
		// return an empty list rather than null.
		if (infixList != null)
			currentInfixList.addAll(infixList);
		this.infixes.put(transition, currentInfixList);
	}

	public Automaton getAutomaton() {
		return this.automaton;
	}

	public Tokeniser getTokeniser() {
		return this.tokeniser;
	}

	public void setTokeniser(Tokeniser tokeniser) {
		this.tokeniser = tokeniser;
	}

	public String toString() {

		StringBuffer result = new StringBuffer(this.automaton.toString())
				.append(" compuesta por: ").append(statesTree.keySet().size())
				.append(" automatas \n");
		result.append("infixes:").append(this.getInfixes()).append("\n");

		// imprimo los estados terminales y los individuos extraidos en
		// cada uno de ellos
		Iterator<State> statesIt1 = this.extractedIndvs.keySet().iterator();
		// Only states that have received at least one extracted individual are listed.
		while (statesIt1.hasNext()) {
			State currentState = statesIt1.next();
			result.append("State:").append(currentState).append(" extractes:")
					.append(extractedIndvs.get(currentState).size()).append(
							"\n");
		}

		Iterator<State> statesIt = this.statesTree.keySet().iterator();
		while (statesIt.hasNext()) {
			State currentState = statesIt.next();
			LearnerInformation currentEmbCat = this.statesTree
					.get(currentState);
			result.append("Property: ").append(this.relation.get(currentEmbCat));
			// Appending the child calls its toString, so the text covers the whole tree below this
			// object.
			result.append("For state: ").append(currentState).append(" :").append(currentEmbCat);
		}

		return result.append("\n").toString();
	}

	public Map<State, LearnerInformation> getStatesTree() {
		return statesTree;
	}

	public HashMap<Transition, SeparatorList> getInfixes() {
		return infixes;
	}

	/**
	 * Entries already in statesTree and infixes are kept as they are.
	 */
	public void setAutomaton(Automaton automaton) {
		this.automaton = automaton;
	}

	public void addExtractedIndividual(State state, Individual indv) {
		List<Individual> extracts = this.extractedIndvs.get(state);

		if (extracts == null) {
			extracts = new LinkedList<Individual>();
			this.extractedIndvs.put(state, extracts);
		}

		extracts.add(indv);
	}
	
	/**
	 * indvs must not be null, because addAll on a null collection throws.
	 */
	public void addExtractedIndividuals(State state, List<Individual> indvs) {
		List<Individual> extracts = this.extractedIndvs.get(state);

		if (extracts == null) {
			extracts = new LinkedList<Individual>();
			this.extractedIndvs.put(state, extracts);
		}

		extracts.addAll(indvs);
	}

	public Dataset run(List<WebPage> webPages, URI ontDescription,
			Tokeniser tokeniser, AutomatonRunTime autoRnTm) throws REException,
			IOException {

		Dataset result = new Dataset(ontDescription);

		Iterator<WebPage> webPagesIt = webPages.iterator();

		while (webPagesIt.hasNext()) { // para cada web page
			WebPage webPage = webPagesIt.next();
			// Each page gets a fresh stack, so individuals pending on one page never carry over
			// into the next.
			Stack<Individual> stack = new Stack<Individual>();

			// agrego un resultset al dataset
			Resultset resultset = result.createResultset(webPage);
			// The page's ontology model loads its imports, has dynamic imports enabled and strict
			// mode turned off before the runtime receives the resultset.
			resultset.getOntModel().loadImports();
			resultset.getOntModel().setDynamicImports(true);
			resultset.getOntModel().setStrictMode(false);

			// creo la textView y el token de list
			TextView textView = new TextView(webPage);
			TokenList tokenList = tokeniser.tokenise(textView.getText());

			autoRnTm.run(textView, resultset, this, stack, tokenList);
		}

		return result;
	}

	/**
	 * Takes the same steps for a single page but returns only its resultset, not the Dataset built
	 * around it.
	 */
	public Resultset run(WebPage webPage, URI ontDescription,
			Tokeniser tokeniser, AutomatonRunTime autoRnTm) throws REException,
			IOException {

		Dataset result = new Dataset(ontDescription);

		Stack<Individual> stack = new Stack<Individual>();

		// agrego un resultset al dataset
		Resultset resultset = result.createResultset(webPage);
		resultset.getOntModel().loadImports();
		resultset.getOntModel().setDynamicImports(true);
		resultset.getOntModel().setStrictMode(false);

		// creo la textView y el token de list
		TextView textView = new TextView(webPage);
		TokenList tokenList = tokeniser.tokenise(textView.getText());

		autoRnTm.run(textView, resultset, this, stack, tokenList);

		return resultset;
	}

	/**
	 *
	 * @PRE el dataset a correr el automata no tiene resultsets --> Recorre
	 *      todos los resultsets del Dataset con el automata y devuelve un nuevo
	 *      Dataset con los resultados.
	 *
	 * @param dataset
	 *            el dataset al que se quiere correr el automata
	 * @param tokeniser
	 *            el tokeniser a usar
	 * @param autoRnTm
	 *            la especificacion a interpretar
	 * @return El dataset con los resultados del automata
	 */
	public Dataset run(Dataset dataset, Tokeniser tokeniser,
			AutomatonRunTime autoRnTm) throws REException, IOException {

		// Only the web pages are kept from the entries. The existing resultsets are not used, and
		// the result is a new Dataset that shares only the description.
		Iterator<java.util.Map.Entry<WebPage, Resultset>> itr = dataset
				.Iterator();
		List<WebPage> webPages = new ArrayList<WebPage>();

		while (itr.hasNext()) {
			Map.Entry<WebPage, Resultset> currentEntry = itr.next();
			webPages.add(currentEntry.getKey());
		}
		Dataset result = this.run(webPages, dataset.getDescription(), tokeniser,
				autoRnTm);

		return result;
	}
}
