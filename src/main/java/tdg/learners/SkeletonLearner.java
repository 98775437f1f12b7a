/*
 * Learns extraction automata from annotated web pages. For each Resultset in a Dataset it takes
 * the located individuals that are not the object of any statement other than one whose predicate
 * ends in #subject. It orders them by text offset and chains them as states of the automaton held
 * in a LearnerInformation. Each transition gets a Separator covering the text between consecutive
 * individuals, and a closing one runs up to the end of the enclosing text. Individuals reached
 * through a state are expanded recursively into the LearnerInformation kept for that state, giving
 * a tree of automata that mirrors the nesting in the ontology model. The same LearnerInformation
 * is mutated across all pages, so later pages extend the automata built from earlier ones.
 */
package tdg.learners;

import com.hp.hpl.jena.ontology.Individual;
import com.hp.hpl.jena.ontology.ObjectProperty;
import com.hp.hpl.jena.ontology.OntClass;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RSIterator;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import tdg.cedar.automata.Automaton;
import tdg.cedar.automata.State;
import tdg.cedar.automata.Transition;
import tdg.cedar.datasets.Dataset;
import tdg.cedar.datasets.WebPage;
import tdg.cedar.resultsets.Resultset;
import tdg.cedar.resultsets.TextLocator;
import tdg.cedar.separators.Separator;

public class SkeletonLearner 
{
    /**
     * Only the Resultset of each entry is used; the WebPage key is not needed because every
     * TextLocator carries its own page.
     */
    public static void learn (LearnerInformation result, Dataset dataset) 
        throws IOException, SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException 
    {
        // the dataset is iterated and the entries of the datasets are processed
        Iterator <Map.Entry <WebPage, Resultset>> entryIt = dataset.Iterator();
        Map.Entry <WebPage, Resultset> currentEntry;
        while (entryIt.hasNext())
        {
            currentEntry = entryIt.next();
            // Every page updates the same result object, so states and separators accumulate
            // across the whole dataset.
            createAutomaton(result, currentEntry.getValue());
        }
    }

    /**
     * Starts one page's recursion with no parent individual, so first-level states are named after
     * classes and the trailing separator runs to the end of the page text.
     */
    private static void createAutomaton (LearnerInformation result, Resultset resultset) 
        throws IOException, SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException 
    {
        // gets all of the located individuals that aren't the target of any property other than subject
        List <Individual> firstLevelIndividuals = getFirstLevelIndividuals(resultset);
        // the current state (the root)
        State state = new State (URI.create("urn:tdg-seville-info:InformationExtraction:Automaton"));
        // and now the recursive part (the LearnerInformation object is updated in each recursive step too)
        updateLearnerInformation (null, result, state, firstLevelIndividuals, resultset);
    }
    
    /**
     * Builds one nesting level and then descends. It sorts the individuals, extends the level's
     * automaton, and collects which non-statement individuals entered which state. For every such
     * individual it recurses into the LearnerInformation stored for that state in the states tree,
     * creating one if the state is new, with the individual as parent and its nested individuals
     * as input.
     */
    private static void updateLearnerInformation (Individual parent, LearnerInformation learnerInformation, State parentState, List <Individual> individuals, Resultset resultset) 
        throws IOException, SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException 
    {
        /* for saving the states which extract it next possible Resultsets (its nested individuals)
           to recursive call to this method for it */        
        Map <State, LinkedList <Individual> > extractedIndividualsByState = new HashMap <State, LinkedList <Individual> > ();
        // to adapt the individual list...
        Map <Integer, LinkedList <Individual> > sortedIndividuals = sortIndividuals (individuals, resultset);
        // now the automaton of the current level is created...
        createAutomaton (parent, learnerInformation, sortedIndividuals, parentState.getDescription(), extractedIndividualsByState, resultset);
        // now, for each nested state...
        Automaton automaton = learnerInformation.getAutomaton();
        // Iterates every state of the automaton, including ones added for earlier pages; states
        // that received no individual in this call have no map entry and are skipped.
        for (State state : automaton.getStates())
        {
            List <Individual> extractedIndByState = extractedIndividualsByState.get(state);
            // LearnerInformation associated with the state
            LearnerInformation statesLearnerInformation = learnerInformation.getStatesTree().get(state);
            // if is a new state...
            if (statesLearnerInformation == null)
                statesLearnerInformation = new LearnerInformation();
            // for each nested individual of the current state, a recursive call to this method is done
            if (extractedIndByState != null){
	            for (Individual currentIndividual : extractedIndByState)
	            {
	                // Recursion stops where an individual has no nested individuals: the empty
	                // list makes the inner createAutomaton add nothing.
	                LinkedList <Individual> extractedByind = getExtractedInds (currentIndividual, resultset);
	                // The child state's LearnerInformation is stored back after each recursive
	                // call, so a freshly created one is kept in the tree.
	                updateLearnerInformation (currentIndividual, statesLearnerInformation, state, extractedByind, resultset);
	                // the new LearnerInformation object is saved again
	                learnerInformation.put (state, statesLearnerInformation);
	            }
            }
        }
    }

