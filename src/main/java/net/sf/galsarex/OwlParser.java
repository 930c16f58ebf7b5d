/*
 * Loads an OWL ontology from a file with the OWL API, choosing decompression by file extension:
 * .gz is read through gzip, .zip through its first entry, and anything else as a plain ontology
 * document. Each call creates a new ontology manager, and the file stream is closed whether
 * loading succeeds or fails.
 */
package net.sf.galsarex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;

public class OwlParser {

	 public static OWLOntology parse(Path owl_file_path) throws IOException, OWLOntologyCreationException {
	  OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
	  OWLOntology owl_ontology = null;
	  try (InputStream in = Files.newInputStream(owl_file_path)) {//打开输入文件的字节流
	   String owl_file_name = owl_file_path.getFileName().toString();//文件名
	   // The extension check is exact and case-sensitive, so a name ending in .GZ is parsed as an
	   // uncompressed document.
	   if (FilenameUtils.getExtension(owl_file_name).equals("gz")) { //gz压缩文件
	    GZIPInputStream gzin = new GZIPInputStream(in);
	    owl_ontology = manager.loadOntologyFromOntologyDocument(gzin);   //从解压后的流中读取本体
	    gzin.close();
	   } else if (FilenameUtils.getExtension(owl_file_name).equals("zip")) {  //zip压缩文件
	    ZipInputStream zin = new ZipInputStream(in);  //打开并读出zip压缩文件
	    // Only the first entry is read; an archive holding several files yields the ontology from
	    // whichever entry comes first.
	    zin.getNextEntry();  //定位到第一个条目
	    owl_ontology = manager.loadOntologyFromOntologyDocument(zin);
	    zin.close();
	   } else //如果确认的是一个xml或owl的本体文件
	    owl_ontology = manager.loadOntologyFromOntologyDocument(in);
	  }	//读出本体文件终了

	  return owl_ontology;
	 }

	}
