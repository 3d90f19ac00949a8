/*
 * Reads an IMAP folder on a configured server in one of six modes picked by `Type`. The modes are
 * a table of the newest folder messages, one message body part, a table of attachment names, or
 * one attachment's content. `accept` registers the UID and filename parameters, and `read`
 * evaluates them, then uses a cache entry keyed by folder, whether a UID is needed, and the UID.
 * Folder listings are cached as table rows and single messages as raw MIME bytes, which are parsed
 * again and run through the same extraction. `PartMatch` walks a message's MIME tree depth-first
 * for the first leaf part a test accepts. The descriptor fills the server, type and folder choices
 * in the form.
 */
package com.alneren.sources;

import com.alneren.Configuration;
import com.alneren.ExcelDateTime;
import com.alneren.TableCache;
import com.alneren.TableConsumer;
import com.alneren.TableConverter;
import com.alneren.TableManager;
import com.alneren.cache.CacheEntry;
import com.alneren.cache.CacheManager;
import com.alneren.resources.ImapResource;
import com.alneren.resources.Resource;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BiFunction;

import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.QueryParameter;

public class SourceEmail extends Source {
	public static final String id = "email";
	/**
	 * Most rows a folder listing returns, counted from the newest message.
	 */
	private static final int MAX_MESSAGES = 100;
	private transient int uidIndex;
	private transient int filenameIndex;
	public final String server;
	public final String folder;
	public final String type;
	public final String uid;
	public final String filename;

	@DataBoundConstructor
	public SourceEmail(String server, String folder, String type, String uid, String filename) {
		this.server = server;
		this.folder = folder;
		this.type = type;
		this.uid = uid;
		this.filename = filename;
	}

	@Override
	public void accept(TableManager table) {
		uidIndex = registerParameter(uid, table);
		filenameIndex = registerParameter(filename, table);
	}

	@Override
	public void read(TableManager table) throws Exception {
		// An empty type means FOLDER; a name matching no constant makes `valueOf` throw.
		final Type type = Type.fromString(this.type);
		// A UID is required for every mode except FOLDER.
		final String uid = evaluate("UID", uidIndex, table, type.needsUid());
		// An empty UID becomes null; non-numeric text makes `parseLong` throw
		// `NumberFormatException`.
		final Long numericUid = StringUtils.isNotEmpty(uid) ? Long.parseLong(uid) : null;
		final String filename = evaluate("Attachment Filename", filenameIndex, table, false);
		final ImapResource imap = Resource.get(server, ImapResource.class);
		// Every message mode has `needsUid()` true, so ANY, TEXT, HTML, FILENAMES and FILE share
		// one entry per UID that holds the whole message.
		try (CacheEntry cache = CacheManager.getEntry(table.cacheUsage(), imap, folder, type.needsUid(), numericUid)) {
			if (type == Type.FOLDER) {
				// Closed by the try below only when a cached table exists.
				TableCache.Reader cacheReader = cache.readTable();
				if (cacheReader != null) {
					// read table from cache
					try (TableCache.Reader reader = cacheReader) {
						reader.forEachRow(table::addRow, true);
					}
				} else {
					// read table and write to cache
					try (Store store = imap.createStore();
						 Folder folder = openFolder(store, this.folder);
						 TableConsumer writer = cache.writeTable(table::addRow)) {
						readFolder(folder, writer);
					}
				}
			} else {
				InputStream cacheStream = cache.read();
				if (cacheStream != null) {
					// read the message from cache
					Message message = readMessageFromCache(cacheStream);
					readMessage(message, type, filename, table);
				} else {
					// read message and write to cache
					try (Store store = imap.createStore();
						 Folder folder = openFolder(store, this.folder)) {
						// `openFolder` has already rejected folders without UID support, so this
						// cast holds.
						Message message = ((UIDFolder)folder).getMessageByUID(numericUid);
						if (message == null) {
							throw new RuntimeException("Message not found");
						}
						// The message is read into the table before caching, so if the wanted part
						// is not found the exception skips the cache write.
						readMessage(message, type, filename, table);
						writeMessageToCache(message, cache);
					}
				}
			}
		}
	}

