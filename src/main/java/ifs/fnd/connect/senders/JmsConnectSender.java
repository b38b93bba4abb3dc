/*
 * Delivers the main input to a JMS destination and returns a fixed confirmation as UTF-8 bytes
 * instead of any reply. The connection factory name comes from the sender config and the
 * destination name from the address config, and both are looked up through JNDI. Depending on
 * sendTextMessage, the input becomes a text message decoded with the sender's encoding or a bytes
 * message. Before the message is sent, it gets an optional selector property plus instance and
 * timestamp properties. Security errors become permanent failures; naming, JMS and encoding errors
 * become temporary ones.
 */
package ifs.fnd.connect.senders;

import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.config.JMSConnectorSendersConfig;
import ifs.fnd.connect.jms.JmsMessageProducer;
import ifs.fnd.connect.senders.addrcfg.JMSAddressSenderConfig;
import ifs.fnd.util.Str;

import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.activation.DataSource;
import javax.jms.BytesMessage;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Sender class that sends the message to a JMS destination.
 */
@SuppressWarnings("HardcodedFileSeparator")
class JmsConnectSender extends ConnectSender<JMSConnectorSendersConfig, JMSAddressSenderConfig>
{
    
    @Override
    protected byte[] nativeSend(List<DataSource> inputSources) throws SenderFailureException
    {
        byte[] inData = getMainInData(inputSources, 1);
        try {
            // First lookup JMS connection factory:
            ConnectionFactory connectionFactory = (ConnectionFactory) InitialContext.doLookup(config.connectionFactory);

            // Then lookup JMS destination
            Destination dest = (Destination) InitialContext.doLookup(addrCfg.destination);
            // try-with-resources closes the producer after sending or on any exception.
            try (JmsMessageProducer producer = new JmsMessageProducer(connectionFactory, dest, log)) {
                // Create new JMS message
                Message jmsMessage;
                if (config.sendTextMessage) {
                    TextMessage textMsg = producer.createTextMessage();
                    // An unsupported encoding name raises UnsupportedEncodingException, which is
                    // reported as a temporary failure.
                    String msg = new String(inData, encoding);
                    textMsg.setText(msg);
                    jmsMessage = textMsg;
                } else {
                    BytesMessage binMsg = producer.createBytesMessage();
                    binMsg.writeBytes(inData);
                    jmsMessage = binMsg;
                }
                // Add values for message selector properties
                String instance = procCtx.getInstance();
                // The key is built per instance, so for instance "X" the lookup is
                // "fnd.X.msgPropName".
                String propName = ConfigCache.getProperty("fnd." + instance + ".msgPropName"); 
                if (!Str.isEmpty(propName)) {
                    String value = null;
                    // Lowercasing makes the match case-insensitive, and the property is stored
                    // under the lowercase name: "Sender" becomes property "sender" holding
                    // procCtx.getSender().
                    propName = propName.toLowerCase();
                    switch (propName) {
                    case "sender" :
                        value = procCtx.getSender();
                        break;
                    case "receiver" :
                        value = procCtx.getReceiver();
                        break;
                    case "message_type" :
                        value = procCtx.getMessageType();
                        break;
                    case "message_function" :
                        value = procCtx.getMessageFunction();
                        break;
                    case "subject" :
                        value = procCtx.getSubject();
                        break;
                    case "options" :
                        value = procCtx.getOptions();
                        break;
                    case "connector" :
                        value = procCtx.getConnector();
                        break;
                    case "application_message_id" :
                        // String concatenation turns the id into text that is never empty, so this
                        // case always sets the property.
                        value = "" + procCtx.getApplicationMessageId();
                        break;
                    case "created_from" :
                        value = procCtx.getCreatedFrom();
                        break;
                    // An unrecognised name leaves value null, so no selector property is added.
                    default :
                        break;
                    }
                    if (!Str.isEmpty(value)) jmsMessage.setStringProperty(propName, value);
                }
                // instance and timestamp are set on every message, whether or not a selector
                // property was configured.
                jmsMessage.setStringProperty("instance", instance);
                // Milliseconds since the epoch, written as a decimal string.
                jmsMessage.setStringProperty("timestamp", String.valueOf(System.currentTimeMillis()));
                // Transmit JMS message
                producer.sendLocal(jmsMessage);
                String retMsg = "Message has been successfully send to JMS destination '" + addrCfg.destination + "'";
                if (log.debug) {
                    log.debug(retMsg);
                }
                return (Str.getUtf8Bytes(retMsg));
            }
        } catch(SecurityException e) {
            // SecurityException is unchecked and is the only runtime exception turned into a
            // failure here; any other runtime exception propagates unchanged.
            throw new PermanentFailureException(e, "Security exception while sending JMS message");
        } catch(NamingException | JMSException | UnsupportedEncodingException e) {
            throw new TemporaryFailureException(e, "Error while sending JMS message");
        }
    }
}
