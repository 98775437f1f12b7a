/*
 * Builds a Learner by reflection from three class names. The separator-to-regex class needs a
 * public constructor taking exactly the tokeniser's runtime class, and the mismatcher class needs
 * a public no-argument one. The learner class needs a constructor taking the tokeniser's and
 * dataset's runtime classes followed by the direct superclasses of the other two classes. The
 * newly built sep2regex and mismatcher are passed to it with the given tokeniser and dataset.
 */
package tdg.cedar.factories;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import tdg.cedar.datasets.Dataset;
import tdg.cedar.mismatches.Mismatcher;
import tdg.cedar.separators.Separator2Regex;
import tdg.cedar.tokeniser.Tokeniser;
import tdg.learners.Learner;

public class LearnerFactory {

  public static Learner createLearner(String className, Tokeniser tokeniser, Dataset dataset, String sep2regxType, String mismatcherType )
  throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, 
  IllegalAccessException, InvocationTargetException{
    
    Class<?> clazSep2Regx = Class.forName(sep2regxType);
    Class<?> clazMismatcher = Class.forName(mismatcherType);
    Class<?> clazLearner = Class.forName(className);
    
    Constructor<?> constructor =  clazSep2Regx.getConstructor(tokeniser.getClass());
    Object[] params = {tokeniser};
    Separator2Regex sep2Regex = (Separator2Regex)constructor.newInstance(params);

    constructor = clazMismatcher.getConstructor();
    Mismatcher mismatcher = (Mismatcher)constructor.newInstance();

    constructor = clazLearner.getConstructor(tokeniser.getClass(), dataset.getClass(), 
        clazSep2Regx.getSuperclass(), clazMismatcher.getSuperclass());
    Object[] params2 = {tokeniser, dataset, sep2Regex, mismatcher};
    Learner result = (Learner)constructor.newInstance(params2);
    return result;
    
  }
  
  
}
