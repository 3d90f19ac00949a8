/*
 * Keeps a stack of user identities per thread: the constructor pushes a context onto an
 * inheritable thread-local, and close restores the context that was active before it. The static
 * getters read the innermost context's user id and look up that user. runAsUser switches the ACL
 * context to that user when one is found. Contexts must be closed in the reverse of their creation
 * order, so that each close restores the right parent.
 */
package com.alneren.remoting;

import com.alneren.auth.AuthUtils;
import com.alneren.auth.JobAuthProperty;

import hudson.model.Job;
import hudson.model.Run;
import hudson.model.User;
import hudson.security.ACLContext;

import java.io.Closeable;

public class RemoteUserContext implements Closeable {
    /**
     * InheritableThreadLocal gives threads started while a context is active that context as their
     * starting value.
     */
    private static ThreadLocal<RemoteUserContext> activeContext = new InheritableThreadLocal<>();

    private final String userId;
    private final RemoteUserContext parentContext;

    public static Closeable create() {
        User user = User.current();
        return new RemoteUserContext(user != null ? user.getId() : null);
    }

    public static Closeable create(Run<?, ?> run) {
        Job<?, ?> job = run.getParent();
        return new RemoteUserContext(JobAuthProperty.getOwnerId(job));
    }

    private RemoteUserContext(String userId) {
        this.userId = userId;
        // The previous context is remembered before this one replaces it, so that nesting works.
        this.parentContext = activeContext.get();
        activeContext.set(this);
    }

    @Override
    public void close() {
        // When there is no parent, the entry is removed rather than set to null.
        if (parentContext != null)
            activeContext.set(parentContext);
        else
            activeContext.remove();
    }

    public static String getUserId() {
        RemoteUserContext context = activeContext.get();
        return context != null ? context.userId : null;
    }

    public static User getUser() {
        String userId = getUserId();
        return userId != null ? User.getById(userId, false) : null;
    }

    public static User getUserNotNull() {
        User user = getUser();
        // Falls back to the current user when there is no context, the id is null, or the id
        // matches no user.
        return (user != null ? user : User.current());
    }

    public static ACLContext runAsUser() {
        User user = getUser();
        // Returns null when no user is found, so callers must handle a null ACLContext.
        return user != null ? AuthUtils.runAs(user) : null;
    }
}
