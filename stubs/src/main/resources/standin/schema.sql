-- Stand-in for the Oracle database of IFS (IFS Connect tables, views and PL/SQL APIs).
-- H2 2.2.224, MODE=Oracle. Run by standin.Database.createDataSource(url); every statement is idempotent.
-- Only what the code names: tables for the views the generated records read (CONFIG_INSTANCE, APPLICATION_MESSAGE,
-- CONNECT_READER_QUEUE, ROUTING_*...), the tables the SQL of ConnectFrameworkStorage/RestrictedQueueTask/PrintAttachments
-- reads, FNDCN_MESSAGE_SEQ, and the PL/SQL API procedures as Java aliases (package standin) under a schema per package.
-- Conventions: booleans are VARCHAR2(5) 'TRUE'/'FALSE'; an enumeration attribute X has the columns X (client value,
-- e.g. 'Released', 'MessageQueues') and X_DB (database value, e.g. 'RELEASED', 'MESSAGE_QUEUES', as the
-- ifs.enumeration classes define them); standin.RowTrigger derives the one from whichever was written (and turns a client
-- value written into X_DB into the database value). OBJID/OBJVERSION are filled by standin.RowTrigger on insert when
-- not given. Calls: {call Pkg.Proc(?, ...)} and {? = call Pkg.Fn(?, ...)}; a procedure without arguments needs "()";
-- OUT parameters other than a function result do not exist in H2: Get_Blob_Item returns its OUT value as the result.
-- Named notation (Send_Jms_Message(x_ => ?)) must be made positional: standin.BatchProcessorJmsApi.PARAMETERS.

CREATE SEQUENCE IF NOT EXISTS FNDCN_MESSAGE_SEQ START WITH 1;
CREATE SEQUENCE IF NOT EXISTS CONNECT_READER_QUEUE_SEQ START WITH 1;
CREATE SEQUENCE IF NOT EXISTS BATCH_PROCESSOR_QUEUE_SEQ START WITH 1;
CREATE SEQUENCE IF NOT EXISTS CONNECT_EVENT_SEQ START WITH 1;

-- ---------------------------------------------------------------- configuration
CREATE TABLE IF NOT EXISTS config_instance (
   group_name            VARCHAR2(50),
   group_name_db         VARCHAR2(50),
   instance_name         VARCHAR2(50),
   instance_type         VARCHAR2(100),
   description           VARCHAR2(2000),
   objid                 VARCHAR2(100),
   objversion            VARCHAR2(100),
   CONSTRAINT config_instance_uk UNIQUE (group_name_db, instance_name)
);

CREATE TABLE IF NOT EXISTS config_instance_param (
   group_name            VARCHAR2(50),
   group_name_db         VARCHAR2(50),
   instance_name         VARCHAR2(50),
   parameter_name        VARCHAR2(50),
   parameter_value       VARCHAR2(4000),
   objid                 VARCHAR2(100),
   objversion            VARCHAR2(100),
   CONSTRAINT config_instance_param_uk UNIQUE (group_name_db, instance_name, parameter_name)
);

-- the message queues are the MessageQueues config instances
CREATE OR REPLACE VIEW connect_queue AS
   SELECT instance_name, objid, objversion FROM config_instance WHERE group_name_db IN ('MESSAGE_QUEUES', 'MessageQueues');

CREATE TABLE IF NOT EXISTS jsf_property (
   property_group        VARCHAR2(50),
   property_group_db     VARCHAR2(50) NOT NULL,
   property_name         VARCHAR2(200) NOT NULL,
   property_value        VARCHAR2(4000),
   CONSTRAINT jsf_property_pk PRIMARY KEY (property_group_db, property_name)
);

CREATE TABLE IF NOT EXISTS connect_transformer (
   instance_name         VARCHAR2(50) PRIMARY KEY,
   file_name             VARCHAR2(200),
   trans_file_content    BLOB
);

CREATE TABLE IF NOT EXISTS connect_envelope (
   instance_name         VARCHAR2(50) PRIMARY KEY,
   file_name             VARCHAR2(200),
   envelope_file_content BLOB
);

-- enabled: 'FALSE' after Connect_Reader_Queue_API.Disable_Reader
CREATE TABLE IF NOT EXISTS connect_reader (
   instance_name         VARCHAR2(50) PRIMARY KEY,
   enabled               VARCHAR2(5) DEFAULT 'TRUE',
   knownhosts_content    BLOB,
   prvkey_content        BLOB
);

