/*
 * Checked exception for failures while parsing an ontology or exporting it, carrying a message or
 * the underlying cause.
 */
package net.sf.galsarex;

public class OwlIndexException extends Exception {

	private static final long serialVersionUID = 1L;

	public OwlIndexException() {
		super();
	}

	public OwlIndexException(String message) {
		super(message);
	}

	public OwlIndexException(Throwable cause) {
		super(cause);
	}
	


}
