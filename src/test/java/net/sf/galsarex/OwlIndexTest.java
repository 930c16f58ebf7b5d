/*
 * Checks OwlIndex end to end against a small three-class ontology in fruit.ttl. parse reads it
 * plain, gzipped and zipped, and expects OwlIndexException for a non-ontology or a missing file.
 * owl2LucIdx and owl2SphDs write into a temp directory under different IndexFilter settings, then
 * reopen the output: the Lucene index with term queries, or the xmlpipe2 file through DOM. The
 * static helpers find a class's Lucene document, count content hits, and check the Sphinx schema
 * against data_source.conf.
 */
package net.sf.galsarex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.semanticweb.owlapi.model.IRI;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class OwlIndexTest {

	static final Path ontology = Paths.get("src/test/resources/fruit.ttl");
	static final String fruit = "http://example.org/fruit#";
	static final IRI label = IRI.create("http://www.w3.org/2000/01/rdf-schema#label");
	static final IRI note = IRI.create(fruit + "note");

	@Test
	void parse(@TempDir Path dir) throws Exception {
		// The gz and zip copies hold the same Turtle bytes, so every input must yield the same
		// three classes.
		Path gz = dir.resolve("fruit.ttl.gz"), zip = dir.resolve("fruit.zip"), bad = dir.resolve("bad.owl");
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(gz))) {
			Files.copy(ontology, out);
		}
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("fruit.ttl"));
			Files.copy(ontology, out);
		}
		for (Path path : List.of(ontology, gz, zip))
			assertEquals(3, OwlParser.parse(path).classesInSignature().count(), path.toString());

		Files.writeString(bad, "not an ontology");
		IndexFilter filter = new IndexFilter(null, List.of(), 3);
		// A file that isn't an ontology and one that doesn't exist both fail in the constructor,
		// before anything is written.
		assertThrows(OwlIndexException.class, () -> new OwlIndex(bad, filter));
		assertThrows(OwlIndexException.class, () -> new OwlIndex(dir.resolve("missing.owl"), filter));
	}

	@Test
	void owl2LucIdx(@TempDir Path dir) throws Exception {
		// attrs null, fields empty; the second run replaces the first
		new OwlIndex(ontology, new IndexFilter(null, List.of(), 3)).owl2LucIdx(dir);
		new OwlIndex(ontology, new IndexFilter(null, List.of(), 3)).owl2LucIdx(dir);
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(dir))) {
			IndexSearcher searcher = new IndexSearcher(reader);
			assertEquals(3, reader.numDocs());
			int pear = docId(searcher, "Pear");
			assertEquals("pear", reader.storedFields().document(pear).get("rdfs_label"));
			assertEquals("ok", reader.storedFields().document(pear).get("note"));
			assertNull(reader.storedFields().document(pear).get("rdfs_seeAlso"));
			assertEquals(1, count(searcher, "pear"));
			assertEquals(0, count(searcher, "ok"));//shorter than min_word_len
			// Salt's label "salt <NaCl> & co" is split and lowercased into content, so the term
			// "nacl" finds it.
			assertEquals(1, count(searcher, "nacl"));
			// content carries term vectors, so Pear's vector for that field yields at least one
			// term.
			assertNotNull(reader.termVectors().get(pear, "content").iterator().next());
		}

		// attrs and fields listed
		new OwlIndex(ontology, new IndexFilter(List.of(label), List.of(note), 3)).owl2LucIdx(dir);
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(dir))) {
			IndexSearcher searcher = new IndexSearcher(reader);
			Document apple = reader.storedFields().document(docId(searcher, "Apple"));
			// A property with several literals stores each one as a separate value: Apple has two
			// labels.
			assertEquals(Set.of("apple", "pomme"), Set.of(apple.getValues("rdfs_label")));
			assertNull(apple.get("note"));
			// With fields limited to note, content holds only the note "red fruit", and Apple's
			// labels drop out of it.
			assertEquals(1, count(searcher, "fruit"));
			assertEquals(0, count(searcher, "apple"));
		}

		// attrs empty: only document_id is stored
		new OwlIndex(ontology, new IndexFilter(List.of(), List.of(), 3)).owl2LucIdx(dir);
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(dir))) {
			Document apple = reader.storedFields().document(docId(new IndexSearcher(reader), "Apple"));
			assertEquals(1, apple.getFields().size());
		}
	}

	@Test
	void owl2SphDs(@TempDir Path dir) throws Exception {
		// attrs null, fields empty: a second run gives every class the same id
		OwlIndex owl_index = new OwlIndex(ontology, new IndexFilter(null, List.of(), 3));
		owl_index.owl2SphDs(dir, "fruit");
		// With attrs null, the schema has document_id plus every literal annotation property.
		Map<String, Element> docs = sphDocs(dir, Set.of("document_id", "rdfs_label", "note", "rdfs_seeAlso"));
		// The second run overwrites data_source.xml in the same directory.
		owl_index.owl2SphDs(dir, "fruit");
		Map<String, Element> again = sphDocs(dir, Set.of("document_id", "rdfs_label", "note", "rdfs_seeAlso"));
		for (String name : docs.keySet())
			assertEquals(docs.get(name).getAttribute("id"), again.get(name).getAttribute("id"));
		// Several content values are joined by tabs: Apple's two labels plus its note give three
		// parts.
		assertEquals(Set.of("apple", "pomme", "red fruit"), Set.of(text(docs.get("Apple"), "content").split("\t")));
		// Pear's note "ok" is shorter than 3, so content holds only its label.
		assertEquals("pear", text(docs.get("Pear"), "content"));
		// DOM parsing returns the unescaped label, so <, > and & must have been escaped in the
		// XML.
		assertEquals("salt <NaCl> & co", text(docs.get("Salt"), "rdfs_label"));
		// The config makes Sphinx read the data by running cat on the absolute path of
		// data_source.xml.
		assertTrue(Files.readString(dir.resolve("data_source.conf"))
			.contains("xmlpipe_command         = cat " + dir.resolve("data_source.xml").toAbsolutePath() + "\n"));

		// attrs and fields listed
		new OwlIndex(ontology, new IndexFilter(List.of(label), List.of(note), 3)).owl2SphDs(dir, "fruit");
		// Listing attrs narrows the schema to document_id and rdfs_label.
		docs = sphDocs(dir, Set.of("document_id", "rdfs_label"));
		assertEquals("red fruit", text(docs.get("Apple"), "content"));
		// Salt has no note value, so with fields limited to note it gets no content element.
		assertNull(text(docs.get("Salt"), "content"));
	}

	/** Checks the schema against the config and returns the documents by class name. */
	static Map<String, Element> sphDocs(Path dir, Set<String> attrs) throws Exception {
		org.w3c.dom.Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(dir.resolve("data_source.xml").toFile());
		Set<String> schema = new HashSet<>();
		NodeList schema_attrs = xml.getElementsByTagName("sphinx:attr");
		for (int i = 0; i < schema_attrs.getLength(); i++) {
			Element attr = (Element) schema_attrs.item(i);
			// Every attribute, document_id included, is declared as a string.
			assertEquals("string", attr.getAttribute("type"));
			schema.add(attr.getAttribute("name"));
		}
		assertEquals(attrs, schema);
		// Each xmlpipe_attr_string line has the form "key = name". The part after = is the
		// attribute name, and the set of names must equal the XML schema.
		assertEquals(attrs, Files.readAllLines(dir.resolve("data_source.conf")).stream()
			.filter(line -> line.contains("xmlpipe_attr_string"))
			.map(line -> line.split("=")[1].trim()).collect(Collectors.toSet()));

		Map<String, Element> docs = new HashMap<>();
		NodeList documents = xml.getElementsByTagName("sphinx:document");
		for (int i = 0; i < documents.getLength(); i++) {
			Element doc = (Element) documents.item(i);
			for (String name : schema)//one value per attribute
				assertTrue(doc.getElementsByTagName(name).getLength() <= 1, name);
			docs.put(text(doc, "document_id").substring(fruit.length()), doc);
		}
		assertEquals(Set.of("Apple", "Pear", "Salt"), docs.keySet());
		return docs;
	}

	/**
	 * Returns the text of the first element with that tag, or null when the document lacks it.
	 */
	static String text(Element doc, String name) {
		NodeList nodes = doc.getElementsByTagName(name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	static int docId(IndexSearcher searcher, String name) throws Exception {
		// Finds the Lucene doc whose document_id is the full class IRI. If the class is absent,
		// scoreDocs is empty and the index access throws.
		return searcher.search(new TermQuery(new Term("document_id", fruit + name)), 1).scoreDocs[0].doc;
	}

	static int count(IndexSearcher searcher, String word) throws Exception {
		// Counts documents whose content holds this exact term; the query is not analyzed, so
		// words are passed in lowercase.
		return searcher.count(new TermQuery(new Term("content", word)));
	}
}
