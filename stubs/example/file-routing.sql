-- Example data file for standin.Main: a File reader on the SMB share //127.0.0.1/in, a routing rule with an XSLT
-- transformer and a File sender to the share //127.0.0.1/out (both shares and the user come from stubs/samba.sh).
-- Files with an <ORDER> root dropped into the inbox become <PURCHASE_ORDER> files order-<guid>.xml in the outbox;
-- any other file matches no rule and ends as a FAILED message in queue ERROR.

-- the J2EE server configuration every reader needs
INSERT INTO config_instance(group_name_db, instance_name, instance_type) VALUES ('SERVERS', 'J2EE_SERVER', 'J2EEServer');
INSERT INTO config_instance_param(group_name_db, instance_name, parameter_name, parameter_value) VALUES
   ('SERVERS', 'J2EE_SERVER', 'DEFAULT_WORK_TIMEOUT', '600');

-- File reader
INSERT INTO config_instance(group_name_db, instance_name, instance_type) VALUES ('CONNECTOR_READERS', 'FILE_IN', 'File');
INSERT INTO config_instance_param(group_name_db, instance_name, parameter_name, parameter_value) VALUES
   ('CONNECTOR_READERS', 'FILE_IN', 'IN_DIRECTORY', '//127.0.0.1/in'),
   ('CONNECTOR_READERS', 'FILE_IN', 'USER_NAME', 'ifsconnect'),
   ('CONNECTOR_READERS', 'FILE_IN', 'PASSWORD', 'Connect1'),
   ('CONNECTOR_READERS', 'FILE_IN', 'CREATE_RESPONSE', 'false');

-- File sender
INSERT INTO config_instance(group_name_db, instance_name, instance_type) VALUES ('CONNECTOR_SENDERS', 'FILE_OUT', 'File');
INSERT INTO config_instance_param(group_name_db, instance_name, parameter_name, parameter_value) VALUES
   ('CONNECTOR_SENDERS', 'FILE_OUT', 'OUT_DIRECTORY', '//127.0.0.1/out'),
   ('CONNECTOR_SENDERS', 'FILE_OUT', 'USER_NAME', 'ifsconnect'),
   ('CONNECTOR_SENDERS', 'FILE_OUT', 'PASSWORD', 'Connect1');

-- XSLT transformer
INSERT INTO config_instance(group_name_db, instance_name, instance_type) VALUES ('TRANSFORMERS', 'ORDER_TO_PO', 'XslTransformer');
INSERT INTO config_instance_param(group_name_db, instance_name, parameter_name, parameter_value) VALUES
   ('TRANSFORMERS', 'ORDER_TO_PO', 'TRANSFORMER_FILE', 'order_to_po.xsl');
INSERT INTO connect_transformer(instance_name, file_name, trans_file_content) VALUES ('ORDER_TO_PO', 'order_to_po.xsl', STRINGTOUTF8(
'<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
   <xsl:output method="xml" indent="yes"/>
   <xsl:template match="/ORDER">
      <PURCHASE_ORDER number="{ID}">
         <SUPPLIER><xsl:value-of select="CUSTOMER"/></SUPPLIER>
         <xsl:for-each select="LINE">
            <ITEM part="{@part}" quantity="{@qty}"/>
         </xsl:for-each>
      </PURCHASE_ORDER>
   </xsl:template>
</xsl:stylesheet>'));

-- routing rule: XML files of reader FILE_IN with an ORDER element go through queue DEFAULT to address OUTBOX
INSERT INTO routing_rule(rule_name, enabled, route_type, queue, location_type, reader_instance) VALUES
   ('ORDERS_TO_OUTBOX', 'TRUE', 'UNKNOWN_XML', 'DEFAULT', 'File', 'FILE_IN');
INSERT INTO routing_rule_condition(rule_name, seq_no, search_path, op) VALUES ('ORDERS_TO_OUTBOX', 1, 'ORDER', 'ex');
INSERT INTO routing_address(address_name, transport_connector, sender_instance, address_data, transformer) VALUES
   ('OUTBOX', 'File', 'FILE_OUT', 'order-%GUID%.xml', 'ORDER_TO_PO');
INSERT INTO routing_rule_address(rule_name, address_name, chain_link_no, main_address) VALUES ('ORDERS_TO_OUTBOX', 'OUTBOX', 1, 'TRUE');
