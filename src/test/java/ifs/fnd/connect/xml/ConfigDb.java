package ifs.fnd.connect.xml;

import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.sf.FndServerContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

/** A fresh stand-in database per test with the configuration rows the routing, envelope and transformer tests need. */
public final class ConfigDb implements AutoCloseable
{
   private static final AtomicInteger COUNT = new AtomicInteger();

   public final Connection c;

   public static final String NS = "xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:x=\"urn:test:header\"";

   /** Inbound: SOAP with a header of urn:test:header; outbound: the same shape; response OK when STATUS is OK. */
   public static final String ORDERS = "<EnvelopeDefinition soap=\"true\"><NamespaceDefinition>"
      + "<Ns name=\"soap\" uri=\"http://schemas.xmlsoap.org/soap/envelope/\"/><Ns name=\"hd\" uri=\"urn:test:header\"/></NamespaceDefinition>"
      + "<InboundDefinition><In><Identification priority=\"5\"><Id value=\"urn:test:header\" op=\"exist\"/><Id value=\"urn:test:old\" op=\"notexist\"/></Identification>"
      + "<BodyTag>{soap}:Body</BodyTag><MessageType def=\"path\">{hd}:TYPE</MessageType><MessageFunction>{hd}:FUNCTION</MessageFunction>"
      + "<Sender>{hd}:FROM</Sender><Receiver>{hd}:TO</Receiver></In>"
      + "<Response><![CDATA[<?xml version=\"1.0\" encoding=\"{encoding}\"?><{soap}:Envelope xmlns:{soap}=\"http://schemas.xmlsoap.org/soap/envelope/\">"
      + "<{soap}:Header><TO>{{hd}:FROM}</TO><TYPE>{{hd}:TYPE}_RESPONSE</TYPE></{soap}:Header><{soap}:Body>{DATA}</{soap}:Body></{soap}:Envelope>]]></Response>"
      + "<Error><![CDATA[<{soap}:Envelope xmlns:{soap}=\"http://schemas.xmlsoap.org/soap/envelope/\"><{soap}:Body><{soap}:Fault><faultstring>{ERROR}</faultstring>"
      + "<detail>{DETAIL_ERROR}</detail></{soap}:Fault></{soap}:Body></{soap}:Envelope>]]></Error></InboundDefinition>"
      + "<OutboundDefinition><Out><![CDATA[<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header><FROM>{head-SENDER}</FROM>"
      + "<TO>{addr-RECEIVER}</TO><TYPE>{head-MESSAGE_TYPE}</TYPE><SENT>{addr-SENT}</SENT></s:Header><s:Body>{DATA}</s:Body></s:Envelope>]]></Out>"
      + "<Response><OKIdentification>&lt;{hd}:STATUS&gt;OK</OKIdentification><BodyTag>{soap}:Body</BodyTag></Response></OutboundDefinition></EnvelopeDefinition>";

   public static final String REQUEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><e:Envelope " + NS + "><e:Header><x:TYPE>ORDER</x:TYPE>"
      + "<x:FUNCTION>CREATE</x:FUNCTION><x:FROM>SHOP</x:FROM><x:TO>ERP</x:TO></e:Header><e:Body><x:ORDER><ID>42</ID></x:ORDER></e:Body></e:Envelope>";

   public ConfigDb() throws Exception
   {
      System.setProperty("fndext.home", System.getProperty("java.io.tmpdir"));
      System.setProperty("fndext.instance", "test");
      DataSource ds = standin.Database.createDataSource("jdbc:h2:mem:issue5b_" + COUNT.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
      FndServerContext.setDefaultDataSource(ds);
      FndServerContext.getCurrentServerContext().setDataSource(ds);
      c = ds.getConnection();
      instance("SERVERS", "J2EE_SERVER", "J2EEServer");
      instance("CONNECTOR_READERS", "READER1", "File", "IN_DIRECTORY", "//localhost/in");
      ConfigCache.clearCache();
   }

   /** A CONFIG_INSTANCE row and its parameters, given as name, value pairs. */
   public ConfigDb instance(String group, String name, String type, String... params) throws Exception
   {
      sql("INSERT INTO config_instance(group_name_db, instance_name, instance_type) VALUES (?, ?, ?)", group, name, type);
      for (int i = 0; i < params.length; i += 2)
         sql("INSERT INTO config_instance_param(group_name_db, instance_name, parameter_name, parameter_value) VALUES (?, ?, ?, ?)",
             group, name, params[i], params[i + 1]);
      return this;
   }

   /** A TRANSFORMERS instance with its file in connect_transformer. */
   public ConfigDb transformer(String name, String type, String fileName, byte[] file) throws Exception
   {
      instance("TRANSFORMERS", name, type, "TRANSFORMER_FILE", fileName);
      sql("INSERT INTO connect_transformer(instance_name, file_name, trans_file_content) VALUES (?, ?, ?)", name, fileName, file);
      return this;
   }

   /** An ENVELOPES instance with its definition in connect_envelope. */
   public ConfigDb envelope(String name, String definition) throws Exception
   {
      instance("ENVELOPES", name, "Envelope", "ENVELOPE_FILE", name + ".xml");
      sql("INSERT INTO connect_envelope(instance_name, file_name, envelope_file_content) VALUES (?, ?, ?)",
          name, name + ".xml", definition.getBytes("UTF-8"));
      return this;
   }

   public ConfigDb sql(String sql, Object... args) throws Exception
   {
      try (PreparedStatement st = c.prepareStatement(sql))
      {
         for (int i = 0; i < args.length; i++)
            st.setObject(i + 1, args[i]);
         st.executeUpdate();
      }
      return this;
   }

   /** Drops what the previous load cached, as the admin's clear does, and loads the configuration again. */
   public ConfigCache load() throws Exception
   {
      ConfigCache.clearCache();
      return ConfigCache.loadConfig();
   }

   @Override
   public void close() throws Exception
   {
      ConfigCache.clearCache();
      c.close();
   }
}
