package net.sf.galsarex;

import java.util.List;

import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.util.DefaultPrefixManager;

/**
 * Chooses what OwlIndex puts into each class's document. attrs: null makes every literal annotation
 * a stored attribute, an empty list none, otherwise only those properties. fields: never null;
 * empty puts every literal annotation into "content", otherwise only those properties. Literals
 * shorter than min_word_len stay out of "content".
 */
public class IndexFilter {

	public final List<IRI> attrs;
	public final List<IRI> fields;
	public final int min_word_len;

	private static final DefaultPrefixManager prefix_manager = new DefaultPrefixManager();//OWL API的默认前缀

	public IndexFilter(List<IRI> attrs, List<IRI> fields, int min_word_len) {
		this.attrs = attrs;
		this.fields = fields;
		this.min_word_len = min_word_len;
	}

	/**
	 * The name a property is stored under: a Lucene field, an xmlpipe2 element and a Sphinx
	 * attribute, so one identifier. "rdfs:label" gives "rdfs_label".
	 */
	public String getAttrQName(IRI attr) {
		String qname = prefix_manager.getPrefixIRI(attr);//有默认前缀时取前缀名
		if (qname == null)
			qname = attr.getShortForm();
		return qname.replaceAll("[^A-Za-z0-9_]", "_");
	}
}
