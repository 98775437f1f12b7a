/*
 * Describes a named class of tokens with its regex and an optional parent class. Equality needs
 * both name and regex to match, but the hash uses the regex alone, so calling setRegex while the
 * class is a hash key leaves it filed under its old hash.
 */
package tdg.cedar.tokeniser;

public class TokenClass {
	private final String className;
	private final TokenClass parentClass;
	private String regex;

	public TokenClass(String className, TokenClass parentClass, String regex) {
		this.className = className;
		this.parentClass = parentClass;
		this.regex = regex;
	}

	public String getClassName() {
		return className;
	}

	public TokenClass getParentClass() {
		return parentClass;
	}

	public String getRegex() {
		return regex;
	}

	public String toString() {
		return new StringBuilder(String.valueOf(className)).append(regex).toString();
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof TokenClass) {
			result = ((TokenClass) obj).getClassName().equals(this.className)
					&& ((TokenClass) obj).getRegex().equals(this.regex);
		}
		return result;
	}

	/**
	 * The copy shares the same parent object; name and regex must be non-null, because new String
	 * rejects null.
	 */
	public TokenClass clone() {
		TokenClass result = new TokenClass(new String(className), parentClass, new String(regex));
		return result;
	}

	
	public int hashCode(){
		return regex.hashCode();
	}

}
