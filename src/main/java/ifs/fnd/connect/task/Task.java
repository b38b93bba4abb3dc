/*
 * Base for queue tasks, giving each instance the batch processor logger.
 */
package ifs.fnd.connect.task;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

abstract class Task
  {
   protected final Logger log;
   
   public Task()
   {
      log = LogMgr.getBatchProcessorLogger();
   }
  }
