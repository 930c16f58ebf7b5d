/*
 * Turns a parsed OWL ontology into search-engine input: a Lucene index, or a Sphinx xmlpipe2 XML
 * data file plus a matching source configuration. The constructor parses the ontology once and
 * keeps it with an IndexFilter. Both exports walk every class in the ontology's signature and
 * produce one document per class, keyed by the class IRI. Literal annotation values become string
 * attributes, chosen by the filter's attrs, and searchable content, chosen by its fields. In the
 * Sphinx path, owl2SphDs creates the SHA-1 digest used for document ids and writes the schema
 * before any document.
 */
package net.sf.galsarex;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLAnnotationValue;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;

public class OwlIndex {
	
	 /**
	  * Set once by the constructor; both export methods refuse to run while it is null.
	  */
	 private OWLOntology owl_ontology = null;//本体
	 /**
	  * Supplies the attribute properties (attrs), the content properties (fields), the minimum
	  * literal length for content and the qualified names used as field and tag names.
	  */
	 private IndexFilter index_filter = null;

	 /**
	  * Parsing happens eagerly, so a missing or malformed file fails here; both parser exception
	  * types surface as OwlIndexException with the original as cause.
	  */
	 public OwlIndex(Path owl_file_path, IndexFilter index_filter) throws OwlIndexException {
		 try {
			 owl_ontology = OwlParser.parse(owl_file_path);//解析输入的本体
		 } catch (OWLOntologyCreationException | IOException e) {
			 throw new OwlIndexException(e);
		 }
		 this.index_filter = index_filter;
	 }
	/*------------------------------------------------------------------Lucene-----------------------------------------------------------------------------*/

