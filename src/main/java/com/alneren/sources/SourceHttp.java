/*
 * Fetches a table over HTTP and converts the response body into the table. accept registers the
 * URL expression and records the body and headers table references as dependencies. read resolves
 * these, then looks up a response cache entry from the request details before it sends any
 * request. On a cache miss the response status is checked, and the body is written through the
 * cache and converted. The nested Entity class turns another table into the request body, either
 * from that table's raw data or by rendering it through its view.
 */
package com.alneren.sources;

import com.alneren.PasswordUtils;
import com.alneren.RawDataCache;
import com.alneren.TableCache;
import com.alneren.TableConsumer;
import com.alneren.TableConverter;
import com.alneren.TableDependencyManager;
import com.alneren.TableManager;
import com.alneren.cache.CacheEntry;
import com.alneren.cache.CacheManager;
import com.alneren.cache.CacheUsage;
import com.alneren.compiler.ValueCoercion;
import com.alneren.http.HttpUtils;
import com.alneren.views.View;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.CloseableHttpClient;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.QueryParameter;

public class SourceHttp extends Source.WithRawData {
	public final static String id = "http";
	
	public final String url;
	public final String method;
	public final String auth;
	public final boolean noVerify;
	public final String body;
	public final String headers;
	
	/**
	 * Set by accept; bodyIndex and headersIndex stay 0 when their reference is empty, and they are
	 * then never read.
	 */
	private transient int urlIndex;
	private transient int bodyIndex;
	private transient int headersIndex;
   
    @DataBoundConstructor
	public SourceHttp(String url, String method, String auth, Boolean noVerify, String body, String headers,
		String sheet, Boolean hasHeader, Boolean typeDetect, String separator, String passwordId)
	{
		super(sheet, hasHeader, typeDetect, separator, passwordId);
		this.url = url;
		this.method = method;
		this.auth = auth;
		// A null flag from the form becomes false.
		this.noVerify = Boolean.TRUE.equals(noVerify);
		this.body = body;
		this.headers = headers;
	}
    
	@Override
	public void accept(TableManager table) {
		this.urlIndex = registerParameter(url, table);
		if (!StringUtils.isEmpty(body)) {
			this.bodyIndex = table.getDependencies().add(body);
		}
		if (!StringUtils.isEmpty(headers)) {
			this.headersIndex = table.getDependencies().add(headers);
		}
	}
	
	@Override
	public void read(TableManager table) throws Exception {
		final String url = evaluate("URL", this.urlIndex, table, true);
		final Map<String, String> headers = createHeaderMap(table.getDependencies());
	
		final CacheUsage cacheUsage = table.cacheUsage();
		// The entry is looked up from the cache usage and every request detail: URL, method, auth,
		// body reference and header map.
		try (CacheEntry cache = CacheManager.getEntry(cacheUsage, "HTTP", url, method, auth, body, headers)) {
			InputStream cacheStream = cache.read();
			// A cached response is converted with its stored size, extension and content type, and
			// it skips the preview method check below.
			if (cacheStream != null) {
				try (InputStream stream = cacheStream) {
					convert(stream, cache.getSize(), table, cache.getFileExt(), cache.getContentType());
				}
			} else {
				// This check runs only on a cache miss, just before a request would be sent.
				abortIfNotSafe(method, table);
				Entity bodyEntity = Entity.create(table.getDependencies(), this.bodyIndex, this.body);
				CloseableHttpClient httpClient = HttpUtils.createClient();
				HttpUriRequest request = createRequest(this.method, url, bodyEntity, headers);
				HttpClientContext context = HttpClientContext.create();
				// Certificate checks are turned off only on this request's context.
				if (this.noVerify) {
					HttpUtils.disableCertificateVerification(context);
				}
				HttpUtils.initAuth(request, context, this.auth);
				try (CloseableHttpResponse response = httpClient.execute(request, context)) {
					StatusLine statusLine = response.getStatusLine();
					// Integer division keeps only the status class: 200 and 204 give 2 and pass,
					// while 404 gives 4 and fails with its reason phrase.
					if (statusLine.getStatusCode() / 100 != 2) {
						String reason = statusLine.getReasonPhrase();
						throw new RuntimeException("Request failed: " + reason);
					} else {
						HttpEntity entity = response.getEntity();
						String name = getContentDispositionFilename(response);
						String fileExt = FilenameUtils.getExtension(name);
						String contentType = HttpUtils.getContentType(entity);
						// getContentLength returns -1 when the length is unknown, so only an
						// explicit zero length with no content type is rejected.
						long streamSize = entity.getContentLength();
						if (streamSize == 0L && StringUtils.isEmpty(contentType)) {
							throw new RuntimeException("No content in response");
						} else {
							// The body is passed through cache.write, and the stream it returns is
							// the one converted.
							try (InputStream stream = cache.write(entity.getContent(), fileExt, contentType)) {
								convert(stream, streamSize, table, fileExt, contentType);
							}
						}
					}
				}
			} 
		}
	}
	
