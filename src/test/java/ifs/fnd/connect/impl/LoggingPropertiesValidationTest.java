/*
 * Feeds MessageHandlerServiceFndImpl.validateLoggingProperties one good configuration with a
 * level, a logger, a nested class name and a tag switched off, which passes and sets the info
 * text. Four more each break one rule: an unknown level, an unknown logger, a class name starting
 * with a digit, and an unknown key. Each of these must throw IfsException and leave info null.
 */
package ifs.fnd.connect.impl;

import static org.junit.jupiter.api.Assertions.*;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.views.LoggingProperties;

import org.junit.jupiter.api.Test;

/**
 * J29: the logging configuration an administrator enters is validated before it is applied.
 */
class LoggingPropertiesValidationTest
{
   @Test
   void acceptsAValidConfigurationAndRejectsAnInvalidOne() throws Exception
   {
      LoggingProperties valid = new LoggingProperties();
      valid.setProperties("level=INFO\nlogger.integration=DEBUG\nclass.ifs.fnd.connect.readers.ConnectReader$ReadFailureTest=DEBUG\ntag.ROUTING=off\n");
      MessageHandlerServiceFndImpl.validateLoggingProperties(valid);
      assertEquals("Validation succeeded", valid.info.getValue());

      for (String bad : new String[] {"level=LOUD", "logger.nosuchlogger=DEBUG", "class.9bad=INFO", "unknown=1"})
      {
         LoggingProperties props = new LoggingProperties();
         props.setProperties(bad);
         assertThrows(IfsException.class, () -> MessageHandlerServiceFndImpl.validateLoggingProperties(props), bad);
         assertTrue(props.info.isNull(), bad);
      }
   }
}