 public void owl2LucIdx(Path idx_dir_path) throws OwlIndexException {
  if (owl_ontology == null)
   throw new OwlIndexException("OWL ontology is null.");//检查本体是否为空
  Analyzer analyzer = new StandardAnalyzer();
  IndexWriterConfig config = new IndexWriterConfig(analyzer);
  // CREATE replaces any index already in idx_dir_path instead of appending, so re-running the
  // export does not duplicate documents.
  config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
  try (Directory dir = FSDirectory.open(idx_dir_path);
   IndexWriter writer = new IndexWriter(dir, config)) {

   // Annotation axioms are queried again for every attr and field, so the work per class grows
   // with the number of attrs and fields times the class's annotations.
   owl_ontology.classesInSignature()//2查找本体中的所有类
    .forEach(owl_class -> {
    try {
     Document lucene_doc = new Document();//建立一个luceneDocument
     // StringField indexes the IRI as one untokenized term, so lookups by document_id must match
     // the full IRI exactly.
     lucene_doc.add(new StringField("document_id",
      owl_class.getIRI().toString(), Field.Store.YES));//将资源IRI地址作为Document的document_id存储

     // Three cases: a non-empty attrs list copies only those properties; a null attrs copies every
     // literal annotation under its own property's qualified name; an empty non-null list adds no
     // attribute fields.
     if ((index_filter.attrs != null) && (index_filter.attrs.size() > 0))//属性存在
	      index_filter.attrs.forEach(attr -> {//索引属性attr
	    	//3返回链接到指定的IRI的所有注解公理
       owl_ontology.annotationAssertionAxioms(owl_class.getIRI()).forEach(axiom -> {
	        // Every literal of a matching property is added, so a class with two labels for one
	        // attr gets two stored fields with the same name.
	        if (axiom.getAnnotation().getProperty().getIRI().equals(attr)) {
	         OWLAnnotationValue anno_value = axiom.getAnnotation().getValue();//关联注释属性的文字恒值
	         // Non-literal annotation values, such as IRIs, are skipped here and in every branch
	         // below.
	         if (anno_value instanceof OWLLiteral) {
	          OWLLiteral literal = (OWLLiteral) anno_value;
	          lucene_doc.add(new TextField(index_filter.getAttrQName(attr),
	           literal.getLiteral(), Field.Store.YES));
	         }
	        }
       });
      });
     else if (index_filter.attrs == null) {
      owl_ontology.annotationAssertionAxioms(owl_class.getIRI()).forEach(axiom -> {
       OWLAnnotation axiom_anno = axiom.getAnnotation();
       OWLAnnotationValue anno_value = axiom_anno.getValue();//拿的是值，而不是key
       if (anno_value instanceof OWLLiteral) {
        OWLLiteral literal = (OWLLiteral) anno_value;
        lucene_doc.add(new TextField(index_filter.getAttrQName(axiom_anno.getProperty().getIRI()),
         literal.getLiteral(), Field.Store.YES));
       }
      });
     }

     // A non-empty fields list picks the content properties; otherwise every literal annotation of
     // the class, attributes included, goes into content.
     if (index_filter.fields.size() > 0)//字段存在
      index_filter.fields.forEach(field -> {//只接受满足最小长度的词
       owl_ontology.annotationAssertionAxioms(owl_class.getIRI()).forEach(axiom -> {
        if (axiom.getAnnotation().getProperty().getIRI().equals(field)) {
         OWLAnnotationValue anno_value = axiom.getAnnotation().getValue();
         if (anno_value instanceof OWLLiteral) {
          OWLLiteral literal = (OWLLiteral) anno_value;
          String _literal = literal.getLiteral();
          // The threshold is the character length of the whole literal: with min_word_len 3, "ab"
          // is dropped and "abc" kept.
          if (_literal.length() >= index_filter.min_word_len)
           lucene_doc.add(new VecTextField("content", _literal, Field.Store.NO));
         }
        }
       });
      });
     else {//过滤掉过短的词语（少于x个字）
      owl_ontology.annotationAssertionAxioms(owl_class.getIRI()).forEach(axiom -> {//每行内容
       OWLAnnotationValue anno_value = axiom.getAnnotation().getValue();//得到每行内容的值
       if (anno_value instanceof OWLLiteral) {
        OWLLiteral literal = (OWLLiteral) anno_value;
        String _literal = literal.getLiteral();//得到值的（英文法语韩语等字符串）
        if (_literal.length() >= index_filter.min_word_len)
         lucene_doc.add(new VecTextField("content", _literal, Field.Store.NO));//Store.NO不保存原文本
       }
      });
     }

     // An IOException here ends the export with an OwlIndexException.
     writer.addDocument(lucene_doc);

    } catch (IOException e) {
     // forEach lambdas cannot throw checked exceptions, so the IOException is carried out as
     // UncheckedIOException and turned into OwlIndexException by the outer catch.
     throw new UncheckedIOException(e);
    }
   });

   // Runs only after every class has been added; merging into a single segment leaves a compact
   // index on disk.
   writer.forceMerge(1);       //merge small files if possible
   writer.close();

  } catch (IOException | UncheckedIOException e) {
   throw new OwlIndexException(e);
  }
 }
	/*------------------------------------------------------------------Sphinx-----------------------------------------------------------------------------*/
 private MessageDigest message_digest = null;

 //由IRI字符串生成文档的long型id
 private synchronized long getHashKeyLong(String key_name) {
  // synchronized keeps the reset/digest pair on the shared digest from interleaving;
  // message_digest must already have been created by owl2SphDs.
  message_digest.reset();
  byte[] hash = message_digest.digest(key_name.getBytes());
  // BigInteger reads the 20-byte SHA-1 digest as a signed big-endian number, and longValue keeps
  // only its lowest 64 bits, that is, the last 8 digest bytes.
  BigInteger bint = new BigInteger(hash);
  return Math.abs(bint.longValue());
 }

 //转义XML特殊字符
 private static String escapeXml(String text) {
  // '&' must be replaced first, or the entities added afterwards would be escaped again: "a<b"
  // would become "a&amp;lt;b" instead of "a&lt;b".
  return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
 }

