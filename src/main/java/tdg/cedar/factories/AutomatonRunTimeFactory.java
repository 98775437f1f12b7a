/*
 * Builds an AutomatonRunTime by reflection from two class names. The selector class is
 * instantiated through its public no-argument constructor. The runtime class must then offer a
 * public constructor whose parameter types are exactly the selector's direct superclass and the
 * automaton's runtime class, in that order.
 */
package tdg.cedar.factories;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import tdg.cedar.automata.Automaton;
import tdg.cedar.automata.AutomatonRunTime;
import tdg.cedar.automata.NextTransitionSelector;

public class AutomatonRunTimeFactory {
  
  public static AutomatonRunTime createAutomatonRunTime(String automatonRunTimeType, 
      String nextTransSelType, 
      Automaton automaton) 
  throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, 
  InstantiationException, IllegalAccessException, InvocationTargetException, IOException{
    
    Class<?> clazNextTransSelector = Class.forName(nextTransSelType);
    Constructor<?> constructor =  clazNextTransSelector.getConstructor();
    NextTransitionSelector selector = (NextTransitionSelector)constructor.newInstance();
    Class<?> clazAutomaton = Class.forName(automatonRunTimeType);
    // getConstructor matches declared parameter types exactly, so a selector two levels below the
    // declared parameter type is not found.
    constructor = clazAutomaton.getConstructor(clazNextTransSelector.getSuperclass(), automaton.getClass());
    Object[] params = {selector,automaton};
    AutomatonRunTime result = (AutomatonRunTime)constructor.newInstance(params);
    return result;
  }
}
