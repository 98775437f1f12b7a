/*
 * Wraps a linked list of Separator objects and passes each list operation straight through to it.
 * getSeparators returns the backing list itself and subList returns a view of it, so changes made
 * through either show up in this object.
 */
package tdg.cedar.separators;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A list of separators.
 *
 */
public class SeparatorList {
	
	protected LinkedList<Separator> separators;
	
	public SeparatorList(){
		separators = new LinkedList<Separator>();
	}
	
	
	public boolean add(Separator sep){
		return (this.separators.add(sep)); 
	}
	
	public boolean addAll(SeparatorList sep)
	{
		 return (this.separators.addAll(sep.getSeparators()));  
	}
		
	public void add(int index, Separator element){ 
		this.separators.add(index, element); 
	}
	
	public Separator get(int index){ 
		return this.separators.get(index); 
	}
	/**
	 * indexOf and the object form of remove rely on Separator.equals, which compares both ends and
	 * the separating text rather than identity.
	 */
	public int indexOf(Separator s){ 
		return this.separators.indexOf(s); 
	}
			
	public boolean isEmpty(){ 
		return this.separators.isEmpty(); 
	}
	public Iterator<Separator> iterator(){ 
		return this.separators.iterator(); 
	}
			
	public boolean remove(Separator o){ 
		return this.separators.remove(o); 
	}
	public Separator remove(int index){ 
		return this.separators.remove(index); 
	}
			
	public Separator set(int index, Separator element){ 
		return this.separators.set(index, element); 
	}
	public int size(){ 
		return this.separators.size(); 
	}
	public List<Separator> subList(int fromIndex, int toIndex){ 
		return this.separators.subList(fromIndex, toIndex); 
	}


	public LinkedList<Separator> getSeparators() {
		return separators;
	}
	
	/**
	 * Each entry is prefixed with its zero-based index and "- ", with nothing between entries. Two
	 * separators give "0- TextLocator: ..." then "1- TextLocator: ...", each ending in the newline
	 * that TextLocator.toString adds.
	 */
	public String toString(){
		int i = 0;
		String result ="";
		for (Separator sep : separators){
			result+= i + "- " + sep.toString();
			i++;
		}
		return result;
	}
	
}