 /**
  * Writes the XML prolog, opens sphinx:docset and emits the whole schema; the docset stays open
  * for the documents that owl2SphDs appends and closes.
  */
 private void writeSphSchema(BufferedWriter buffw) throws OwlIndexException {
  try {
//xmlpipe2格式和schema
   buffw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
   buffw.write("<sphinx:docset xmlns:sphinx=\"http://sphinxsearch.com/xmlpipe2\">\n");
   buffw.write("<sphinx:schema>\n");
   buffw.write("<sphinx:attr name=\"document_id\" type=\"string\"/>\n");//1设置document的属性为document_id
   buffw.write("<sphinx:field name=\"content\"/>\n");//2设置field为content

   // Same three cases as the Lucene export; the attribute names declared here must match those in
   // writeSphConf and in the documents.
   if ((index_filter.attrs != null) && (index_filter.attrs.size() > 0)) //有指定的attr
    index_filter.attrs.forEach(attr -> {//定义每属性
     try {
      buffw.write("<sphinx:attr name=\"" + index_filter.getAttrQName(attr) + "\" type=\"string\"/>\n");
     } catch (IOException e) {
      throw new UncheckedIOException(e);
     }
    });
   else if (index_filter.attrs == null) {
    // Scans all classes, so a property used on any class becomes a schema attribute, even though
    // each document carries only the properties its own class uses.
    Set<IRI> properties = new HashSet<IRI>();//用集合去重，用来添加attr
    owl_ontology.classesInSignature()
     .forEach(owl_class ->
     properties.addAll(owl_ontology.annotationAssertionAxioms(owl_class.getIRI())
      .map(axiom -> axiom.getAnnotation().getProperty().getIRI())//property
      .collect(Collectors.toSet())));

    properties.forEach(attr -> {//每个attr属性
     try {
      buffw.write("<sphinx:attr name=\"" + index_filter.getAttrQName(attr) + "\" type=\"string\"/>\n");
     } catch (IOException e) {
      throw new UncheckedIOException(e);
     }
    });
   }

   buffw.write("</sphinx:schema>\n");

  } catch (IOException e) {
   throw new OwlIndexException(e);
  }
 }

 /**
  * Writes one Sphinx source block whose attribute lines follow writeSphSchema branch by branch, so
  * the two must be changed together.
  */
 private void writeSphConf(Path sphinx_conf_path, String idx_name, Path data_source_path)//写Sphinx配置文件
  throws OwlIndexException {
  try (BufferedWriter buffw = Files.newBufferedWriter(sphinx_conf_path)) {
   buffw.write("#\n" +
    "# Sphinx configuration file sample\n" +
    "#\n" +
    "# WARNING! While this sample file mentions all available options,\n" +
    "#\n" +
    "# it contains (very) short helper descriptions only. Please refer to\n" +
    "# doc/sphinx.html for details.\n" +
    "#\n");

   buffw.write("\n#############################################################################\n" +
    "## data source definition\n" +
    "#############################################################################\n\n");

   buffw.write("source " + idx_name + "\n{\n");//设置数据源名字
   buffw.write("\ttype                    = xmlpipe2\n");//xmlpipe2类型
   // Sphinx runs cat on the data file, so the absolute path keeps the config independent of the
   // directory the indexer runs from.
   buffw.write("\txmlpipe_command         = cat " + data_source_path.toAbsolutePath().toString() + "\n");//数据源的绝对地址

   buffw.write("\txmlpipe_attr_string     = document_id\n");//数据源attr
   buffw.write("\txmlpipe_field           = content\n");//数据源field

   if ((index_filter.attrs != null) && (index_filter.attrs.size() > 0)) //多个属性attr
    index_filter.attrs.forEach(attr -> {
     try {
      buffw.write("\txmlpipe_attr_string     = " + index_filter.getAttrQName(attr) + "\n");//写qname
     } catch (IOException e) {
      throw new UncheckedIOException(e);
     }
    });
   else if (index_filter.attrs == null) {
    // Collected again rather than shared with writeSphSchema; both scans walk the same ontology
    // and yield the same set of properties.
    Set<IRI> properties = new HashSet<IRI>();//IRI存在唯一性，设置set的名字为properties
    owl_ontology.classesInSignature()//获取ontology中类iri
     .forEach(owl_class ->
     properties.addAll(owl_ontology.annotationAssertionAxioms(owl_class.getIRI()) //获取注解公理
      .map(axiom -> axiom.getAnnotation().getProperty().getIRI())//的iri全部加入到properties中
      .collect(Collectors.toSet())));

    properties.forEach(attr -> {//将所有出现过的属性attr写入配置
     try {
      buffw.write("\txmlpipe_attr_string     = " + index_filter.getAttrQName(attr) + "\n");
     } catch (IOException e) {
      throw new UncheckedIOException(e);
     }
    });
   }

   buffw.write("}\n\n");
   buffw.close();

  } catch (IOException e) {
   throw new OwlIndexException(e);
  }
 }

