/*
 * Receives messages from a JMS destination found through JNDI and passes each one to the reader's
 * processing. nativeInit opens one connection with a single session and consumer. nativeLoop
 * drains whatever is waiting without blocking, turning each JMS message into a Message through
 * readMessage. Only text and bytes messages are accepted, and a JMSException or naming failure
 * anywhere becomes a permanent failure. nativeClose closes the connection, which also ends the
 * session and consumer made from it.
 */
package ifs.fnd.connect.readers;

import ifs.fnd.connect.config.JMSConnectorReadersConfig;
import ifs.fnd.util.Str;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * JMS Connect reader.
 */
public class JmsConnectReader extends NolistConnectReader<JMSConnectorReadersConfig> {

   // set at init
   private transient Connection connection;
   /**
    * Created from the single session in nativeInit and read from by nativeLoop.
    */
   private transient MessageConsumer consumer;

   @Override
   protected void nativeInit() throws ReaderFailureException {
      try {
         if (log.debug) {
            log.debug("Looking up Connection Factory '&1'...", config.connFactory);
         }
         // Both JNDI names come from the configuration; a failed lookup ends initialization with a
         // permanent failure.
         ConnectionFactory connectionFactory = InitialContext.doLookup(config.connFactory);

         if (log.debug) {
            log.debug("Looking up Destination '&1'...", config.jmsQueue);
         }
         Destination dest = InitialContext.doLookup(config.jmsQueue);

         if (log.debug) {
            log.debug("Creating connection...");
         }
         connection = connectionFactory.createConnection();

         if (log.debug) {
            log.debug("Creating session...");
         }
         Session session = connection.createSession();

         if (log.debug) {
            log.debug("Creating message consumer...");
         }
         consumer = session.createConsumer(dest);

         if (log.debug) {
            log.debug("Starting connection...");
         }
         // Started last, after the consumer exists, since a JMS connection delivers no messages
         // until it is started.
         connection.start();
      } catch (NamingException | JMSException e) {
         throw new PermanentFailureException(e, e.getMessage());
      }
   }

   @Override
   protected void nativeLoop() throws ReaderFailureException {
      try {
         if (log.debug) {
            log.debug("Reading messages...");
         }
         for (;;) {
            // receiveNoWait returns null as soon as no message is waiting, which ends this pass
            // instead of blocking.
            javax.jms.Message msg = consumer.receiveNoWait();
            if (msg == null) {
               return; // break out of loop
            }
            String msgId = msg.getJMSMessageID();
            if (log.debug) {
               log.debug("Found JMS message [&1]", msgId);
            }
            Message m = readMessage(msgId, msg);
            // Each message is processed before the next is received, so messages are handled one
            // at a time in arrival order.
            processMessage(m);
         }
      } catch (JMSException e) {
         // A JMS error ends the whole pass with a permanent failure, even after earlier messages
         // were processed.
         throw new ConnectReader.PermanentFailureException(e, e.getMessage());
      }
   }

   /**
    * Closes the connection.
    */
   @Override
   public void nativeClose() {
      try {
         if (connection != null) {
            connection.close();
         }
      } catch (JMSException e) {
         log.error(e, e.getMessage());
      }
   }

   /**
    * Converts JMS message to ConnectReader.Message.
    */
   private Message readMessage(String id, javax.jms.Message jmsMsg) throws ReaderFailureException {
      try {
         String sender = jmsMsg.getStringProperty("sender");
         // The "sender" string property becomes the second argument when present; otherwise the
         // JMS message id is used for it.
         Message msg = new Message(id, (sender != null) ? sender : id);

         if (jmsMsg instanceof TextMessage) {
            TextMessage txtMsg = (TextMessage) jmsMsg;
            String text = txtMsg.getText();
            if (log.debug) {
               log.debug("Reading text message\n:&1\n", text);
            }
            msg.setData(text);
         } else if (jmsMsg instanceof BytesMessage) {
            BytesMessage binMsg = (BytesMessage) jmsMsg;
            long len = binMsg.getBodyLength();
            // The body length is a long, but a Java array is sized by an int, so lengths from
            // Integer.MAX_VALUE upward are rejected.
            if (len >= Integer.MAX_VALUE) {
               throw new PermanentFailureException("Binary JMS message too large [&1]", "" + len);
            }
            byte[] data = new byte[(int) len];
            binMsg.readBytes(data);
            if (log.debug) {
               log.debug("Reading binary message\n:&1\n", data);
            }
            // The bytes are stored with the configured default encoding, while text messages are
            // stored as the string itself.
            msg.setData(data, config.defEncoding);
         } else {
            if (jmsMsg == null) {
               if (log.debug) {
                  log.debug("Message is null");
               }
               throw new PermanentFailureException("JMS message is null");
            }

            if (log.debug) {
               log.debug("Message [&1] is not a TextMessage or BytesMessage", jmsMsg.getClass().getName());
            }
            throw new PermanentFailureException("JMS message is not a TextMessage or BytesMessage");
         }
         // The origin is changed only for a non-empty sender; a missing or empty sender leaves it
         // untouched.
         if (!Str.isEmpty(sender)) {
            setOrigin(sender);
         }
         return msg;
      } catch (JMSException e) {
         throw new PermanentFailureException(e, e.getMessage());
      }
   }
}
