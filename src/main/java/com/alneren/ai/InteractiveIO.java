/*
 * Connects an asynchronously started job run to an interactive session. create starts a build and
 * registers the new instance in two static maps, keyed by build id and by session key, so other
 * code can find it from a Run or a ControllerSession. Output from the job goes to a replaceable
 * consumer. User input is queued by addToInputQueue and handed to a waiting readFromInput through
 * a one-shot latch that is replaced after each read. Map access always holds the class lock, and
 * close drops the session entry and closes the build.
 */
package com.alneren.ai;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import hudson.model.AbstractBuild;
import hudson.model.Queue;
import hudson.model.Run;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.lang.StringUtils;

public class InteractiveIO implements AutoCloseable {
    /**
     * Build id to instance; filled by the constructor and attachBuild, emptied only by
     * detachBuild.
     */
    private static Map<String, InteractiveIO> BUILD_MAP = new HashMap<>();
    /**
     * Session key to instance; emptied by close.
     */
    private static Map<String, InteractiveIO> SESSION_MAP = new HashMap<>();

    private final ControllerImpl.JobRunner runner;
    private final ControllerImpl.JobRunner.Build build;
    private final ControllerSession session;
    private final String sessionKey;

    private Consumer<String> outputConsumer;
    /**
     * Decides in waitForJobCompletion whether the artifact fallback runs.
     */
    private boolean outputReceived;

    private final List<String> inputText;
    private FileItem<?> inputAttachment;
    /**
     * Once counted down it stays open, so a read returns at once if input arrived since the
     * previous read, and blocks otherwise.
     */
    private CountDownLatch inputEvent;

    public static synchronized InteractiveIO get(Run<?, ?> build) {
        String id = build != null ? build.getExternalizableId() : null;
        return BUILD_MAP.get(id);
    }

    public static synchronized InteractiveIO get(ControllerSession session) {
        String key = session != null ? session.getKey() : null;
        return SESSION_MAP.get(key);
    }

    public static synchronized InteractiveIO create(
            ControllerImpl.JobRunner runner,
            Map<String, Object> properties,
            ControllerSession session,
            Consumer<String> outputConsumer)
            throws InterruptedException, ExecutionException {
        ControllerImpl.JobRunner.Build build = runner.runAsync(properties);
        return new InteractiveIO(runner, build, session, outputConsumer);
    }

    /**
     * Starts another build that shares the context's existing instance, so its output and input
     * reach the same session; the mapping stays until detachBuild.
     */
    public static synchronized ControllerImpl.JobRunner.Build attachBuild(
            ControllerImpl.JobRunner runner,
            Map<String, Object> properties,
            AssistantContext context)
            throws InterruptedException, ExecutionException {
        ControllerImpl.JobRunner.Build build = runner.runAsync(properties);
        if (context != null) {
            InteractiveIO interactiveIO = context.getInteractiveIO();
            if (interactiveIO != null)
                BUILD_MAP.put(build.getId(), interactiveIO);
        }
        return build;
    }

    public static synchronized void detachBuild(String buildId) {
        if (buildId != null) {
            BUILD_MAP.remove(buildId);
        }
    }

    /**
     * Only the build is closed here; the session entry stays until close runs.
     */
    public static synchronized void abortSession(String sessionKey) {
        InteractiveIO interactiveIO = SESSION_MAP.get(sessionKey);
        if (interactiveIO != null) {
            interactiveIO.build.close();
        }
    }

    private InteractiveIO(
            ControllerImpl.JobRunner runner,
            ControllerImpl.JobRunner.Build build,
            ControllerSession session,
            Consumer<String> outputConsumer)
            throws InterruptedException, ExecutionException {
        this.runner = runner;
        this.build = build;
        this.session = session;
        this.sessionKey = session != null ? session.getKey() : null;
        this.outputConsumer = outputConsumer;
        this.outputReceived = false;

        this.inputText = new ArrayList<>();
        this.inputEvent = new CountDownLatch(1);

        // The constructor runs only from create, which already holds the class lock that guards
        // these maps.
        if (build.getId() != null) {
            BUILD_MAP.put(build.getId(), this);
        }
        if (sessionKey != null) {
            SESSION_MAP.put(sessionKey, this);
        }
    }

    @Override
    public void close() {
        synchronized (InteractiveIO.class) {
            if (sessionKey != null) {
                SESSION_MAP.remove(sessionKey);
            }
            build.close();
        }
    }

    public synchronized void setOutputConsumer(Consumer<String> consumer) {
        this.outputConsumer = consumer;
    }

    public synchronized void writeToOutput(String text) {
        outputReceived = true;
        // The consumer runs under the instance lock, so setOutputConsumer waits for a write in
        // progress.
        outputConsumer.accept(text);
        keepSessionAlive();
    }

    public boolean waitForJobCompletion() throws IOException, InterruptedException, ExecutionException {
        Queue.Executable exe = build.waitForCompletion();

        // A job that wrote nothing but left a non-empty string artifact has it forwarded through
        // writeToOutput, which sets outputReceived, so true is returned.
        if (!outputReceived && exe instanceof AbstractBuild) {
            // Attempt to report results from artifact, if no output was generated
            Object artifact = runner.loadArtifact(AbstractBuild.class.cast(exe));

            if ((artifact instanceof String) && StringUtils.isNotEmpty(artifact.toString()))
                writeToOutput(artifact.toString());
        }
        keepSessionAlive();
        return outputReceived;
    }

    @SuppressFBWarnings("IS2_INCONSISTENT_SYNC")
    public String readFromInput(AtomicReference<FileItem<?>> inputAttachment) throws InterruptedException {
        // Without a session no one can answer, so null is returned instead of blocking.
        if (session == null) return null;
        session.flushOutputAwaitingInput();

        // Waits outside the instance lock so addToInputQueue can take it and count down.
        inputEvent.await();
        synchronized (this) {
            // Queued messages are joined by blank lines, e.g. "yes" and "go" give "yes\n\ngo".
            String input = String.join("\n\n", inputText);
            inputText.clear();
            // Only the latest attachment is kept, because addToInputQueue overwrites it.
            if (inputAttachment != null) inputAttachment.set(this.inputAttachment);
            this.inputAttachment = null;
            this.inputEvent = new CountDownLatch(1);
            keepSessionAlive();
            return input;
        }
    }

    public synchronized void addToInputQueue(String text, FileItem<?> attachment) {
        inputText.add(text.trim());
        inputAttachment = attachment;
        inputEvent.countDown();
    }

    private void keepSessionAlive() {
        if (session != null) {
            session.keepAlive();
        }
    }

}
