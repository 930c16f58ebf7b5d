import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import net.sf.galsarex.IndexFilter;
import net.sf.galsarex.OwlIndex;

/**
 * Usage: IndexOntology FILE OUT. Loads FILE (plain, .gz or .zip) and writes a Lucene index into
 * OUT/lucene and a Sphinx data source named "ontology" into OUT/sphinx.
 */
public class IndexOntology {

	public static void main(String[] args) throws Exception {
		Path out = Paths.get(args[1]);
		// every literal annotation is an attribute and goes into "content", unless shorter than 2
		OwlIndex owl_index = new OwlIndex(Paths.get(args[0]), new IndexFilter(null, List.of(), 2));
		owl_index.owl2LucIdx(out.resolve("lucene"));
		owl_index.owl2SphDs(Files.createDirectories(out.resolve("sphinx")), "ontology");
	}
}
