/*
 * Sends one referenced sheet as a single JMS message to a queue. open() evaluates nothing yet: it
 * registers the dependency, prepares the queue supplier and rule check, and sets up a one-part
 * progress tracker. close() resolves the queue and the dependency, runs the rule, opens a
 * connection, session and producer on the broker resource, and sends the message built by
 * createMessage(). Plain text becomes a TextMessage; every other type becomes a BytesMessage.
 */
package com.alneren.output;

import com.alneren.Configuration;
import com.alneren.JUnitReport;
import com.alneren.TableProgress;
import com.alneren.resources.JmsResource;
import com.alneren.resources.Resource;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.function.Supplier;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.kohsuke.stapler.DataBoundConstructor;

public class OutputJms extends Output {
    public static final String id = "jms";

    public String broker;
    public String queue;
    public String ref;
    public String rule;

    @DataBoundConstructor
    public OutputJms(String broker, String queue, String ref, String rule, Boolean disabled) {
        super(disabled);
        this.broker = broker;
        this.queue = queue;
        this.ref = ref;
        this.rule = rule;
    }

    @Override
    public AutoCloseable open(OutputDependencyManager dependencies, Map<String, ?> variables, JUnitReport report, TableProgress.Step progressStep) throws Exception {
        Supplier<String> queueSupplier = evaluate("queue", queue, dependencies, variables, false);
        Runnable ruleCheck = initRule(rule, dependencies, variables);

        TableProgress.WithParts progress = new TableProgress.WithParts(1);
        // There is only one part, the single message, and progress is reported as a percentage.
        progressStep.setSupplier(progress, "%");

        // The dependency is registered now so it can be resolved later; close() needs this index
        // together with the same ref.
        int refIndex = dependencies.add(ref);

        return new AutoCloseable() {
            @Override
            public void close() throws Exception {
                try (Closeable timer = report.measureTimeElapsed()) {
                    String queue = queueSupplier.get();

                    report.setProperty("Broker", broker);
                    report.setProperty("Queue", queue);
                    report.setProperty("Sheet", ref);

                    // The rule check runs before any broker connection is opened, so a rule
                    // failure never touches the broker.
                    ruleCheck.run();

                    OutputDependency dependency = dependencies.getResolved(refIndex, ref);

                    JmsResource resource = Resource.get(broker, JmsResource.class);
                    Connection connection = resource.createConnection();
                    // The nested finally blocks close the producer and then the connection even
                    // when building or sending the message throws.
                    try {
                        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                        MessageProducer producer = session.createProducer(session.createQueue(queue));
                        try {
                            OutputCollector content = new OutputCollector(ref, dependency, progress);
                            Message message = createMessage(session, content);
                            producer.send(message);
                        } finally {
                            producer.close();
                        }
                    } finally {
                        connection.close();
                    }
                }
            }
        };
    }

    /**
     * Example: a type of "TEXT/PLAIN" matches the case-insensitive check. The whole content is
     * then buffered and decoded with the charset used for inline text. Every other type, such as
     * "text/csv", is streamed byte by byte into a BytesMessage.
     */
    private static Message createMessage(Session session, OutputCollector content) throws IOException, JMSException {
        String mimeType = content.getMimeType();
        if (mimeType.equalsIgnoreCase("text/plain")) {
            ByteArrayOutputStream textStream = new ByteArrayOutputStream();
            content.writeTo(textStream);
            String textString = textStream.toString(content.getCharset(true));
            return session.createTextMessage(textString);
        } else {
            BytesMessage bytesMessage = session.createBytesMessage();
            // OutputStream methods can only throw IOException, so each JMSException from the
            // message is wrapped in one.
            content.writeTo(new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    try {
                        bytesMessage.writeByte((byte) b);
                    } catch (JMSException e) {
                        throw new IOException(e);
                    }
                }

                @Override
                public void write(byte b[], int off, int len) throws IOException {
                    try {
                        bytesMessage.writeBytes(b, off, len);
                    } catch (JMSException e) {
                        throw new IOException(e);
                    }
                }
            });
            return bytesMessage;
        }
    }

    @Extension
    public static class OutputDescriptor extends Descriptor<Output> {
        @Override
        public String getDisplayName() {
            return "Write to JMS";
        }

        /**
         * Fills the broker choice with the names of all configured JMS resources.
         */
        public ListBoxModel doFillBrokerItems() {
            ListBoxModel items = new ListBoxModel();
            Configuration.get().getResourceNames(JmsResource.class).forEach(items::add);
            return items;
        }
    }
}