CREATE TABLE IF NOT EXISTS connect_sender (
   instance_name         VARCHAR2(50) PRIMARY KEY,
   knownhosts_content    BLOB,
   prvkey_content        BLOB
);

CREATE TABLE IF NOT EXISTS custom_connector_library (
   group_name            VARCHAR2(50) NOT NULL,
   instance_name         VARCHAR2(50) NOT NULL,
   file_name             VARCHAR2(200),
   jar_file              BLOB,
   CONSTRAINT custom_connector_library_pk PRIMARY KEY (group_name, instance_name)
);

CREATE TABLE IF NOT EXISTS printer_mapping (
   template_instance_name VARCHAR2(50) NOT NULL,
   logical_printer_id    VARCHAR2(100) NOT NULL,
   physical_printer      VARCHAR2(200),
   CONSTRAINT printer_mapping_pk PRIMARY KEY (template_instance_name, logical_printer_id)
);

-- ---------------------------------------------------------------- application messages
CREATE TABLE IF NOT EXISTS application_message (
   application_message_id NUMBER(19) PRIMARY KEY,
   seq_no                NUMBER(19),
   parent_message_id     NUMBER(19),
   queue                 VARCHAR2(100),
   queue_thread_no       NUMBER(19) DEFAULT 0,
   state                 VARCHAR2(50),
   state_db              VARCHAR2(50),
   next_state            VARCHAR2(50),
   next_state_db         VARCHAR2(50),
   state_date            TIMESTAMP DEFAULT LOCALTIMESTAMP,
   error_text            VARCHAR2(4000),
   inbound               VARCHAR2(5),
   archive               VARCHAR2(5),
   message_type          VARCHAR2(100),
   message_function      VARCHAR2(100),
   subject               VARCHAR2(2000),
   sender                VARCHAR2(200),
   receiver              VARCHAR2(200),
   created_from          VARCHAR2(200),
   created_date          TIMESTAMP DEFAULT LOCALTIMESTAMP,
   invoke_timeout        NUMBER(19),
   route_rule_seq        VARCHAR2(200),
   route_rule_candidates VARCHAR2(4000),
   next_execution_time   TIMESTAMP,
   execute_as            VARCHAR2(50),
   execute_as_db         VARCHAR2(50),
   initiated_by          VARCHAR2(100),
   initiated             TIMESTAMP,
   external_message_id   VARCHAR2(200),
   options               VARCHAR2(2000),
   locale                VARCHAR2(50),
   tag                   VARCHAR2(100),
   objid                 VARCHAR2(100),
   objversion            VARCHAR2(100)
);

CREATE TABLE IF NOT EXISTS address_label (
   application_message_id NUMBER(19) NOT NULL,
   seq_no                NUMBER(19) NOT NULL,
   chain_link_no         NUMBER(19),
   main_address          VARCHAR2(5),
   response              VARCHAR2(5),
   state                 VARCHAR2(50),
   state_db              VARCHAR2(50),
   error_text            VARCHAR2(4000),
   sender                VARCHAR2(200),
   receiver              VARCHAR2(200),
   sender_organization   VARCHAR2(200),
   receiver_organization VARCHAR2(200),
   sender_instance       VARCHAR2(50),
   transport_connector   VARCHAR2(50),
   envelope              VARCHAR2(50),
   envelope_response     VARCHAR2(5),
   transformer           VARCHAR2(200),
   response_transformer  VARCHAR2(200),
   zip                   VARCHAR2(5),
   encoding              VARCHAR2(50),
   address_data          VARCHAR2(4000),
   address_data2         VARCHAR2(4000),
   options               VARCHAR2(2000),
   ssl_certificate       BLOB,
   retried_count         NUMBER(19),
   max_retries           NUMBER(19),
   retry_interval        NUMBER(19),
   sent                  TIMESTAMP,
   expires               TIMESTAMP,
   objid                 VARCHAR2(100),
   objversion            VARCHAR2(100),
   CONSTRAINT address_label_pk PRIMARY KEY (application_message_id, seq_no)
);

CREATE TABLE IF NOT EXISTS message_body (
   application_message_id NUMBER(19) NOT NULL,
   seq_no                NUMBER(19) NOT NULL,
   address_seq_no        NUMBER(19),
   body_type             VARCHAR2(50),
   body_type_db          VARCHAR2(50),
   name                  VARCHAR2(2000),
   file_path             VARCHAR2(2000),
   message_value         BLOB,
   message_text          CLOB,
   parameters            CLOB,
   reply                 VARCHAR2(5),
   objid                 VARCHAR2(100),
   objversion            VARCHAR2(100),
   CONSTRAINT message_body_pk PRIMARY KEY (application_message_id, seq_no)
);

