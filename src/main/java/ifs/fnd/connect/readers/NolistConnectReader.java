/*
 * Adapts ConnectReader to readers that post messages themselves rather than listing them one by
 * one. Init runs nativeInit, and the list step runs nativeLoop and returns null. The per-message
 * hooks do nothing.
 */
package ifs.fnd.connect.readers;

import ifs.fnd.connect.config.ConnectorReadersConfig;

import java.util.List;

public abstract class NolistConnectReader<C extends ConnectorReadersConfig> extends ConnectReader<C>
{
   @Override
   public final void nativeInitReader() throws ReaderFailureException
   {
      nativeInit();
   }


   @Override
   public final void nativeInitMessage(String messageId) throws ReaderFailureException
   {
   }


   @Override
   public final List<String> nativeList() throws ReaderFailureException
   {
      nativeLoop();
      return null;
   }


   @Override
   public final ConnectReader.Message nativeRead()
   {
      return null;
   }


   @Override
   public final void nativeDelete()
   {
   }


   protected final void processMessage( ConnectReader.Message msg ) throws ReaderFailureException
   {
      // The key is prefixed with the current milliseconds and "#", for example "123#id".
      readerProcessor.postMessage(this, (System.currentTimeMillis()+"#"+msg.getId()), msg, -1 );
   }


   protected abstract void nativeInit() throws ReaderFailureException;
   protected abstract void nativeLoop() throws ReaderFailureException;
}
