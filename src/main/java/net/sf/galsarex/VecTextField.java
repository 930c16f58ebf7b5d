/*
 * Makes a Lucene field that is tokenized like TextField but also stores term vectors, starting
 * from the stored or unstored TextField type.
 */
package net.sf.galsarex;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.TextField;

/**
 * Tokenized full text like TextField, with term vectors stored.
 */
public class VecTextField extends Field {

	public VecTextField(String name, String value, Field.Store store) {
		super(name, value, vecType(store));
	}

	private static FieldType vecType(Field.Store store) {
		FieldType type = new FieldType(store == Field.Store.YES ? TextField.TYPE_STORED : TextField.TYPE_NOT_STORED);
		type.setStoreTermVectors(true);//保存词向量
		// Freezing makes the finished type immutable.
		type.freeze();
		return type;
	}
}