 /**
  * Writes data_source.xml and then data_source.conf into idx_dir_path, replacing files of those
  * names; the directory must already exist.
  */
 public void owl2SphDs(Path idx_dir_path, String idx_name) throws OwlIndexException {
  if (owl_ontology == null)
   throw new OwlIndexException("OWL ontology is null.");

  Path sphinx_data_source_path = Paths.get(idx_dir_path.toString(), "data_source.xml");//sphinx xml file
  try (BufferedWriter buffw = Files.newBufferedWriter(sphinx_data_source_path)) {
   // A fresh SHA-1 instance for each export, created before the first getHashKeyLong call;
   // NoSuchAlgorithmException ends up as OwlIndexException.
   message_digest = MessageDigest.getInstance("SHA-1");//用于生成文档的long型id

   // Must come first so the schema precedes every sphinx:document element.
   writeSphSchema(buffw);//schema中拿到所有的attr

   owl_ontology.classesInSignature().forEach(
    owl_class -> {

     try {
      IRI iri = owl_class.getIRI();
      // The numeric id is derived only from the IRI string, so re-exporting the same ontology
      // gives each class the same id.
      buffw.write("<sphinx:document id=\"" + getHashKeyLong(iri.toString()) + "\">\n");//按照IRI的hashkey作为文档标记
      // IRIs can contain '&', so the value is escaped to keep the XML well formed.
      buffw.write("<" + "document_id" + ">" + escapeXml(iri.toString()) + "</" + "document_id" + ">\n");


      if ((index_filter.attrs != null) && (index_filter.attrs.size() > 0))// 若存在attr，写进attr
       index_filter.attrs.forEach(attr -> {
        //获取所有属性
        List<String> labels = owl_ontology.annotationAssertionAxioms(owl_class.getIRI())//Stream<OWLAnnotationAssertionAxiom>
         //本体中类的注解公理
         .filter(axiom -> axiom.getProperty().getIRI().getIRIString().equals(attr.getIRIString()))//attr属性iri
         .map(axiom -> axiom.getAnnotation())//Stream<Annotation>
         .filter(annotation -> (annotation.getValue() instanceof OWLLiteral))//Annotation的字段

         .map(annotation -> (OWLLiteral) (annotation.getValue()))//Stream<OWLLiteral>
         .map(literal -> literal.getLiteral())//Stream<String>(字符串)
         .collect(Collectors.toList());//list<labels>
        // Only the first literal is written: a class with two values "Cat" and "Feline" for one
        // attr gets whichever the axiom stream yields first.
        if (labels.size() > 0) {
         try {
          String attr_qname = index_filter.getAttrQName(attr);//通过IRI获取QName
          buffw.write("<" + attr_qname + ">" + escapeXml(labels.get(0)) + "</" + attr_qname + ">\n");
         } catch (IOException e) {
          throw new UncheckedIOException(e);
         }
         labels.clear();
        }
       });
      else if (index_filter.attrs == null) {
       // Only properties this class actually uses, so a document leaves out schema attributes that
       // belong to other classes.
       Set<IRI> properties = owl_ontology.annotationAssertionAxioms(owl_class.getIRI())
        .map(axiom -> axiom.getAnnotation().getProperty().getIRI())//每条都去在含有的property中的那个uri
        .collect(Collectors.toSet());

       properties.forEach(attr -> {//每个uri
        List<String> labels = owl_ontology.annotationAssertionAxioms(owl_class.getIRI())
         .filter(axiom -> axiom.getProperty().getIRI().getIRIString().equals(attr.getIRIString()))
         .map(axiom -> axiom.getAnnotation())
         .filter(annotation -> (annotation.getValue() instanceof OWLLiteral))
         .map(annotation -> (OWLLiteral) (annotation.getValue()))
         .map(literal -> literal.getLiteral())
         .collect(Collectors.toList());

        if (labels.size() > 0) {
         try {
          String attr_qname = index_filter.getAttrQName(attr);
          buffw.write("<" + attr_qname + ">" + escapeXml(labels.get(0)) + "</" + attr_qname + ">\n");
         } catch (IOException e) {
          throw new UncheckedIOException(e);
         }
         labels.clear();
        }
       });
      }


      // Qualifying literals from all listed fields are joined into a single content element, with
      // a tab as separator.
      if (index_filter.fields.size() > 0) {
       StringBuilder sb = new StringBuilder();//可变字符串

       index_filter.fields.forEach(field -> {
        List<String> labels = owl_ontology.annotationAssertionAxioms(owl_class.getIRI())
         .filter(axiom -> axiom.getProperty().getIRI().getIRIString().equals(field.getIRIString()))
         .map(axiom -> axiom.getAnnotation())
         .filter(annotation -> (annotation.getValue() instanceof OWLLiteral))
         .map(annotation -> (OWLLiteral) (annotation.getValue()))
         .map(literal -> literal.getLiteral())
         .filter(literal -> (literal.length() >= index_filter.min_word_len))
         .collect(Collectors.toList());

        if (labels.size() > 0) {
         // Tabs inside a literal become spaces so the tab stays an unambiguous separator; each
         // label is followed by a tab that is trimmed before writing.
         labels.forEach(label -> sb.append(label.replace("\t", " ") + "\t"));
         labels.clear();
        }
       });

       // Labels "red" and "big" give "red\tbig\t" (8 chars), and "red\tbig" is written; a single
       // empty label leaves just "\t" (length 1), and no content element is written.
       if (sb.length() > 1) {
        try {
         buffw.write("<" + "content" + ">" + escapeXml(sb.substring(0, sb.length() - 1)) + "</" + "content" + ">\n");
        } catch (IOException e) {
         throw new UncheckedIOException(e);
        }
       }
       sb.setLength(0);//清空

      } else {
       // With no fields configured, every literal annotation of the class that meets the length
       // threshold goes into content.
       List<String> labels =
        owl_ontology.annotationAssertionAxioms(owl_class.getIRI())//stream（annotationaxiom）
         .map(axiom -> axiom.getAnnotation())
         .filter(annotation -> (annotation.getValue() instanceof OWLLiteral))
         .map(annotation -> (OWLLiteral) (annotation.getValue()))
         .map(literal -> literal.getLiteral())
         .filter(literal -> (literal.length() >= index_filter.min_word_len))
         .collect(Collectors.toList());

       // Only the list size is checked here, so one empty literal that passes the length filter
       // yields an empty content element.
       if (labels.size() > 0) {
        StringBuilder sb = new StringBuilder();
        labels.forEach(label -> sb.append(label.replace("\t", " ") + "\t"));
        try {
         buffw.write("<" + "content" + ">" + escapeXml(sb.substring(0, sb.length() - 1)) + "</" + "content" + ">\n");
        } catch (IOException e) {
         throw new UncheckedIOException(e);
        }
        sb.setLength(0);
        labels.clear();
       }
      }

      buffw.write("</sphinx:document>\n");

     } catch (IOException e) {
      throw new UncheckedIOException(e);
     }

    });

   // Closes the docset opened in writeSphSchema; closing the writer flushes the XML to disk before
   // the config that points at it is written.
   buffw.write("</sphinx:docset>\n");
   buffw.close();
   //生成configfile
   writeSphConf(Paths.get(idx_dir_path.toString(), "data_source.conf"), idx_name, sphinx_data_source_path);
  } catch (NoSuchAlgorithmException | IOException | UncheckedIOException e) {
   // UncheckedIOExceptions carried out of the lambdas are wrapped here too, so callers see one
   // checked exception type.
   throw new OwlIndexException(e);
  }
 }
}