    /**
     * Groups individuals by the offset of their text in a TreeMap, so keys come out in ascending
     * page order.
     */
    private static Map <Integer, LinkedList <Individual> > sortIndividuals (List <Individual> individuals, Resultset resultset) 
        throws IOException 
    {
        Iterator <Individual> indItr = individuals.iterator();
        Map <Integer, LinkedList <Individual> > result = new TreeMap <Integer, LinkedList <Individual> > ();
        while (indItr.hasNext())
        {
            Individual current = indItr.next();
            TextLocator textLocator = resultset.getTextLocator(current);
            // The assertion runs only when assertions are enabled; otherwise a missing locator
            // fails at getOffset below with a NullPointerException.
            assert textLocator != null : "The TextLocator can't be null to construct the Automaton";
            // Individuals of a class ending in #Statement are reified statements, which stand for
            // properties rather than entities.
            boolean isProperty = current.getOntClass().getURI().endsWith("#Statement");
            LinkedList<Individual> resources = result.get(textLocator.getOffset());
            if (resources == null)
            {
			    resources = new LinkedList <Individual> ();
                result.put(textLocator.getOffset(), resources);
            }
		    // Within one offset, entities go to the front and statements to the back. Inserting
		    // entity A, statement S and entity B at offset 10 gives [B, A, S], so entities precede
		    // the properties found at the same position.
		    if (isProperty)
			    resources.addLast(current);
		    else
    		    resources.addFirst(current);
        }
        return result;
    }

    /**
     * Flattens the offset-sorted groups into a single list in page order and hands it to
     * createSingleAutomaton. An empty input adds no states or transitions.
     */
    private static void createAutomaton (Individual parent, LearnerInformation learnerInformation, Map <Integer, LinkedList <Individual> > sortedIndividuals, URI classURI, Map <State, LinkedList <Individual> > extractedIndividualsByState, Resultset resultset) 
        throws IOException 
    {
        // update the automaton with the individual
        Automaton resultAutomaton = learnerInformation.getAutomaton();
        // Each level starts from the initial state so the new path does not continue from where a
        // previous page or level left off.
        resultAutomaton.setCurrentState(resultAutomaton.getInitialState());
        Iterator <Integer> offsetIterator = sortedIndividuals.keySet().iterator();
        LinkedList <Individual> IndividualProperties = new LinkedList <Individual>();
        Individual currentIndividual = null;
        while (offsetIterator.hasNext())
        {
            Integer currentOffset = offsetIterator.next();
            Iterator <Individual> individuals = sortedIndividuals.get(currentOffset).iterator();
            while (individuals.hasNext())
            {
                currentIndividual = individuals.next();
                IndividualProperties.add (currentIndividual);
            }
        }
        if (IndividualProperties.size() > 0)
            // create a single Automaton with current individual information and all of their object properties
            createSingleAutomaton (IndividualProperties, classURI, parent, resultset, learnerInformation, extractedIndividualsByState);
    }

