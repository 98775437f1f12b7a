package tdg.cedar.separators;

import com.hp.hpl.jena.ontology.Individual;

import java.io.IOException;
import java.util.Objects;

import tdg.cedar.resultsets.TextLocator;
import tdg.cedar.tokeniser.TokenList;
import tdg.cedar.tokeniser.Tokeniser;

/**
 * This class represent a separator in the context of knowledge learning. It comprises two labels, one for the origin element, the second one for the target element, and the text between them.
 *
 */
public class Separator {
	/**
	 * Either end may be null; the learner then uses an empty token map for that side.
	 */
	protected Individual origen;
	protected Individual target;
	protected TextLocator separatingText;
	protected TokenList tokenList;
	
	
	
	public Separator(Individual origin, Individual target, TextLocator separatingText){
		this.origen = origin;
		this.target = target;
		this.separatingText = separatingText;
		
	}

	public Individual getOrigen() {
		return origen;
	}
	
	public Individual getTarget() {
		return target;
	}
	
	public TextLocator getSeparatingText() {
		return separatingText;
	}
	
	public String toString(){
		return new StringBuilder()
			.append(this.separatingText)
			.toString();
	}
	
	public boolean equals(Object object){
		boolean result = false;
		if (object instanceof Separator) {
			Separator sepObj = (Separator)object;
			// Either end may be null, so they are compared null-safely.
			if (Objects.equals(sepObj.getOrigen(), this.getOrigen()) && 
					Objects.equals(sepObj.getTarget(), this.getTarget()) &&
					sepObj.getSeparatingText().equals(this.getSeparatingText()))
				result = true;
		}
		
		return result;
	}
	
	/**
	 * The first tokeniser given decides the cached list; later calls return it even if they pass a
	 * different tokeniser.
	 */
	public TokenList getTokenList(Tokeniser tokeniser) throws IOException{
		if (this.tokenList==null){
			this.tokenList = tokeniser.tokenise(this.separatingText.getText());
		}
		return tokenList;
	}
}
