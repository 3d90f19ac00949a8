package com.alneren.web;

import com.alneren.remoting.RemoteExecutor;

import hudson.model.User;

import java.io.IOException;
import java.io.Serializable;

/**
 * Keeps an instance of a web driver alive.
 */
public class WebKeepAlive implements Serializable {
	private static final long serialVersionUID = 6038346844396000103L;
	
	private final String session;
	private final String driver;
	private final String userId;
    private final String dataDir;

	/**
	 * Attempts to keep the specified session alive.
	 * 
	 * @param extendedSession session identifier and browser
	 * @param user user that performed the operation
	 * @param remote remote executor (NULL to run locally)
	 */
	public static boolean ping(String extendedSession, User user, RemoteExecutor remote) throws IOException {
		// Without a session or a user, nothing is contacted and false is returned.
		if (extendedSession != null && user != null) {
			WebKeepAlive keepAlive = new WebKeepAlive(extendedSession, user);
			if (remote == null) {
				return keepAlive.execute(null);
			} else {
				return remote.call(keepAlive::execute, null);
			}
		}		
		return false;
	}

	/**
	 * Instantiates a refresher job for an existing browser instance.
	 * 
	 * @param extendedSession session identifier and browser
	 * @param user user that performed the operation
	 */
	public WebKeepAlive(String extendedSession, User user) {
		// The expected format is "session<TAB>driver<TAB>dataDir". With a limit of 3, the data
		// directory may itself contain tabs. Fewer than three parts throws.
		String[] extendedSessionParts = extendedSession.split("\t", 3);
		this.session = extendedSessionParts[0];
		this.driver = extendedSessionParts[1];
        this.dataDir = extendedSessionParts[2];
		this.userId = user.getId();
	}
	
	/**
	 * The unused input exists only to fit the remote call signature.
	 */
	private boolean execute(Void input) {
		WebDriverType type = WebDriverType.fromString(driver);
		return WebDriverCache.keepAlive(session, userId, type, dataDir);
	}
}