	private static Message readMessageFromCache(InputStream cacheStream) throws IOException, MessagingException {
		try (InputStream stream = cacheStream) {
			// The constructor parses the whole stream into the message, so closing the stream
			// afterwards leaves the message usable.
			return new MimeMessage(null, stream);
		}
	}

	private static void writeMessageToCache(Message message, CacheEntry cache) throws IOException, MessagingException {
		if (message instanceof MimeMessage) {
			// A null stream means this entry takes no write, and the message is simply not cached.
			OutputStream cacheStream = cache.write(null, null);
			if (cacheStream != null) {
				((MimeMessage)message).writeTo(cacheStream);
				cacheStream.close();
			}
		}
	}

	private static Folder openFolder(Store store, String name) throws MessagingException {
		Folder folder = store.getFolder(name);
		if (!(folder instanceof UIDFolder))
			throw new IllegalArgumentException("Folder does not support UIDs");
		// Opened read-only, so reading does not change message flags.
		folder.open(Folder.READ_ONLY);
		return folder;
	}

	private static void readFolder(Folder folder, TableConsumer consumer) throws Exception {
		Calendar calendar = Calendar.getInstance();
		int lastMessage = folder.getMessageCount();
		// Example: with 250 messages, messages 151 to 250 are fetched; with 30, messages 1 to 30.
		int firstMessage = Math.max(lastMessage - MAX_MESSAGES + 1, 1);
		Message[] messages = folder.getMessages(firstMessage, lastMessage);

		// prefetch envelope and UIDs
		FetchProfile profile = new FetchProfile();
		profile.add(FetchProfile.Item.ENVELOPE);
		profile.add(UIDFolder.FetchProfileItem.UID);
		folder.fetch(messages, profile);

		consumer.accept(Arrays.asList(new Object[]{"UID", "From", "Address", "Subject", "Date"}));
		// IMAP message numbers rise with arrival, so walking the array backwards lists the newest
		// message first.
		for (int i = messages.length; i-- > 0; ) {
			Message message = messages[i];
			long uid = ((UIDFolder)folder).getUID(message);
			InternetAddress fromAddress = asInternetAddress(message.getFrom());
			String from = (fromAddress != null) ? fromAddress.getPersonal() : null;
			String address = (fromAddress != null) ? fromAddress.getAddress() : null;
			String subject = message.getSubject();
			Date sentDate = message.getSentDate();
			// One calendar is reused for every row and reset only when a message has a sent date;
			// rows without one get a null date.
			if (sentDate != null) calendar.setTime(sentDate);
			ExcelDateTime date = (sentDate != null) ? ExcelDateTime.fromCalendar(calendar) : null;
			consumer.accept(Arrays.asList(new Object[]{uid, from, address, subject, date}));
		}
	}

	/**
	 * Only the first From address is used; a missing, empty or non-Internet address list gives
	 * null.
	 */
	private static InternetAddress asInternetAddress(Address[] addresses) {
		if (addresses != null && addresses.length > 0 && addresses[0] instanceof InternetAddress) {
			return (InternetAddress)addresses[0];
		}
		return null;
	}

	private static void readMessage(Message message, Type type, String filename, TableManager table) throws Exception {
		switch (type) {
			case ANY:
				readMessagePart(message, null, table);
				break;
			case TEXT:
				readMessagePart(message, "text/plain", table);
				break;
			case HTML:
				readMessagePart(message, "text/html", table);
				break;
			case FILENAMES:
				readAttachmentNames(message, table);
				break;
			case FILE:
				readAttachment(message, filename, table);
				break;
			// FOLDER never reaches here, since `read` handles it on its own branch.
			default:
				break;
		}
	}

	private static void readMessagePart(Message message, String type, TableManager table) throws Exception {
		// A null type accepts any content type, subject to the disposition rules in `findByType`.
		PartMatch match = PartMatch.findByType(message, type);
		if (match.isEmpty()) {
			throw new RuntimeException("Message content not found");
		}
		table.setRawData(match.getInputStream(), match.getFileExt(), match.getMimeType(), match.getCharset());
		// Only the subject, message-id and references headers are copied into the table metadata.
		setMetadata(table.metadata(), message);
	}

