/*
 * Describes one SFTP site (host, port, credentials, root directory and access mode) and uses JSch
 * to look up files on it. Paths from callers are resolved against the configured root: first as an
 * exact file, then as a wildcard pattern walked by the nested tree walker, and every result must
 * stay under the root. Directory listings go through a cache entry, and the site is queried only
 * when no cached table is available. Each lookup opens its own session and sftp channel and
 * releases both with closeChannel. A lazily created trigger manager, which is not persisted, polls
 * the site for the triggers that use it.
 */
package com.alneren.resources;

import com.alneren.TableCache;
import com.alneren.TableConsumer;
import com.alneren.cache.CacheEntry;
import com.alneren.cache.CacheManager;
import com.alneren.cache.CacheUsage;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;
import hudson.util.Secret;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.DataBoundConstructor;

/**
 * Defines access to a remote SFTP site.
 */
public class SftpResource extends EnumerableResource {
	/**
	 * Created through initLogger so that JSch's own log output also goes to this logger.
	 */
	private static final Logger LOGGER = initLogger();
	
	// saved properties
	private String name;
	private String host;
	private int port;
	private String user;
	private Secret password;
	private String path;
	private Access access;
	
	// non-persisted properties
	private transient ResourceTriggerManager<SftpResource, SftpResourceTrigger.State> triggerManager;
	
	/**
	 * Defaults for a blank resource: the standard SSH port 22, empty strings for the text fields,
	 * and read-write access.
	 */
	public SftpResource() {
		name = "";
		host = "";
		port = 22;
		user = "";
		password = Secret.fromString("");
		path = "";
		access = Access.READWRITE;
	}
	
	/**
	 * Reads the keys that getConfig writes. Secret.fromString also accepts the encrypted form
	 * stored there, so a saved password round-trips. Access is optional: optString gives an empty
	 * string when the key is absent.
	 */
	public SftpResource(JSONObject config) {
		name = config.getString("name");
		host = config.getString("host");
		port = config.getInt("port");
		user = config.getString("user");
		password = Secret.fromString(config.getString("password"));
		path = config.getString("path");
		access = Access.fromId(config.optString("access"));
	}
	