	/**
	 * Header names and values come from the first two cells of each row of the referenced table.
	 */
	private Map<String, String> createHeaderMap(TableDependencyManager dependencies) throws IOException {
		if (StringUtils.isEmpty(this.headers)) {
			return Collections.emptyMap();
		}
		TableManager headerTable = dependencies.getResolved(this.headersIndex, this.headers);
		headerTable.verifyHasTableData();
		Map<String, String> headerMap = new LinkedHashMap<>();
		try (TableCache.Reader reader = headerTable.getTableCache()) {
			reader.forEachRow(row -> {
				// Rows with fewer than two cells are skipped and cells past the second are
				// ignored; a repeated name overwrites the earlier value but keeps its first
				// position in the LinkedHashMap.
				if (row.size() >= 2) {
					String key = ValueCoercion.asOutputString(row.get(0));
					String value = ValueCoercion.asOutputString(row.get(1));
					headerMap.put(key, value);
				} 
			}, false);
		}
		return headerMap;
	}
	
	/**
	 * Returns the filename parameter of the first Content-Disposition element, e.g. attachment;
	 * filename="data.csv" gives data.csv and so the extension csv; with no header, element or
	 * parameter it returns an empty string, which gives an empty extension.
	 */
	private static String getContentDispositionFilename(CloseableHttpResponse response) {
		Header disposition = response.getFirstHeader("Content-Disposition");
		if (disposition == null) {
			return "";
		} else {
			HeaderElement[] elements = disposition.getElements();
			if (elements.length == 0) {
				return "";
			} else {
				NameValuePair filename = elements[0].getParameterByName("filename");
				return filename != null && filename.getValue() != null ? filename.getValue() : "";
			}
		}
	}
	
	private static HttpUriRequest createRequest(String method, String url, Entity entity, Map<String, String> headers) {
		// An empty method, which the GET dropdown option stores, means GET.
		if (StringUtils.isEmpty(method)) {
			method = "GET";
		}
		RequestBuilder builder = RequestBuilder.create(method);
		builder.setUri(url);
		if (entity != null) {
			builder.setEntity(entity);
		}
		// addHeader appends, so each map entry becomes its own header.
		headers.forEach(builder::addHeader);
		return builder.build();
	}
	
	private static void abortIfNotSafe(String method, TableManager table) {
		// The comparison is case-sensitive, so only null, empty or exactly "GET" pass; e.g. POST
		// in a preview throws UnsafeException unless the refresh was forced, and any method passes
		// outside previews.
		boolean safeMethod = StringUtils.isEmpty(method) || "GET".equals(method);
		if (table.isPreview() && !safeMethod && !table.isForcedRefresh()) {
			String reason = String.format("This sheet depends on an HTTP %s operation which may be destructive.", method);
			throw new Source.UnsafeException(reason);
		}
	}
	
	@Extension
	public static class SourceDescriptor extends Descriptor<Source> {
      	public String getDisplayName() { return "HTTP Query"; }
		
		public ListBoxModel doFillAuthItems(@QueryParameter String auth) {
			return HttpUtils.fillAuthItems(auth);
		}
		
		public ListBoxModel doFillMethodItems() {
			final ListBoxModel items = new ListBoxModel();
			// GET is stored as the empty string, which createRequest and abortIfNotSafe both treat
			// as GET.
			items.add("GET", "");
			items.add("PUT");
			items.add("POST");
			items.add("DELETE");
			return items;
		}
		
		public ListBoxModel doFillPasswordIdItems() {
			return PasswordUtils.fillPasswordIdItems();
		}
	}
	
    private static class Entity extends EntityTemplate  {
		/**
		 * Returns null when there is no body reference, so createRequest sets no entity.
		 */
		public static Entity create(TableDependencyManager dependencies, int tableIndex, String tableRef) {
			if (StringUtils.isEmpty(tableRef)) {
				return null;
			}
			final TableManager table = dependencies.getResolved(tableIndex, tableRef);
			final RawDataCache rawData = table.getRawData();
			// A table with raw data is sent byte for byte, with that data's own MIME type and
			// charset.
			if (rawData != null) {
				ContentProducer content = new ContentProducer() {
					@Override
					public void writeTo(OutputStream outStream) throws IOException {
						try (InputStream dataStream = rawData.getStream()) {
							IOUtils.copy(dataStream, outStream);
						}
					}
				};
				return new Entity(content, rawData.getMimeType(), rawData.getCharset());
			}
			final View view = table.getView();
			// Otherwise the table is rendered through its view each time the entity is written.
			ContentProducer content = new ContentProducer() {
				@Override
				public void writeTo(OutputStream outStream) throws IOException {
					final View.OutputSupplier outputSupplier = (fileExt, contentType, contentId) -> {
						// Only the content id "root" gets the request stream; any other output the
						// view asks for gets null.
						return contentId.equals("root") ? outStream : null;
					};
					try (TableConsumer writer = view.render(table, outputSupplier);
						 TableCache.Reader reader = table.getTableCache()) 
					{
						reader.forEachRow(writer, true);
					}
				}
			};
			return new Entity(content, view.getMimeType(), view.getCharset());
		}
		
		private Entity(ContentProducer content, String mimeType, Charset charset) {
			super(content);
			// The Content-Type value is built from the MIME type and charset by
			// TableConverter.createContentType.
			this.setContentType(TableConverter.createContentType(mimeType, charset));
		}
	}
}