CREATE TABLE IF NOT EXISTS application_message_stat_tab (
   application_message_id NUMBER(19),
   stat_type             VARCHAR2(50),
   stat_category         VARCHAR2(50),
   start_timestamp       TIMESTAMP,
   end_timestamp         TIMESTAMP,
   rowversion            NUMBER(19)
);

-- App_Message_Processing_API.Schedule_One_Time_Task: done = 'TRUE' once the message was released again
CREATE TABLE IF NOT EXISTS app_message_task (
   application_message_id NUMBER(19) NOT NULL,
   execution_time        TIMESTAMP NOT NULL,
   done                  VARCHAR2(5) DEFAULT 'FALSE',
   created               TIMESTAMP DEFAULT LOCALTIMESTAMP
);

-- Send_Response_Message: the answers to synchronous (outbound invoke) messages
CREATE TABLE IF NOT EXISTS batch_processor_response (
   message_id            VARCHAR2(100),
   state                 VARCHAR2(50),
   message_body_seq_no   NUMBER(19),
   created               TIMESTAMP DEFAULT LOCALTIMESTAMP
);

-- ---------------------------------------------------------------- readers
CREATE TABLE IF NOT EXISTS connect_reader_queue (
   seq_no                NUMBER(19) PRIMARY KEY,
   reader_name           VARCHAR2(50),
   message_id            VARCHAR2(2000),
   message_name          VARCHAR2(2000),
   message_body          BLOB,
   state                 VARCHAR2(50),
   state_db              VARCHAR2(50),
   error_message         VARCHAR2(4000),
   retry_counter         NUMBER(19) DEFAULT 0,
   created               TIMESTAMP DEFAULT LOCALTIMESTAMP,
   objid                 VARCHAR2(100),
   objversion            VARCHAR2(100)
);

-- key stores of users (KeystoreManager.getUserKeystore; identity '*' = shared by all users)
CREATE TABLE IF NOT EXISTS user_keystore (
   keystore_id           VARCHAR2(100) NOT NULL,
   identity              VARCHAR2(100) NOT NULL,
   keystore              BLOB,
   CONSTRAINT user_keystore_pk PRIMARY KEY (keystore_id, identity)
);

-- App_Message_Processing_API.Lock_Reader_Timer_
CREATE TABLE IF NOT EXISTS connect_reader_timer_lock (
   reader_name           VARCHAR2(50) PRIMARY KEY,
   server_name           VARCHAR2(200),
   lock_timestamp        NUMBER(19)
);

-- App_Message_Processing_API.Lock_Restricted_Queue_
CREATE TABLE IF NOT EXISTS restricted_queue_lock (
   queue_type            VARCHAR2(50) NOT NULL,
   queue_name            VARCHAR2(100) NOT NULL,
   thread_no             NUMBER(19) NOT NULL,
   session_id            NUMBER(19),
   lock_time             TIMESTAMP,
   CONSTRAINT restricted_queue_lock_pk PRIMARY KEY (queue_type, queue_name, thread_no)
);

-- Raise_* events
CREATE TABLE IF NOT EXISTS connect_event (
   event_seq             NUMBER(19) PRIMARY KEY,
   event_name            VARCHAR2(100),
   application_message_id NUMBER(19),
   reader_name           VARCHAR2(50),
   message_id            VARCHAR2(2000),
   message_text          VARCHAR2(4000),
   disable_reader        VARCHAR2(5),
   created               TIMESTAMP DEFAULT LOCALTIMESTAMP
);

-- ---------------------------------------------------------------- routing
CREATE TABLE IF NOT EXISTS routing_rule (
   rule_name             VARCHAR2(100) PRIMARY KEY,
   description           VARCHAR2(2000),
   enabled               VARCHAR2(5) DEFAULT 'TRUE',
   route_type            VARCHAR2(100),
   queue                 VARCHAR2(100),
   location_type         VARCHAR2(50),
   reader_instance       VARCHAR2(50),
   selector              VARCHAR2(2000),
   objid                 VARCHAR2(100),
   objversion            VARCHAR2(100)
);

