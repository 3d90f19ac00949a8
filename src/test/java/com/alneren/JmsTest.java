/*
 * Starts an embedded, non-persistent ActiveMQ broker and a web front whose job has two sheets and
 * three JMS outputs. The jars holding the ActiveMQ JNDI factory and the hawtbuf Buffer are copied
 * into jms-drivers in the home, and a broker named mq is registered. Build 1 then runs, and a
 * consumer on the queue checks what arrived. Whatever the assertions do, the broker is stopped in
 * the finally block.
 */
package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.fusesource.hawtbuf.Buffer;
import org.junit.jupiter.api.Test;

/** Write to JMS against an embedded ActiveMQ 5 broker, reached through JNDI with the client jars in jms-drivers. */
class JmsTest extends WebTestSupport {

    @Test
    void textAndBytesMessagesReachTheQueue() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Port 0 lets the system pick a free port. The same URL is used by the registered broker
        // config and by the consumer below.
        String brokerUrl = broker.addConnector("tcp://127.0.0.1:0").getConnectUri().toString();
        broker.start();
        try {
            // The outputs are, in order, Note and Sales to broker mq, then Note to an unregistered
            // broker name.
            Path home = start(DataBuilderJobTest.sheets(DataBuilderJobTest.fileSheet("Sales", "in/sales.csv"),
                            JSONObject.fromObject("{'name':'Note','source':{'id':'text','content':'Hello'},'view':{'id':'table'}}"))
                    .element("outputs", JSONArray.fromObject("[{'id':'jms','broker':'mq','queue':'sales','ref':'Note'},"
                            + "{'id':'jms','broker':'mq','queue':'sales','ref':'Sales'},{'id':'jms','broker':'missing','queue':'sales','ref':'Note'}]")));
            Path drivers = Files.createDirectories(home.resolve("jms-drivers"));
            for (Class<?> c : List.of(ActiveMQInitialContextFactory.class, Buffer.class)) {
                // The code source location of each class is the jar it was loaded from, and that
                // jar is copied as is.
                Path jar = Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI());
                Files.copy(jar, drivers.resolve(jar.getFileName()));
            }
            // Registers the JNDI factory class and the broker URL under the name mq, which the
            // outputs refer to.
            EmailTest.register("jmsBrokerConfig", "mq", "{\"name\":\"mq\",\"factory\":\"" + ActiveMQInitialContextFactory.class.getName()
                    + "\",\"url\":\"" + brokerUrl + "\",\"user\":\"\",\"password\":\"\"}");
            SourcesTest.build(1);

            try (Connection connection = new ActiveMQConnectionFactory(brokerUrl).createConnection()) {
                connection.start();
                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                MessageConsumer consumer = session.createConsumer(session.createQueue("sales"));
                // Messages arrive in output order: the text sheet as a TextMessage and then the
                // CSV as a BytesMessage. Each receive waits up to 5 seconds.
                assertEquals("Hello", ((TextMessage) consumer.receive(5000)).getText());
                BytesMessage bytes = (BytesMessage) consumer.receive(5000);
                byte[] body = new byte[(int) bytes.getBodyLength()];
                bytes.readBytes(body);
                assertEquals(DataBuilderJobTest.artifact(home, 1, "Sales.csv"), new String(body, StandardCharsets.UTF_8));
                // The output for the missing broker sends nothing, so no third message arrives
                // within 500 ms.
                assertNull(consumer.receive(500));
            }
            String report = DataBuilderJobTest.artifact(home, 1, "Reports/JUnit/Report.xml");
            // Instead, the missing broker shows up as an error in the JUnit report artifact of the
            // build.
            assertTrue(report.contains("error message=\"Data source not found: missing\""), report);
        } finally {
            broker.stop();
        }
    }
}