	private static void readAttachmentNames(Message message, TableManager table) throws Exception {
		// A header row comes first, then one row per non-blank attachment filename, in MIME tree
		// order.
		table.addRow(Arrays.asList(new Object[]{"Filename"}));
		PartMatch.findByFilename(message, filename -> {
			try {
				String value = filename.toString();
				if (StringUtils.isNotBlank(value)) {
					table.addRow(Arrays.asList(new Object[]{value}));
				}
			} catch (IOException e) {
				// The callback cannot throw checked exceptions, so the `IOException` is wrapped.
				throw new RuntimeException(e);
			}
			return false;  // false causes all parts to be checked
		});
	}

	private static void readAttachment(Message message, String filename, TableManager table) throws Exception {
		// An empty filename matches every attachment, so the first attachment is returned.
		PartMatch match = PartMatch.findByFilename(message, createPathMatcher(filename));
		if (match.isEmpty()) {
			throw new RuntimeException("File attachment not found");
		}
		table.setRawData(match.getInputStream(), match.getFileExt(), match.getMimeType(), match.getCharset());
		setMetadata(table.metadata(), message);
	}

	private static void setMetadata(JSONObject metadata, Message message) {
		setMetadata(metadata, message, "subject");
		setMetadata(metadata, message, "message-id");
		setMetadata(metadata, message, "references");
	}

	private static void setMetadata(JSONObject metadata, Message message, String header) {
		try {
			String[] values = message.getHeader(header);
			// Only headers present exactly once are stored; missing or repeated headers and header
			// read errors are skipped.
			if (values != null && values.length == 1) {
				metadata.put(header, values[0]);
			}
		} catch (MessagingException ignored) {
		}
	}

	/**
	 * Example: "Data.CSV" matches "data.csv" through the case-insensitive exact test, and "*.csv"
	 * matches it through the glob. A pattern the glob syntax rejects, such as "[", falls back to
	 * the exact test alone.
	 */
	private static PathMatcher createPathMatcher(String expected) {
		if (StringUtils.isEmpty(expected)) {
			return actual -> true;
		}

		PathMatcher exactMatch = actual -> expected.equalsIgnoreCase(actual.toString());
		try {
			PathMatcher globMatcher = FileSystems.getDefault().getPathMatcher("glob:" + expected);
			return actual -> exactMatch.matches(actual) || globMatcher.matches(actual);
		} catch (RuntimeException e) {
			return exactMatch;
		}
	}

	/**
	 * Result of a MIME part search. `NO_MATCH` is one shared empty result with null part and type,
	 * so callers check `isEmpty` before reading from it.
	 */
	public static class PartMatch {
		private static final PartMatch NO_MATCH = new PartMatch();
		private final Part part;
		private final ContentType contentType;
		private final boolean matched;

		public static PartMatch findByType(Message message, String expectedType) throws Exception {
			return find(message, (part, contentType) -> {
				try {
					// Parts marked inline match, as do text parts with no disposition; attachments
					// and non-text parts without a disposition are skipped. Example: a text/plain
					// part without Content-Disposition matches TEXT, and an inline image/png
					// matches ANY.
					if (expectedType == null || expectedType.equalsIgnoreCase(contentType.getBaseType())) {
						String disposition = part.getDisposition();
						return "inline".equalsIgnoreCase(disposition)
								|| "text".equalsIgnoreCase(contentType.getPrimaryType()) && disposition == null;
					}
				} catch (MessagingException ignored) {
				}
				return false;
			});
		}

		public static PartMatch findByFilename(Message message, PathMatcher expectedMatcher) throws Exception {
			return find(message, (part, contentType) -> {
				try {
					if ("attachment".equalsIgnoreCase(part.getDisposition())) {
						String actual = part.getFileName();
						// An attachment with no filename is tested as an empty path, which only
						// the match-all matcher accepts.
						if (expectedMatcher.matches(Path.of(actual != null ? actual : ""))) {
							return true;
						}
					}
				} catch (MessagingException ignored) {
				}
				return false;
			});
		}