CREATE TABLE IF NOT EXISTS routing_rule_condition (
   rule_name             VARCHAR2(100) NOT NULL,
   seq_no                NUMBER(19) NOT NULL,
   search_path           VARCHAR2(2000),
   op                    VARCHAR2(10),
   match_query_expr      VARCHAR2(2000),
   objid                 VARCHAR2(100),
   objversion            VARCHAR2(100),
   CONSTRAINT routing_rule_condition_pk PRIMARY KEY (rule_name, seq_no)
);

CREATE TABLE IF NOT EXISTS routing_rule_address (
   rule_name             VARCHAR2(100) NOT NULL,
   address_name          VARCHAR2(100) NOT NULL,
   chain_link_no         NUMBER(19) DEFAULT 1,
   main_address          VARCHAR2(5) DEFAULT 'TRUE',
   objid                 VARCHAR2(100),
   objversion            VARCHAR2(100),
   CONSTRAINT routing_rule_address_pk PRIMARY KEY (rule_name, address_name)
);

CREATE TABLE IF NOT EXISTS routing_address (
   address_name          VARCHAR2(100) PRIMARY KEY,
   description           VARCHAR2(2000),
   transport_connector   VARCHAR2(50),
   sender_instance       VARCHAR2(50),
   address_data          VARCHAR2(4000),
   address_data2         VARCHAR2(4000),
   encoding              VARCHAR2(50),
   envelope              VARCHAR2(50),
   envelope_response     VARCHAR2(5),
   transformer           VARCHAR2(200),
   response_transformer  VARCHAR2(200),
   sender                VARCHAR2(200),
   receiver              VARCHAR2(200),
   sender_organization   VARCHAR2(200),
   receiver_organization VARCHAR2(200),
   options               VARCHAR2(2000),
   zip                   VARCHAR2(5),
   ssl_certificate       BLOB,
   objid                 VARCHAR2(100),
   objversion            VARCHAR2(100)
);

-- ---------------------------------------------------------------- batch processor (database side of the JMS queues)
CREATE TABLE IF NOT EXISTS connect_node (
   node_id               VARCHAR2(200) PRIMARY KEY,
   cluster_name          VARCHAR2(200),
   load_factor           NUMBER,
   registered            TIMESTAMP DEFAULT LOCALTIMESTAMP,
   last_update           TIMESTAMP DEFAULT LOCALTIMESTAMP
);

-- node_id '*' = any node (topic messages and messages posted while no node is registered)
CREATE TABLE IF NOT EXISTS batch_processor_queue_tab (
   node_id               VARCHAR2(200) DEFAULT '*' NOT NULL,
   message_seq_no        NUMBER(19) PRIMARY KEY,
   method                VARCHAR2(100),
   queue                 VARCHAR2(100),
   application_message_id NUMBER(19),
   group_name            VARCHAR2(50),
   instance_name         VARCHAR2(100),
   parameter_name        VARCHAR2(100),
   execution_mode        VARCHAR2(50),
   restricted_queue_thread_no INTEGER,
   restricted_queue_check VARCHAR2(5),
   restricted_queue_name VARCHAR2(100),
   restricted_queue_type VARCHAR2(50),
   reader_message_id     VARCHAR2(2000),
   priority              INTEGER,
   jms_queue_name        VARCHAR2(200),
   jms_delivery_delay    INTEGER,
   property_group        VARCHAR2(50),
   admin_method          VARCHAR2(100),
   admin_value           VARCHAR2(4000),
   cluster_name          VARCHAR2(200),
   is_locked             VARCHAR2(5) DEFAULT 'FALSE' NOT NULL,
   created               TIMESTAMP DEFAULT LOCALTIMESTAMP NOT NULL
);

CREATE OR REPLACE VIEW batch_processor_queue AS
   SELECT node_id, message_seq_no, method, queue, application_message_id, group_name, instance_name, parameter_name,
          execution_mode, restricted_queue_thread_no, restricted_queue_check, restricted_queue_name,
          restricted_queue_type, reader_message_id, priority, jms_queue_name, jms_delivery_delay, property_group,
          admin_method, admin_value, cluster_name, is_locked, created,
          CAST(DATEDIFF('SECOND', created, LOCALTIMESTAMP) AS INTEGER) age_in_seconds
     FROM batch_processor_queue_tab;

CREATE TABLE IF NOT EXISTS batch_processor_queue_sent (
   node_id               VARCHAR2(200) NOT NULL,
   message_seq_no        NUMBER(19) NOT NULL,
   sent                  TIMESTAMP DEFAULT LOCALTIMESTAMP,
   CONSTRAINT batch_processor_queue_sent_pk PRIMARY KEY (node_id, message_seq_no)
);

