package ifs.fnd.connect.views;

import ifs.fnd.connect.config.ConnectorReadersConfig;
import ifs.fnd.connect.process.ReaderProcessor;
import ifs.fnd.connect.readers.ConnectReader;
import ifs.fnd.record.FndView;

/**
 * Transient view used for posting message reader details on the queue.
 */
public class PostReaderMessageInvocation extends FndView {

   /**
    * All fields are transient, so Java serialization leaves them out; after deserializing, the
    * references are null and seqNo is 0.
    */
   private transient ReaderProcessor processor;
   private transient ConnectReader<? extends ConnectorReadersConfig> reader;
   private transient String messageId;
   private transient ConnectReader.Message message;
   /**
    * Stays 0 until setSeqNo is called.
    */
   private transient long seqNo;

   /**
    * Sets the {@link ReaderProcessor}.
    */
   public void setReaderProcessor(ReaderProcessor processor) {
      this.processor = processor;
   }

   /**
    * Returns the {@link ReaderProcessor}.
    */
   public ReaderProcessor getReaderProcessor() {
      return processor;
   }

   /**
    * Sets the {@link ConnectReader}.
    */
   public void setConnectReader(ConnectReader<? extends ConnectorReadersConfig> reader) {
      this.reader = reader;
   }

   /**
    * Returns the {@link ConnectReader}.
    */
   public ConnectReader<? extends ConnectorReadersConfig> getConnectReader() {
      return reader;
   }

   /**
    * Sets the message id.
    */
   public void setMessageId(String messageId) {
      this.messageId = messageId;
   }

   /**
    * Returns the message id.
    */
   public String getMessageId() {
      return this.messageId;
   }

   /**
    * Sets the {@link ConnectReader.Message}.
    */
   public void setMessage(ConnectReader.Message message) {
      this.message = message;
   }

   /**
    * Returns the {@link ConnectReader.Message}.
    */
   public ConnectReader.Message getMessage() {
      return this.message;
   }

   /**
    * sets the message sequence number
    */
   public void setSeqNo(long seqNo) {
      this.seqNo = seqNo;
   }

   /**
    * returns the message sequence number
    */
   public long getSeqNo() {
      return this.seqNo;
   }
}