		/**
		 * Searches multipart containers child by child, recursing into nested ones, and returns
		 * the first accepted leaf; later parts are not examined after a match.
		 */
		public static PartMatch find(Part part, BiFunction<Part,ContentType,Boolean> test) throws Exception {
			ContentType contentType = new ContentType(part.getContentType());
			if (contentType.getPrimaryType().equalsIgnoreCase("multipart")) {
				MimeMultipart multipart = MimeMultipart.class.cast(part.getContent());
				int count = multipart.getCount();
				for (int i = 0; i < count; i++) {
					PartMatch match = find(multipart.getBodyPart(i), test);
					if (!match.isEmpty()) {
						return match;
					}
				}
				return NO_MATCH;
			} else if (test.apply(part, contentType)) {
				return new PartMatch(part, contentType, true);
			} else {
				return NO_MATCH;
			}
		}

		public boolean isEmpty() {
			return !matched;
		}

		public InputStream getInputStream() throws Exception {
			return part.getInputStream();
		}

		public String getFileExt() {
			return TableConverter.getFileExt(getMimeType());
		}

		public String getMimeType() {
			// Base type only, without parameters, in lower case, e.g. "text/html".
			return contentType.getBaseType().toLowerCase();
		}

		/**
		 * A missing charset makes `forName(null)` throw `IllegalArgumentException`, and an unknown
		 * one throws as well; both give null.
		 */
		public Charset getCharset() {
			try {
				return Charset.forName(contentType.getParameter("charset"));
			} catch (RuntimeException e) {
				return null;
			}
		}

		private PartMatch() {
			this(null, null, false);
		}

		private PartMatch(Part part, ContentType contentType, boolean matched) {
			this.part = part;
			this.contentType = contentType;
			this.matched = matched;
		}
	}

	private enum Type {
		FOLDER("List of folder contents"),
		ANY("Individual message (any type)"),
		TEXT("Individual message (plain text)"),
		HTML("Individual message (HTML)"),
		FILENAMES("List of file attachments"),
		FILE("Attached file");
		private final String description;

		/**
		 * Case-insensitive, so the lower-case values the form submits map back to the constants.
		 */
		public static Type fromString(String type) {
			if (StringUtils.isEmpty(type)) {
				return FOLDER;
			}
			return Type.valueOf(type.toUpperCase());
		}

		Type(String description) {
			this.description = description;
		}

		/**
		 * The description doubles as the label shown in the type list.
		 */
		@Override
		public String toString() {
			return description;
		}

		public boolean needsUid() {
			return this != FOLDER;
		}
	}

	@Extension
	public static class SourceDescriptor extends Descriptor<Source> {
		@Override
		public String getDisplayName() {
			return "Email Reader";
		}

		@SuppressWarnings("unused")
		public ListBoxModel doFillServerItems() {
			ListBoxModel items = new ListBoxModel();
			Configuration.get().getResourceNames(ImapResource.class).forEach(items::add);
			return items;
		}

		@SuppressWarnings("unused")
		public ListBoxModel doFillTypeItems() {
			ListBoxModel items = new ListBoxModel();
			for (Type type : Type.values()) {
				// The label is the description and the value is the lower-case name, which
				// `fromString` reverses.
				items.add(type.toString(), type.name().toLowerCase());
			}
			return items;
		}

		@SuppressWarnings("unused")
		public ListBoxModel doFillFolderItems(@QueryParameter("server") String server,
											  @QueryParameter("folder") String current) {
			ListBoxModel items = new ListBoxModel();
			try {
				ImapResource imap = Resource.get(server, ImapResource.class);
				try (Store store = imap.createStore()) {
					// With "*", JavaMail lists every folder at any depth; only those that can hold
					// messages are offered, shown by short name and stored by full name.
					Folder[] folders = store.getDefaultFolder().list("*");
					for (Folder folder : folders) {
						if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
							items.add(folder.getName(), folder.getFullName());
						}
					}
				}
			} catch (MessagingException | RuntimeException e) {
				// If the server cannot be reached or resolved, the current choice is kept so the
				// form does not lose it.
				if (!StringUtils.isEmpty(current)) {
					items.add(current);
				}
			}
			return items;
		}
	}
}