-- ---------------------------------------------------------------- print agent documents
CREATE TABLE IF NOT EXISTS pdf_archive_tab (
   print_job_id          NUMBER(19),
   result_key            NUMBER(19) NOT NULL,
   id                    VARCHAR2(200) NOT NULL,
   pdf                   BLOB
);

-- read by Archive_API.Get_Excel_Report_File
CREATE TABLE IF NOT EXISTS excel_report_archive_tab (
   report_id             VARCHAR2(200) NOT NULL,
   result_key            NUMBER(19) NOT NULL,
   report_file           BLOB,
   CONSTRAINT excel_report_archive_pk PRIMARY KEY (report_id, result_key)
);

-- ---------------------------------------------------------------- row triggers
CREATE TRIGGER IF NOT EXISTS config_instance_row BEFORE INSERT, UPDATE ON config_instance FOR EACH ROW CALL 'standin.RowTrigger';
CREATE TRIGGER IF NOT EXISTS config_instance_param_row BEFORE INSERT, UPDATE ON config_instance_param FOR EACH ROW CALL 'standin.RowTrigger';
CREATE TRIGGER IF NOT EXISTS application_message_row BEFORE INSERT, UPDATE ON application_message FOR EACH ROW CALL 'standin.RowTrigger';
CREATE TRIGGER IF NOT EXISTS address_label_row BEFORE INSERT, UPDATE ON address_label FOR EACH ROW CALL 'standin.RowTrigger';
CREATE TRIGGER IF NOT EXISTS message_body_row BEFORE INSERT, UPDATE ON message_body FOR EACH ROW CALL 'standin.RowTrigger';
CREATE TRIGGER IF NOT EXISTS connect_reader_queue_row BEFORE INSERT, UPDATE ON connect_reader_queue FOR EACH ROW CALL 'standin.RowTrigger';
CREATE TRIGGER IF NOT EXISTS routing_rule_row BEFORE INSERT, UPDATE ON routing_rule FOR EACH ROW CALL 'standin.RowTrigger';
CREATE TRIGGER IF NOT EXISTS routing_rule_condition_row BEFORE INSERT, UPDATE ON routing_rule_condition FOR EACH ROW CALL 'standin.RowTrigger';
CREATE TRIGGER IF NOT EXISTS routing_rule_address_row BEFORE INSERT, UPDATE ON routing_rule_address FOR EACH ROW CALL 'standin.RowTrigger';
CREATE TRIGGER IF NOT EXISTS routing_address_row BEFORE INSERT, UPDATE ON routing_address FOR EACH ROW CALL 'standin.RowTrigger';
-- a message released into a queue is posted to batch_processor_queue
CREATE TRIGGER IF NOT EXISTS application_message_post AFTER INSERT, UPDATE ON application_message FOR EACH ROW CALL 'standin.ReleasedMessageTrigger';

-- ---------------------------------------------------------------- PL/SQL API packages
CREATE SCHEMA IF NOT EXISTS App_Message_Processing_API;
CREATE ALIAS IF NOT EXISTS App_Message_Processing_API.Stop_Queue FOR 'standin.AppMessageProcessingApi.stopQueue';
CREATE ALIAS IF NOT EXISTS App_Message_Processing_API.Release_Suspended_Messages_ FOR 'standin.AppMessageProcessingApi.releaseSuspendedMessages';
CREATE ALIAS IF NOT EXISTS App_Message_Processing_API.Is_Queue_Stopped_ FOR 'standin.AppMessageProcessingApi.isQueueStopped';
CREATE ALIAS IF NOT EXISTS App_Message_Processing_API.Raise_Missing_App_Msg_Event_ FOR 'standin.AppMessageProcessingApi.raiseMissingAppMsgEvent';
CREATE ALIAS IF NOT EXISTS App_Message_Processing_API.Queue_Parameter_Changed_ FOR 'standin.AppMessageProcessingApi.queueParameterChanged';
CREATE ALIAS IF NOT EXISTS App_Message_Processing_API.Lock_Restricted_Queue_ FOR 'standin.AppMessageProcessingApi.lockRestrictedQueue';
CREATE ALIAS IF NOT EXISTS App_Message_Processing_API.Lock_Reader_Timer_ FOR 'standin.AppMessageProcessingApi.lockReaderTimer';
CREATE ALIAS IF NOT EXISTS App_Message_Processing_API.Set_Error_ FOR 'standin.AppMessageProcessingApi.setError';
CREATE ALIAS IF NOT EXISTS App_Message_Processing_API.Schedule_One_Time_Task FOR 'standin.AppMessageProcessingApi.scheduleOneTimeTask';