    /**
     * Walks the sorted individuals as one path through the automaton. Each individual maps to a
     * state, gets a transition from the current state and becomes the new current state. The text
     * between it and the previous one is recorded as that transition's infix, and a last
     * transition to the final state carries the text after the last individual.
     */
    private static LearnerInformation createSingleAutomaton (LinkedList <Individual> sortedIndividuals, URI uri, Individual parent, Resultset resultset, LearnerInformation result, Map <State, LinkedList <Individual> > extractedIndividualsByState) 
        throws IOException 
    {
        // Starting from the parent makes the first separator measure from the parent's text, or
        // from the page start when there is no parent.
        Individual previousIndividual = parent;
        WebPage webPage = null;
        // updated the automaton with the individual
        Automaton resultAutomaton = result.getAutomaton();
        resultAutomaton.setCurrentState(resultAutomaton.getInitialState());
        Iterator <Individual> individuals = sortedIndividuals.iterator();
        while (individuals.hasNext())
        {
            Individual currentIndividual = individuals.next();
            // for each one, we need to know if it is a Statement
            OntClass currentClass = currentIndividual.getOntClass(false);
            State state;
            /* If it isn't a property (a statement) and there is no parent individual, the
		       State to jump is its class. Else the state is the property linking the parent to it.
		       But, if it is a statement, the state is directly its predicate */
            if (!currentClass.getURI().toString().endsWith("#Statement"))
            {
                // With no parent the state is named after the entity's class; under a parent it is
                // named after a property linking parent to entity, so the same class reached
                // through different properties gives different states.
                if (parent == null)
                    state = resultAutomaton.addState(URI.create(currentClass.getURI()));
                else
                {
                    // The property used to jump into the current individual in this recursion level has to be found
                    StmtIterator stmtIt = resultset.getOntModel().listStatements(parent, null, currentIndividual);
		            // Only the first matching statement is used; if several properties link the
		            // same pair, which one is chosen depends on the model's iteration order.
		            assert stmtIt.hasNext() : "There isn't a property between the parent individual and the current individual to create the extracting State";
		            // any is iterated (the first one)
                    String propertyURI = stmtIt.next().getPredicate().getURI();
                    state = resultAutomaton.addState(URI.create(propertyURI));
                }
                // add the new state and it associated extracted individual
                if (extractedIndividualsByState.get(state) == null)
                    extractedIndividualsByState.put(state, new LinkedList <Individual>());
                // Only entities are recorded here, so only they are expanded by the recursion;
                // statements are leaves.
                extractedIndividualsByState.get(state).add(currentIndividual);
            } else {
                String object = null;
                // Reads the rdf:predicate value of the reified statement as the state name; the
                // null object matches any object, and next() throws if no predicate is present.
                URI propertyURI = URI.create (resultset.getOntModel().listStatements(currentIndividual, resultset.getOntModel().getProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#predicate"), object).next().getObject().toString());
                state = resultAutomaton.addState(propertyURI);
            }
            // the current individual is added to the automaton
            result.addExtractedIndividual(state, currentIndividual);
            // and a transition from the current state to that one is added
            Transition transition = resultAutomaton.addTransition(resultAutomaton.getCurrentState(), state);
            // Moving the current state makes the next transition chain on from this one.
            resultAutomaton.setCurrentState(state);
            // it looks for the suture between the Resultset before the current individual element and the current one
            Separator transitionSeparator = getSeparator (previousIndividual, currentIndividual, resultset);
            // Updated before the infix is stored so the next separator is measured from this
            // individual.
            previousIndividual = currentIndividual;
            result.addInfixToTransition(transition, transitionSeparator);
        }
        // just the part after of the last element
        TextLocator parentsTextLocator;
        if (parent != null)
            parentsTextLocator = resultset.getTextLocator(parent);
        else parentsTextLocator = new TextLocator (0, 0, webPage);
        TextLocator prevTextLoc = resultset.getTextLocator(previousIndividual);
        Transition finalTransition = resultAutomaton.addTransition(resultAutomaton.getCurrentState(), resultAutomaton.getFinalState());
        // The trailing text starts right after the last individual, e.g. offset 40 and length 5
        // give 45.
        int lastOffset = prevTextLoc.getOffset() + prevTextLoc.getLength();
        int lastLength;
        // With a parent at offset 30 and length 30 the trailing text is 30 + 30 − 45 = 15
        // characters; with no parent and a 100-character page it is 100 − 45 = 55.
        if (parent != null)
            lastLength = parentsTextLocator.getOffset() + parentsTextLocator.getLength() - lastOffset;
        else lastLength = prevTextLoc.getWebPage().getText().length() - lastOffset;
        TextLocator resultTextLocator = new TextLocator (lastOffset, lastLength, prevTextLoc.getWebPage());
        // The closing separator has no following individual, which marks it as the text before the
        // end.
        result.addInfixToTransition(finalTransition, new Separator (previousIndividual, null, resultTextLocator));
        // Leaving the automaton in its final state ends this path.
        resultAutomaton.setCurrentState(resultAutomaton.getFinalState());
        // finally, the automaton is updated in the LearnerInformation associated
        result.setAutomaton(resultAutomaton);
        return result;
    }

    /**
     * Returns the Separator whose locator covers the text that leads from the previous individual
     * to the current one.
     */
    private static Separator getSeparator (Individual previous, Individual current, Resultset resultset) 
        throws IOException 
    {
        Separator result;
        TextLocator currentTextLocator = resultset.getTextLocator(current);
        TextLocator prevtextLocator;
        TextLocator resultTextLocator;
        // With no previous individual the span runs from the page start, e.g. current at offset 12
        // gives (0, 12).
        if (previous == null)
        {
            prevtextLocator = new TextLocator(0,0, currentTextLocator.getWebPage());
            int offset = 0;
            int length = currentTextLocator.getOffset();
            resultTextLocator = new TextLocator(offset, length, currentTextLocator.getWebPage());
        }
        else 
        {
            prevtextLocator = resultset.getTextLocator(previous);
            // Identical locators give an empty span at their shared offset.
            if (prevtextLocator.equals(currentTextLocator)) 
            	resultTextLocator = new TextLocator(prevtextLocator.getOffset(), 0, currentTextLocator.getWebPage());
            else if (prevtextLocator.getOffset() <= currentTextLocator.getOffset() && 
            		prevtextLocator.getOffset() + prevtextLocator.getLength() > currentTextLocator.getOffset())
            {
            	int offset = prevtextLocator.getOffset();
	            int length = currentTextLocator.getOffset() - offset;
	            resultTextLocator = new TextLocator(offset, length, currentTextLocator.getWebPage());
            }
            else 
            {
            	// Otherwise the span is the gap after the previous text: previous (10, 5) and
            	// current (20, 3) give (15, 5).
            	int offset  =  prevtextLocator.getOffset() + prevtextLocator.getLength();
            	int length = currentTextLocator.getOffset() - offset;
            	resultTextLocator = new TextLocator(offset, length, currentTextLocator.getWebPage());
            }
        }
        // When the previous text contains the current one, the separator is tied only to the
        // current individual.
        if (prevtextLocator != null && prevtextLocator.contains(currentTextLocator)) 
        	result = new Separator(null, current, resultTextLocator);
        else 
        	result = new Separator (previous, current, resultTextLocator);
        return result;
    }
    
    /**
     * Collects the individuals nested under one individual. Direct object properties yield their
     * target individual; other properties yield the reified statements about that triple, kept
     * only when they have a text locator.
     */
    private static LinkedList <Individual> getExtractedInds (Individual individual, Resultset resultset) 
        throws IOException 
    {
        LinkedList <Individual> result = new LinkedList <Individual> ();
        StmtIterator indPropertiesIt = individual.listProperties();
        while (indPropertiesIt.hasNext())
        {
            Statement currentStmt = indPropertiesIt.next();
            ObjectProperty currentObjProperty = resultset.getOntModel().getObjectProperty(currentStmt.getPredicate().getURI());
            // Locator links are excluded so that only content relations drive the recursion.
            if (currentObjProperty != null && !currentObjProperty.toString().contains("hasTreeLocator") && !currentObjProperty.toString().contains("hasTextLocator"))
            {
            	if (currentObjProperty.isObjectProperty()) {
	                Individual target = resultset.getOntModel().getIndividual(currentStmt.getResource().getURI());
	                result.add (target); 
            	} else {
            		RSIterator rsItr = resultset.getOntModel().listReifiedStatements(currentStmt);
            		while (rsItr.hasNext()) {
            			Individual target = resultset.getOntModel().getIndividual(rsItr.nextRS().getURI());
            			// Statements without a locator are dropped because sortIndividuals needs a
            			// locator for every individual.
            			if (resultset.getTextLocator(target) != null)
            				result.add (target); 
            		}
            	}
            }
        }
        return result;
    }

    /**
     * Selects the roots of one page: individuals that have a text locator and are not the object
     * of any statement except ones whose predicate ends in #subject.
     */
    private static List <Individual> getFirstLevelIndividuals (Resultset resultset) 
        throws IOException 
    {
        List <Individual> result = new ArrayList <Individual> ();
        Iterator <Individual> indIt = resultset.getAllIndividuals();

        Property hasTextLocatorProperty = resultset.getOntModel().getProperty("urn:tdg-seville-info:InformationExtraction:hasTextLocator");
        while (indIt.hasNext())
        {
            Individual currentIndiv = indIt.next();
            if (currentIndiv.getProperty(hasTextLocatorProperty) != null)
            {
                boolean asTarget = false;
                StmtIterator stmtIt1 = resultset.getOntModel().listStatements(null, null, currentIndiv);
                // The scan stops at the first disqualifying statement.
                while (stmtIt1.hasNext() && !asTarget)
                {
                	Statement currentSt = stmtIt1.next();
					Property prop = currentSt.getPredicate();
					// A #subject link comes from a reified statement pointing at its subject, so
					// being referenced only that way still leaves the individual at the top level.
					if (!prop.getURI().endsWith("#subject"))
						asTarget = true;
                    
                }
                if (!asTarget)
                    result.add(currentIndiv);
            }
        }
        return result;
    }
}
