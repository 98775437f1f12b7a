package tdg.cedar.resultsets;

import java.io.IOException;

import tdg.cedar.datasets.WebPage;

/**
 * A span of characters in a web page's text, given as a start offset and a length.
 */
public class TextLocator { 
	protected int offset;
	protected int length;
	protected WebPage webPage;
	
	public TextLocator(int offset, int length, WebPage webPage){

		// Asserts only run when enabled, so a negative offset or length may still be stored.
		assert offset >= 0 : "OFFSET should be > 0: " 
			+ " offset =" + offset + " Length:" + length;
		assert length >= 0 : "LENGTH should be > 0 :" 
			+ " offset =" + offset + " Length:" + length;
		
		this.offset = offset;
		this.length = length;
		this.webPage = webPage;
	}
	
	public int getOffset() {
		return offset;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	public int getLength() {
		return length;
	}
	
	public void setLength(int length) {
		this.length = length;
	}

	public WebPage getWebPage() {
		return webPage;
	}
	
	
	public String toString(){
		StringBuilder result = new StringBuilder();
		result.append("TextLocator: ");
		result.append("Offset: ").append(offset).append(" ");
		result.append("Length: ").append(length).append(" ");
		result.append("Text: ");
		try{
			result.append("\"").append(getText().toString()).append("\"");
		}catch(IOException oops){
			throw new RuntimeException(oops);
		}
		result.append("\n");
		return result.toString();
	}	
	
	public CharSequence getText() throws IOException{
		// The end offset is exclusive: offset 3 with length 4 covers characters 3 to 6, so offset
		// plus length may equal the text length.
		assert (this.offset + this.length <= this.webPage.getText().length())  
				: "IndexOutOfBoundException: The treelocator's offset and length are > the webpage\u00ef\u00bf\u00bds size";
		// A zero length returns an empty string without calling subSequence.
		if (length == 0) return "";
		return webPage.getText().subSequence(this.offset, this.offset + this.length);
	}

	
	public boolean equals(Object obj){
		boolean result = false;
		// Uses getClass rather than instanceof, so a subclass never equals a plain TextLocator.
		if (obj != null && obj.getClass().equals(this.getClass())){
			TextLocator o = (TextLocator) obj;
			// Pages are compared by cached URI, not by object identity.
			if ((this.offset == o.getOffset()) && (this.length == o.getLength())
				&& (this.getWebPage().getCachedURI().equals(o.getWebPage().getCachedURI()))	){
				result = true;
			}
		}
		return result;
	}

	public int hashCode(){
		return 31 * offset + length;
	}
	
	public String getContents() throws IOException{
		String result;
		// The first pattern removes every run of newlines, carriage returns, tabs and spaces.
		result = getText().toString().
				replaceAll("[\n\r \\t\\v]+", "").
				replaceAll("<.*?>", "").
				replaceAll("<", "").
				replaceAll(">", "");
		return result;

	}
	
	public boolean contains(TextLocator textLocator){
		boolean result = false;
		// Holds when the other span starts at or after this one, is no longer, starts before this
		// one ends and ends with it at the latest, so offset 0 length 5 does not contain offset 4
		// length 5.
		if (this.getOffset() <= textLocator.getOffset() && this.getLength() >= textLocator.getLength() && (this.offset+this.length > textLocator.getOffset())
				&& this.offset+this.length >= textLocator.getOffset()+textLocator.getLength()){
			result = true;
		}
		
		return result;
	}
}