CREATE SCHEMA IF NOT EXISTS Connect_Reader_Queue_API;
CREATE ALIAS IF NOT EXISTS Connect_Reader_Queue_API.Raise_Reader_Proc_Err_Event__ FOR 'standin.ConnectReaderQueueApi.raiseReaderProcErrEvent';
CREATE ALIAS IF NOT EXISTS Connect_Reader_Queue_API.New_Message__ FOR 'standin.ConnectReaderQueueApi.newMessage';
CREATE ALIAS IF NOT EXISTS Connect_Reader_Queue_API.Update_State__ FOR 'standin.ConnectReaderQueueApi.updateState';
CREATE ALIAS IF NOT EXISTS Connect_Reader_Queue_API.Delete_Message__ FOR 'standin.ConnectReaderQueueApi.deleteMessage';
CREATE ALIAS IF NOT EXISTS Connect_Reader_Queue_API.Disable_Reader FOR 'standin.ConnectReaderQueueApi.disableReader';

CREATE SCHEMA IF NOT EXISTS Batch_Processor_Jms_API;
CREATE ALIAS IF NOT EXISTS Batch_Processor_Jms_API.Send_Jms_Message FOR 'standin.BatchProcessorJmsApi.sendJmsMessage';
CREATE ALIAS IF NOT EXISTS Batch_Processor_Jms_API.Send_Response_Message FOR 'standin.BatchProcessorJmsApi.sendResponseMessage';

CREATE SCHEMA IF NOT EXISTS Batch_Processor_Queue_API;
CREATE ALIAS IF NOT EXISTS Batch_Processor_Queue_API.Lock_Message_ FOR 'standin.BatchProcessorQueueApi.lockMessage';
CREATE ALIAS IF NOT EXISTS Batch_Processor_Queue_API.Message_Sent_ FOR 'standin.BatchProcessorQueueApi.messageSent';
CREATE ALIAS IF NOT EXISTS Batch_Processor_Queue_API.Remove_Message_ FOR 'standin.BatchProcessorQueueApi.removeMessage';
CREATE ALIAS IF NOT EXISTS Batch_Processor_Queue_API.Cleanup_Topic_Messages_ FOR 'standin.BatchProcessorQueueApi.cleanupTopicMessages';
CREATE ALIAS IF NOT EXISTS Batch_Processor_Queue_API.Cleanup_Sent_Messages_ FOR 'standin.BatchProcessorQueueApi.cleanupSentMessages';

CREATE SCHEMA IF NOT EXISTS Connect_Node_API;
CREATE ALIAS IF NOT EXISTS Connect_Node_API.Register_Node_ FOR 'standin.ConnectNodeApi.registerNode';
CREATE ALIAS IF NOT EXISTS Connect_Node_API.Update_Node_ FOR 'standin.ConnectNodeApi.updateNode';
CREATE ALIAS IF NOT EXISTS Connect_Node_API.Unregister_Node_ FOR 'standin.ConnectNodeApi.unregisterNode';
CREATE ALIAS IF NOT EXISTS Connect_Node_API.Wait_For_Notification_ FOR 'standin.ConnectNodeApi.waitForNotification';
CREATE ALIAS IF NOT EXISTS Connect_Node_API.Cleanup_Nodes_ FOR 'standin.ConnectNodeApi.cleanupNodes';

CREATE SCHEMA IF NOT EXISTS Connect_Config_API;
CREATE ALIAS IF NOT EXISTS Connect_Config_API.Decrypt_ FOR 'standin.ConnectConfigApi.decrypt';

CREATE SCHEMA IF NOT EXISTS Jsf_Property_API;
CREATE ALIAS IF NOT EXISTS Jsf_Property_API.Init_ FOR 'standin.JsfPropertyApi.init';

CREATE SCHEMA IF NOT EXISTS Plsql_Rest_Sender_API;
CREATE ALIAS IF NOT EXISTS Plsql_Rest_Sender_API.Get_Blob_Item FOR 'standin.PlsqlRestSenderApi.getBlobItem';

CREATE SCHEMA IF NOT EXISTS Archive_API;
CREATE ALIAS IF NOT EXISTS Archive_API.Get_Excel_Report_File FOR 'standin.ArchiveApi.getExcelReportFile';

