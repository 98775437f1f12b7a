package tdg.cedar.datasets;

import java.io.IOException;

import tdg.cedar.resultsets.TextLocator;

/**
 * Make an abstract view of the text of a web page.
 */
public class TextView {
	protected CharSequence text;
	protected WebPage webPage;
	protected TextLocator textLocator;
	
	public TextView (WebPage webPage) throws IOException{
		this.webPage = webPage;
		this.text = webPage.getText();
		// The locator spans the whole page text starting at offset 0.
		this.textLocator = new TextLocator(0, text.length(), this.webPage);
	}
	
	public TextView (TextLocator textLocator) throws IOException{
		this.webPage = textLocator.getWebPage();
		this.text = textLocator.getText();
		// Keeps the given locator's offset but recomputes the length from the text it returns.
		this.textLocator = new TextLocator(textLocator.getOffset(), text.length(), webPage);
	}

	/**
	 * Get text locator for this text view.
	 * 
	 * @return text locator for this text view.
	 */
	public TextLocator getTextLocator() {
		return textLocator;
	}

	/**
	 * This constructor leaves text null, so getText returns null for views built this way.
	 */
	public TextView (WebPage webPage, TextLocator textLocator){
		this.webPage = webPage;
		this.textLocator = textLocator;
	}

	/**
	 * Get the text of this text view.
	 * 
	 * @return text for this text view.
	 */
	public CharSequence getText() {
		return text;
	}

	/**
	 * Get the web page for this text view.
	 * 
	 * @return Get the web page for this text view.
	 */
	public WebPage getWebPage() {
		return webPage;
	}
	
	/**
	 * Get a character of this text view.
	 * 
	 * @param index character location.
	 */
	public char charAt(int index) throws IOException{
		// The index is treated as 1-based: index 1 at offset 0 reads the page's first character.
		return webPage.getText().charAt(((this.getTextLocator().getOffset()+index)-1));
	}
	
	/**
	 * Get a sequence of character of the web page text.
	 * 
	 * @param beginIndex First character location of the sequence.
	 * @param endIndex End location of the sequence (exclusive).
	 */
	public CharSequence subSequence(int beginIndex, int endIndex) throws IOException{
		// The indices are absolute positions in the whole page text, not relative to this view's
		// offset.
		return webPage.getText().subSequence(beginIndex, endIndex);
	}
}