	@DataBoundConstructor
	public SftpResource(String name, String host, int port, String user, Secret password, String path, Access access) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.path = path;
		// A null access from the form falls back to read-write, the same as the no-argument
		// constructor.
		this.access = (access != null) ? access : Access.READWRITE;
	}

	@Override
	public String getName() {
		return name;
	}
	
	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}
	
	public String getUser() {
		return user;
	}
	
	public Secret getPassword() {
		return password;
	}
	
	public String getPath() {
		return path;
	}
	
	public Access getAccess() {
		return access;
	}
	
	@Override
	public JSONObject getConfig() {
		JSONObject config = new JSONObject();
		config.put("name", name);
		config.put("host", host);
		config.put("port", port);
		config.put("user", user);
		// Only the encrypted form of the password goes into the config.
		config.put("password", password.getEncryptedValue());
		config.put("path", path);
		config.put("access", access.id());
		return config;
	}
	
	/**
	 * Synchronized so that concurrent callers share one manager. Constructing a manager starts its
	 * polling thread, so a second instance would mean a second thread polling the same site.
	 */
	public synchronized ResourceTriggerManager<SftpResource, SftpResourceTrigger.State> getTriggerManager() {
		if (triggerManager == null) {
			triggerManager = new ResourceTriggerManager<>(this);
		}
		return triggerManager;
	}
	
	public List<String> resolvePaths(String pathToFile, ChannelSftp channel, ResourceWildcards wildcards)
			throws Exception {
		return resolvePaths("", pathToFile, channel, wildcards);
	}

	/**
	 * Example: with path "/upload", directory "in" and pathToFile "a.csv", the root is
	 * "/upload/in", and if that file exists the result is ["/upload/in/a.csv"]. Otherwise
	 * pathToFile is treated as a pattern under the root, and no match throws NoSuchFileException.
	 */
	public List<String> resolvePaths(String directory, String pathToFile, ChannelSftp channel, ResourceWildcards wildcards)
			throws Exception {
		Path rootPath = Paths.get(path, directory).normalize();
		String resolvedPath = resolveExplicitPath(pathToFile, rootPath, channel);
		if (resolvedPath != null) {
			return Collections.singletonList(resolvedPath);
		} else {
			List<String> resolvedPaths = resolveWildcardPath(pathToFile, rootPath, channel, wildcards);
			if (!resolvedPaths.isEmpty()) {
				return resolvedPaths;
			} else {
				throw new NoSuchFileException(pathToFile);
			}
		}
	}
	
	/**
	 * No channel is passed, so nothing is checked on the site; only the root containment check
	 * applies. A null or empty argument resolves to the root itself.
	 */
	public String resolveDirectoryPath(String pathToDirectory)
			throws IOException {
		Path rootPath = Paths.get(path).normalize();
		if (pathToDirectory == null) pathToDirectory = "";
		String resolvedPath = resolveExplicitPath(pathToDirectory, rootPath, null);
		if (resolvedPath != null) {
			return resolvedPath;
		} else {
			// Reached when the directory would lie outside the root, because resolveExplicitPath
			// turns that SecurityException into null.
			throw new NoSuchFileException(pathToDirectory);
		}
	}
	
	@Override
	protected void enumerateDirectory(String pathToDirectory, CacheUsage cacheUsage, BiConsumer<String, BasicFileAttributes> files) throws Exception {
		// A directory outside the root is skipped silently and produces no entries.
		Path rootPath = Paths.get(path).normalize();
		String resolvedPath = resolveExplicitPath(pathToDirectory, rootPath, null);
		if (resolvedPath == null) {
			return;
		}
		
		// load file list from cache or query site
		try (CacheEntry cache = CacheManager.getEntry(cacheUsage, this, "DIR", resolvedPath)) {
			TableCache.Reader reader = cache.readTable();
			if (reader != null) {
				// file list is cached
				try (TableCache.Reader r = reader) {
					r.forEachRow(fileTableConsumer(files), true);
				}
			} else {
				// query site
				ChannelSftp channel = openChannel();
				// The writer gets the same row decoder as the cached branch. Each row is filename,
				// modification time in seconds, size and directory flag, the order that
				// fileTableConsumer reads back.
				try (TableConsumer writer = cache.writeTable(fileTableConsumer(files))) {
					channel.ls(resolvedPath, entry -> {
						String filename = entry.getFilename();
						if (!filename.equals(".") && !filename.equals("..")) {
							try {
								SftpATTRS attrs = entry.getAttrs();
								// The listing selector cannot throw checked exceptions, so a write
								// failure is wrapped here and unwrapped by the catch below.
								writer.accept(Arrays.asList(filename, attrs.getMTime(), attrs.getSize(), attrs.isDir()));
							} catch (IOException e) {
								throw new RuntimeException(e);
							}
						}
						// Zero is JSch's CONTINUE value, so the listing goes through every entry.
						return 0;
					});
				} catch (SftpException e) {
					// if the consumer threw an exception, it gets wrapped in an SftpException
					// unwrap it to make the error message friendlier
					if (e.getCause() != e && e.getCause() instanceof Exception) {
						throw (Exception) e.getCause();
					} else {
						throw e;
					}
				} finally {
					// Runs on success and on failure, disconnecting both the channel and the
					// session that openChannel created.
					closeChannel(channel);
				}
			}
		}
	}
	
	private static TableConsumer fileTableConsumer(BiConsumer<String, BasicFileAttributes> files) {
		return row -> {
			String filename = String.class.cast(row.get(0));
			// Example: an SFTP mtime of 90 seconds becomes 90000 milliseconds; multiplying by
			// 1000L does the product in long arithmetic.
			long time = Integer.class.cast(row.get(1)) * 1000L; // SFTP reports time in seconds, not milliseconds
			long size = Long.class.cast(row.get(2));
			boolean directory = Boolean.class.cast(row.get(3));
			files.accept(filename, new Attributes(time, size, directory));
		};
	}
	
	/**
	 * Authentication tries public key first and then the stored password in plain text; connect
	 * throws if the session cannot be established.
	 */
	public Session openSession() throws Exception {
		JSch sessionFactory = new JSch();
		Session session = sessionFactory.getSession(user, host, port);
		session.setPassword(password.getPlainText());
		session.setConfig("StrictHostKeyChecking", "no");
		session.setConfig("PreferredAuthentications", "publickey,password");
		session.connect();
		return session;
	}
	
	/**
	 * Each call opens a new session. If the sftp channel cannot be opened or connected, that
	 * session is disconnected before the exception is rethrown.
	 */
	public ChannelSftp openChannel() throws Exception {
		Session session = openSession();
		try {
			ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect();
			return channel;
		} catch (Exception e) {
			session.disconnect();
			throw e;
		}
	}
	
	/**
	 * Does nothing for a channel that is already disconnected; otherwise it closes the channel and
	 * then its session, since every channel here has its own session.
	 */
	public void closeChannel(ChannelSftp channel) {
		if (channel.isConnected()) {
			try {
				channel.disconnect();
				channel.getSession().disconnect();
			} catch (JSchException e) {
				LOGGER.log(Level.WARNING, "Error closing SFTP channel", e);
			}
		}
	}
	
	/**
	 * Restores non-persisted properties like triggerManager after deserialization.
	 */
	@SuppressWarnings("unused")
	protected Object readResolve() {
		// Builds a fresh instance through the full constructor, so transient fields start empty,
		// triggerManager is created lazily again, and a missing access becomes read-write.
		return new SftpResource(name, host, port, user, password, path, access);
	}
	
	private static Logger initLogger() {
		Logger logger = Logger.getLogger(SftpResource.class.getName());
		// Indexed by JSch's log level number, from debug at 0 through fatal at 4; error and fatal
		// both map to SEVERE.
		Level[] levels = new Level[] { Level.FINEST, Level.FINE, Level.WARNING, Level.SEVERE, Level.SEVERE };
		JSch.setLogger(new com.jcraft.jsch.Logger() {
			@Override
			public boolean isEnabled(int level) {
				return logger.isLoggable(levels[level]);
			}
			
			@Override
			public void log(int level, String message) {
				logger.log(levels[level], message);
			}
		});
		return logger;
	}
	
	/**
	 * Needed because Paths builds strings with the local platform's separator.
	 */
	private static String asString(Path path) {
		// SFTP always uses forward slash for path separator
		return path.toString().replace('\\', '/');
	}
	
	private String resolveExplicitPath(String pathToFile, Path rootPath, ChannelSftp channel) {
		try {
			Path resolvedPath = rootPath.resolve(pathToFile).normalize();
			if (channel != null) {
				// Each * and ? is escaped with a backslash, so the stat looks for a file with that
				// literal name instead of expanding a pattern. Example: "/upload/a*.csv" is sent
				// as "/upload/a\*.csv". A missing file throws SftpException and the method returns
				// null.
				channel.stat(asString(resolvedPath).replaceAll("[*?]", "\\\\$0"));
			}
			return validatePath(resolvedPath, pathToFile, rootPath);
		} catch (SftpException | RuntimeException e) {
			return null;
		}
	}
	
	private List<String> resolveWildcardPath(String pathToFile, Path rootPath, ChannelSftp channel,
	                                         ResourceWildcards wildcards) throws SftpException {
		// Needs a non-null channel, unlike resolveExplicitPath. The collector applies the wildcard
		// mode to the matches, using a function that stats each path for its modification time.
		// Validation then runs uncaught, so a match outside the root throws.
		ResourceCollector<Integer> matched = ResourceCollector.create(wildcards, path -> channel.stat(asString(path)).getMTime());
		SftpTreeWalker treeWalker = new SftpTreeWalker(pathToFile, channel);
		treeWalker.walkTree(rootPath, matched::add);
		return validatePaths(matched.stream(), pathToFile, rootPath);
	}
	
	private List<String> validatePaths(Stream<Path> paths, String pathString, Path rootPath) {
		return paths
				.map(path -> validatePath(path, pathString, rootPath))
				.collect(Collectors.toList());
	}
	
	private String validatePath(Path path, String pathString, Path rootPath) {
		// disallow relative path components that move outside of root path
		if (!path.startsWith(rootPath)) {
			throw new SecurityException("Invalid path: " + pathString);
		}
		
		// convert Path back into a string
		return asString(path);
	}
	
	/**
	 * Implements a search strategy by walking the SFTP site. Any directory path that cannot be rejected from
	 * examining the path alone is examined.
	 */
	private static class SftpTreeWalker extends ResourceTreeWalker<Integer> {
		private final ChannelSftp channel;
		
		/**
		 * The pattern is the caller's unresolved path text, passed to the base walker for
		 * matching.
		 */
		public SftpTreeWalker(String pattern, ChannelSftp channel) {
			super(pattern);
			this.channel = channel;
		}
		
		@Override
		protected Integer getFileTime(Path path) {
			try {
				// Any stat failure, such as a missing file, gives null instead of an exception.
				return channel.stat(asString(path)).getMTime();
			} catch (SftpException | RuntimeException e) {
				return null;
			}
		}
		
		@Override
		protected void iterateDirectory(Path path, boolean wantDirectories, BiConsumer<Path, Integer> callback) {
			try {
				// Reports only directories or only files, as wantDirectories asks, each as a bare
				// file name with its modification time in seconds. A listing failure reports
				// nothing.
				channel.ls(asString(path), entry -> {
					if (entry.getAttrs().isDir() == wantDirectories) {
						String filename = entry.getFilename();
						if (!filename.equals(".") && !filename.equals("..")) {
							callback.accept(Paths.get(filename), entry.getAttrs().getMTime());
						}
					}
					return 0;
				});
			} catch (SftpException | RuntimeException ignored) {
			}
		}
	}
	
	@Extension
	public static class ResourceDescriptor extends Descriptor<Resource> {
		@Override
		public String getDisplayName() {
			return "SFTP Site";
		}
		
		@SuppressWarnings("unused")
		public ListBoxModel doFillAccessItems() {
			// Fills the access drop-down in the resource form with the shared access choices.
			return Resource.Access.getListBoxModel();
		}
	}
}
