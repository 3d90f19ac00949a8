/*
 * Runs a stored XSLT stylesheet over a referenced table or raw document and passes the transformed
 * output back through the normal table conversion. accept must run before read, because read
 * relies on refMap, which accept builds by scanning the stylesheet for referenced names and
 * registering each with the dependency manager. read compiles the stylesheet, loads the main input
 * through Resolver and transforms it into a temporary file. It then converts that file using the
 * extension, MIME type and charset that ResultBuilder picked from the output method. Resolver
 * answers both XSLT document() lookups and FOP resource loads from the same refMap, and it owns
 * every stream it opens until it is closed.
 */
package com.alneren.sources;

import com.alneren.PdfUtils;
import com.alneren.RawDataCache;
import com.alneren.TableCache;
import com.alneren.TableConsumer;
import com.alneren.TableConverter;
import com.alneren.TableDependencyManager;
import com.alneren.TableManager;
import com.alneren.TableProgress;
import com.alneren.TemporaryFile;
import com.alneren.XmlUtils;
import com.alneren.compiler.ValueCoercion;
import com.alneren.views.View;

import hudson.Extension;
import hudson.model.Descriptor;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactoryBuilder;
import org.apache.fop.events.EventListener;
import org.apache.fop.fonts.substitute.FontSubstitutions;
import org.apache.xmlgraphics.io.Resource;
import org.apache.xmlgraphics.io.ResourceResolver;
import org.kohsuke.stapler.DataBoundConstructor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SourceXslt extends Source.WithRawData {
  private static final Logger LOGGER = Logger.getLogger(SourceXslt.class.getName());
  /**
   * Namespace-aware, with external general and parameter entities turned off where the parser
   * accepts those features.
   */
  private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = createDocumentBuilderFactory(false);
  /**
   * Same settings as above, plus Xerces' continue-after-fatal-error, so previews of broken input
   * can still produce a partial DOM.
   */
  private static final DocumentBuilderFactory PREVIEW_DOCUMENT_BUILDER_FACTORY = createDocumentBuilderFactory(true);

  private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();
  private static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();

  public static final String id = "xslt";

  public final String xslt;
  public final String ref;
  /**
   * Maps each reference name to the index returned by dependencies.add. It is transient, so it is
   * rebuilt by accept rather than persisted with the configuration.
   */
  private transient Map<String, Integer> refMap;

  @DataBoundConstructor
  public SourceXslt(String xslt, String ref) {
    this.xslt = xslt;
    this.ref = ref;
  }

  @Override
  public void accept(TableManager table) {
    // Registers the dependencies up front, so the dependency manager can resolve the referenced
    // tables before read asks for them.
    refMap = createRefMap(table.getDependencies());
  }

  @Override
  public void read(TableManager table) throws Exception {
    TableDependencyManager dependencies = table.getDependencies();
    // One part per registered reference plus one for reading the result file back. For example, a
    // main ref plus two document() names gives 4 parts; Resolver adds the actual parts as streams
    // open.
    TableProgress.WithParts progress = new TableProgress.WithParts(refMap.size() + 1);
    table.setProgress(progress, "%");
    try (TemporaryFile resultFile = new TemporaryFile()) {
      Transformer transformer = createTransformer(xslt);
      // Each table variable becomes a stylesheet parameter of the same name.
      table.getVariables().forEach(transformer::setParameter);
      // Must come before transform, because the PDF builder rewrites the transformer's output
      // method.
      ResultBuilder resultBuilder = ResultBuilder.create(transformer);
      try (Resolver resolver = new Resolver(table.isPreview(), dependencies, progress, refMap);
           OutputStream resultStream = new BufferedOutputStream(resultFile.toOutputStream())) {
        // The main input goes through the same lookup as document() calls; the base argument is
        // ignored by Resolver.
        javax.xml.transform.Source source = resolver.resolve(ref, "");
        Result result = resultBuilder.build(resultStream, resolver, table);
        // Set after the main source is resolved, so document() calls made during the transform
        // also go through refMap.
        transformer.setURIResolver(resolver);
        transformer.transform(source, result);
      }
      // Reading starts only after the writing block has closed, which flushes the buffered output
      // and closes every reference stream the resolver opened.
      try (TableProgress.Stream resultStream = new TableProgress.Stream(resultFile.toPath())) {
        progress.addPart(resultStream);
        String fileExt = resultBuilder.getFileExt();
        String mimeType = resultBuilder.getMimeType();
        Charset charset = resultBuilder.getCharset();
        convert(resultStream, 0L, table, fileExt, mimeType, charset);
      }
    } catch (Exception ex) {
      // Errors raised inside the resolver or FOP arrive wrapped in TransformerException or
      // RuntimeException; the innermost cause is rethrown so the real message surfaces.
      throw getRootException(ex);
    }
  }

  /**
   * The stylesheet is parsed to a DOM first, so Xsl2Extensions can patch its root element before
   * compilation.
   */
  private static Transformer createTransformer(String xslt) throws Exception {
    Transformer transformer;
    try (InputStream xsltStream = IOUtils.toInputStream(xslt, StandardCharsets.UTF_8)) {
      Document xsltDocument = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder().parse(xsltStream);
      // The custom context class loader is in place only while Templates are compiled and is
      // restored when this block closes.
      try (AutoCloseable extensions = Xsl2Extensions.create(xsltDocument)) {
        Templates templates = TRANSFORMER_FACTORY.newTemplates(new DOMSource(xsltDocument));
        Transformer configuredTransformer = templates.newTransformer();
        // Errors and warnings reported to the listener are dropped rather than logged or rethrown.
        configuredTransformer.setErrorListener(new PassiveErrorListener());
        transformer = configuredTransformer;
      }
    }
    return transformer;
  }

  /**
   * Parse or XPath failures are swallowed, so the returned map always contains at least the main
   * ref.
   */
  private Map<String, Integer> createRefMap(TableDependencyManager dependencies) {
    Map<String, Integer> refMap = new HashMap<>();
    refMap.put(ref, dependencies.add(ref));
    try (InputStream xsltStream = IOUtils.toInputStream(xslt, StandardCharsets.UTF_8)) {
      Document xsltDocument = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder().parse(xsltStream);

      XPathExpression selectPath = XPATH_FACTORY.newXPath().compile("//@select");
      NodeList selectAttrs = (NodeList) selectPath.evaluate(xsltDocument, XPathConstants.NODESET);
      int selectAttrCount = selectAttrs.getLength();
      if(selectAttrCount > 0) {
        // Matches only a single-quoted literal at the start of a select value, with '' as an
        // escaped quote. For example, document('a''b.xml')/row yields a'b.xml. Double-quoted or
        // non-leading document() calls are not found.
        Pattern refPattern = Pattern.compile("\\s*document\\s*\\(\\s*'([^']*(?:''[^']*)*)'.*");
        for(int i = 0; i < selectAttrCount; i++) {
          Node selectAttr = selectAttrs.item(i);
          Matcher refMatcher = refPattern.matcher(selectAttr.getNodeValue());
          if(refMatcher.matches()) {
            String refName = refMatcher.group(1).replace("''", "'");
            // Duplicate names keep the first index, so each reference is added to the dependencies
            // only once.
            if(!refMap.containsKey(refName)) {
              refMap.put(refName, dependencies.add(refName));
            }
          }
        }
      }

      XPath srcCompiler = XPATH_FACTORY.newXPath();
      XmlUtils.setXPathNamespaces(srcCompiler, "fo", "http://www.w3.org/1999/XSL/Format");
      // src values are stored verbatim, so they must equal the string FOP later passes to
      // getResource.
      XPathExpression srcPath = srcCompiler.compile("//fo:external-graphic/@src");
      NodeList srcAttrs = (NodeList) srcPath.evaluate(xsltDocument, XPathConstants.NODESET);
      int srcAttrCount = srcAttrs.getLength();
      for(int i = 0; i < srcAttrCount; i++) {
        String refName = srcAttrs.item(i).getNodeValue();
        if(!refMap.containsKey(refName)) {
          refMap.put(refName, dependencies.add(refName));
        }
      }
    } catch (RuntimeException | IOException | ParserConfigurationException | SAXException |
            XPathException ex) {}
    return refMap;
  }

  /**
   * Maps the stylesheet's output method to the file extension, MIME type and charset handed to
   * convert. Any method other than xml, html, text or fo:pdf is rejected.
   */
  private static class ResultBuilder {
    private final String fileExt;
    private final String mimeType;
    private final Charset charset;

    public static ResultBuilder create(Transformer transformer) {
      String method = transformer.getOutputProperty("method");
      switch(method) {
        case "xml":
          return new ResultBuilder("xml", "application/xml", StandardCharsets.UTF_8);
        case "html":
          return new ResultBuilder("html", "text/html", StandardCharsets.UTF_8);
        case "text":
          return new ResultBuilder("txt", "text/plain", StandardCharsets.UTF_8);
        case "fo:pdf":
          return new PdfResultBuilder(transformer);
        default:
          throw new RuntimeException("Unsupported output method " + method);
      }
    }

    public ResultBuilder(String fileExt, String mimeType, Charset charset) {
      this.fileExt = fileExt;
      this.mimeType = mimeType;
      this.charset = charset;
    }

    public String getFileExt() {
      return fileExt;
    }

    public String getMimeType() {
      return mimeType;
    }

    public Charset getCharset() {
      return charset;
    }

    /**
     * Plain methods serialize straight into the file; resolver and table are only used by the PDF
     * subclass.
     */
    public Result build(OutputStream stream, Resolver resolver, TableManager table) throws Exception {
      return new StreamResult(stream);
    }
  }

  private static class PdfResultBuilder extends ResultBuilder {
    private static final EventListener ERROR_HANDLER = new PdfUtils.ErrorHandler();
    private static final FontSubstitutions FONT_SUBSTITUTIONS = new PdfUtils.CommonFontSubstitutions();

    /**
     * The charset is null because the PDF output is binary.
     */
    public PdfResultBuilder(Transformer transformer) {
      super("pdf", "application/pdf", null);
      // Replaces the custom fo:pdf method with xml on the transformer itself.
      transformer.setOutputProperty("method", "xml");
    }

    @Override
    public Result build(OutputStream stream, Resolver resolver, TableManager table) throws Exception {
      URI baseUri = new URI("");
      // Handing FOP the Resolver lets fo:external-graphic images load from refMap. The empty base
      // URI keeps relative src strings unchanged.
      FopFactoryBuilder builder = new FopFactoryBuilder(baseUri, resolver);
      FOUserAgent userAgent = builder.build().newFOUserAgent();
      userAgent.getEventBroadcaster().addEventListener(ERROR_HANDLER);
      userAgent.setTitle(table.sheetName);
      userAgent.getFontManager().setFontSubstitutions(FONT_SUBSTITUTIONS);
      Fop fop = userAgent.newFop("application/pdf", stream);
      // The transformer sends FO events directly into FOP's SAX handler, so no intermediate FO
      // file is written; FOP writes the PDF bytes to stream.
      return new SAXResult(fop.getDefaultHandler());
    }
  }

  private static class PassiveErrorListener implements ErrorListener {
    @Override
    public void warning(TransformerException exception) throws TransformerException {}
    @Override
    public void error(TransformerException exception) throws TransformerException {}
    @Override
    public void fatalError(TransformerException exception) throws TransformerException {}
  }

  /**
   * Walks the cause chain to the deepest Exception. For example,
   * RuntimeException(TransformerException(IOException)) returns the IOException. The walk stops at
   * a null cause or at an Error.
   */
  private static Exception getRootException(Exception exception) {
    Function<Exception, Object> getCause = ex -> {
      Object rootCause = ex.getCause();
      // When getCause gives nothing useful for a SAXException, Throwable's own cause field is read
      // by reflection. Any reflection failure is treated as having no cause.
      if((rootCause == null || rootCause == ex) && ex instanceof SAXException) {
        try {
          Field field = Throwable.class.getDeclaredField("cause");
          field.setAccessible(true);
          rootCause = field.get(ex);
        } catch (Exception fieldEx) {
          rootCause = null;
        }
      }
      // A cause pointing to the exception itself counts as no cause, which keeps the loop from
      // spinning.
      return rootCause != ex ? rootCause : null;
    };
    for(Object cause = getCause.apply(exception); cause instanceof Exception; cause = getCause.apply(exception)) {
      exception = (Exception) cause;
    }
    return exception;
  }

  @Extension
  public static class SourceDescriptor extends Descriptor<Source> {
    @Override
    public String getDisplayName() {
      return "XSLT Transform";
    }
  }

  /**
   * Serves XSLT URI lookups and FOP resource lookups from one refMap.
   */
  private static class Resolver implements URIResolver, ResourceResolver, Closeable {
    private final boolean isPreview;
    private final TableDependencyManager dependencies;
    private final TableProgress.WithParts progress;
    private final Map<String, Integer> refMap;
    /**
     * Every stream opened for raw reference data, kept so close can release them after the
     * transform.
     */
    private final List<InputStream> refStreams;

    public Resolver(boolean isPreview, TableDependencyManager dependencies,
                    TableProgress.WithParts progress, Map<String, Integer> refMap) {
      this.isPreview = isPreview;
      this.dependencies = dependencies;
      this.progress = progress;
      this.refMap = refMap;
      this.refStreams = new ArrayList<>();
    }

    @Override
    public javax.xml.transform.Source resolve(String href, String base) throws TransformerException {
      try {
        // The IOException is wrapped because URIResolver may only throw TransformerException.
        return resolve(href, this::streamToXml, this::tableToXml);
      } catch (IOException ex) {
        throw new RuntimeException(ex);
      }
    }

    @Override
    public Resource getResource(URI uri) throws IOException {
      // FOP's lookup uses the URI's string form as the reference name.
      return resolve(uri.toString(), Resolver::createResource, this::tableToResource);
    }

    @Override
    public OutputStream getOutputStream(URI uri) throws IOException {
      throw new UnsupportedOperationException();
    }

    @Override
    public void close() throws IOException {
      // Closing errors are ignored one stream at a time, so a failure doesn't stop the remaining
      // streams from being closed.
      refStreams.forEach(refStream -> {
        try {
          refStream.close();
        } catch (IOException e) {
          // Errors while closing reference streams are ignored
        }
      });
    }

    /**
     * Only names collected by createRefMap can load; anything else fails here. Raw data takes
     * priority over table rows, and each call opens a new stream and adds a new progress part,
     * even for a name already resolved.
     */
    private <T> T resolve(String ref,
                          BiFunction<InputStream, RawDataCache, T> rawResolver,
                          Function<TableManager, T> tableResolver) throws IOException {
      Integer refIndex = refMap.get(ref);
      if(refIndex == null) {
        throw new RuntimeException("Reference could not be resolved: " + ref);
      }
      TableManager refTable = dependencies.getResolved(refIndex, ref);
      RawDataCache refData = refTable.getRawData();
      if(refData != null) {
        TableProgress.Stream refStream = new TableProgress.Stream(refData.getStream(), refData.getSize());
        progress.addPart(refStream);
        refStreams.add(refStream);
        return rawResolver.apply(refStream, refData);
      } else {
        return tableResolver.apply(refTable);
      }
    }

    /**
     * In preview the whole stream is parsed into a DOM and closed at once. Otherwise a
     * StreamSource is returned and the stream stays open until the Resolver closes.
     */
    private javax.xml.transform.Source streamToXml(InputStream stream, RawDataCache refData) {
      Charset charset = refData.getCharset();
      if(isPreview) {
        try(InputStream is = stream) {
          DocumentBuilder builder = PREVIEW_DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
          // Warnings and recoverable errors are dropped, so malformed preview input yields
          // whatever partial tree the parser can build.
          builder.setErrorHandler(new ErrorHandler() {
            private String lastErrorMessage;

            @Override
            public void warning(SAXParseException exception) throws SAXException {}

            @Override
            public void error(SAXParseException exception) throws SAXException {}

            @Override
            public void fatalError(SAXParseException exception) throws SAXException {
              // Keep parsing past a fatal error, but give up once the same error repeats
              if(lastErrorMessage != null && lastErrorMessage.equals(exception.getMessage())) {
                throw exception;
              }
              lastErrorMessage = exception.getMessage();
            }
          });
          InputSource inputSource = XmlUtils.createInputSource(is, charset);
          return new DOMSource(builder.parse(inputSource));
        } catch (IOException | ParserConfigurationException | SAXException ex) {
          throw new RuntimeException(ex);
        }
      } else {
        return XmlUtils.createStreamSource(stream, charset);
      }
    }

    /**
     * Builds an in-memory document shaped as table, then row, then one element per cell, with a
     * newline text node after the opening tag and after each row.
     */
    private DOMSource tableToXml(TableManager table) {
      // Column names are cleaned into element names. For example, "2nd Price ($)" loses the space
      // and symbols to become "2ndPrice", then gets "_" in front for its leading digit. An empty
      // result becomes "_".
      Pattern invalidChars = Pattern.compile("[^\\p{IsAlphabetic}_0-9.-]");
      Pattern invalidStart = Pattern.compile("([0-9.-].*|)");
      List<String> cellNames = table.columns().map(c -> {
        String cellName = invalidChars.matcher(c.name).replaceAll("");
        if(invalidStart.matcher(cellName).matches()) {
          cellName = "_" + cellName;
        }
        return cellName;
      }).collect(Collectors.toList());
      try {
        Document document = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder().newDocument();
        Element tableElement = document.createElement("table");
        tableElement.appendChild(document.createTextNode("\n"));
        try (TableCache.Reader tableReader = table.getTableCache()) {
          progress.addPart(tableReader::progress);
          tableReader.forEachRow(row -> {
            Element rowElement = document.createElement("row");
            for (int i = 0; i < row.size(); i++) {
              Object cell = row.get(i);
              // Formatters, when present, are indexed by column, so they must line up with the
              // row's cell positions.
              if (table.formatters() != null) {
                cell = table.formatters().get(i).apply(cell);
              }
              String cellValue = ValueCoercion.asOutputString(cell);
              // Cells beyond the known columns all use the name "_".
              String cellName = i < cellNames.size() ? cellNames.get(i) : "_";
              Element cellElement = document.createElement(cellName);
              cellElement.setTextContent(cellValue);
              rowElement.appendChild(cellElement);
            }
            tableElement.appendChild(rowElement);
            tableElement.appendChild(document.createTextNode("\n"));
          }, false);
        }
        document.appendChild(tableElement);
        return new DOMSource(document);
      } catch (ParserConfigurationException | IOException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * The view's rendered output is streamed to FOP through a pipe. Rendering runs on its own
     * thread because writing and reading both ends of a Java pipe on one thread can block once the
     * pipe buffer fills.
     */
    private Resource tableToResource(TableManager table) {
      try {
        View view = table.getView();
        final PipedInputStream inputStream = new PipedInputStream();
        final PipedOutputStream outputStream = new PipedOutputStream(inputStream);
        new Thread(() -> {
          try {
            // Only the root content is written to the pipe; every other content id gets null.
            View.OutputSupplier supplier = (ext, type, contentId) -> {
              return contentId.equals("root") ? outputStream : null;
            };
            try (TableConsumer writer = view.render(table, supplier);
                 TableCache.Reader reader = table.getTableCache()) {
              progress.addPart(reader::progress);
              reader.forEachRow(writer, true);
            }
          } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failure generating table view", e);
          } finally {
            // Closing the writer end lets the reader see end of stream, even after a logged render
            // failure, in which case FOP receives truncated data.
            try {
              outputStream.close();
            } catch (IOException closeEx) {
              LOGGER.log(Level.WARNING, "Failure closing table view output", closeEx);
            }
          }
        }).start();
        // Returns at once while the thread is still writing; FOP consumes the data as it arrives.
        return createResource(inputStream, view.getMimeType(), view.getCharset());
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    private static Resource createResource(InputStream inputStream, RawDataCache refData) {
      return createResource(inputStream, refData.getMimeType(), refData.getCharset());
    }

    /**
     * Builds the content type from the MIME type and charset that FOP sees on the resource.
     */
    private static Resource createResource(InputStream inputStream, String mimeType, Charset charset) {
      String contentType = TableConverter.createContentType(mimeType, charset);
      return new Resource(contentType, inputStream);
    }
  }

  /**
   * Failures to set features are logged rather than thrown, so a factory is always returned.
   */
  private static DocumentBuilderFactory createDocumentBuilderFactory(boolean preview) {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // Do not resolve external entities
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException e) {
      LOGGER.log(Level.WARNING, "Failed to disable external entities", e);
    }
    if(preview) {
      try {
        factory.setFeature("http://apache.org/xml/features/continue-after-fatal-error", true);
      } catch (ParserConfigurationException e) {
        LOGGER.log(Level.WARNING, "Failed to configure continue-after-fatal-error feature", e);
      }
    }
    return factory;
  }

  /**
   * Static methods here are meant to be called from stylesheets under the xsl2 prefix.
   */
  public static class Xsl2Extensions {
    private static final String PREFIX = "xsl2";

    static AutoCloseable create(Document document) throws XPathExpressionException {
      // The namespace is built from this class's binary name.
      String namespace = "//" + Xsl2Extensions.class.getName();

      Element rootElement = document.getDocumentElement();
      rootElement.setAttribute("xmlns:" + PREFIX, namespace);

      String prefixes = rootElement.getAttribute("exclude-result-prefixes");
      // Appends xsl2 to any existing list so the prefix is kept out of the result. For example, an
      // empty value becomes " xsl2" and "fo" becomes "fo xsl2".
      rootElement.setAttribute("exclude-result-prefixes", prefixes + " " + PREFIX);

      // The saved loader is restored by the returned handle, so the caller must close it.
      ClassLoader saveClassLoader = Thread.currentThread().getContextClassLoader();
      @SuppressWarnings({"deprecation", "removal"})
      PrivilegedAction<Void> execute = () -> {
        // Parent delegation goes to the saved loader first. Any class it cannot find falls back to
        // Class.forName, which uses the loader that defined this code.
        Thread.currentThread().setContextClassLoader(new ClassLoader(saveClassLoader) {
          @Override
          protected Class<?> findClass(String name) throws ClassNotFoundException {
            return Class.forName(name);
          }
        });
        return null;
      };
      AccessController.doPrivileged(execute);

      return new AutoCloseable() {
        @Override
        public void close() {
          Thread.currentThread().setContextClassLoader(saveClassLoader);
        }
      };
    }

    public static NodeList tokenize(String source, String regex) throws ParserConfigurationException {
      Document document = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder().newDocument();
      // String.split drops trailing empty strings. For example, tokenize("a,b,,", ",") returns two
      // text nodes, "a" and "b".
      Node[] nodes = Stream.of(source.split(regex)).map(document::createTextNode).toArray(Node[]::new);
      return new NodeList() {
        @Override
        public Node item(int index) {
          return nodes[index];
        }

        @Override
        public int getLength() {
          return nodes.length;
        }
      };
    }
  }
}
