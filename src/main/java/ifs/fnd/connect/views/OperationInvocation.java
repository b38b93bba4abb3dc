package ifs.fnd.connect.views;

import ifs.fnd.connect.executer.DynamicOperation;
import ifs.fnd.record.FndView;

/**
 * Transient view used for invoking an inbound operation (an internal operation
 * or a PL/SQL method) from a sender. The response travels back in this object.
 */
public class OperationInvocation extends FndView {

   /**
    * Transient: these fields are left out of Java serialization, so a serialized copy carries none
    * of them.
    */
   private transient DynamicOperation operation;
   private transient String plsqlMethod;
   private transient byte[] request;
   private transient byte[] response;

   /**
    * Sets the {@link DynamicOperation} to invoke.
    */
   public void setOperation(DynamicOperation operation) {
      this.operation = operation;
   }

   /**
    * Returns the {@link DynamicOperation} to invoke, null for a PL/SQL method.
    */
   public DynamicOperation getOperation() {
      return operation;
   }

   /**
    * Sets the PL/SQL method to invoke.
    */
   public void setPlsqlMethod(String plsqlMethod) {
      this.plsqlMethod = plsqlMethod;
   }

   /**
    * Returns the PL/SQL method to invoke.
    */
   public String getPlsqlMethod() {
      return plsqlMethod;
   }

   /**
    * Sets the request data.
    */
   public void setRequest(byte[] request) {
      // The array is stored, not copied; changes the caller makes later show here, and the same
      // holds for the response.
      this.request = request;
   }

   /**
    * Returns the request data.
    */
   public byte[] getRequest() {
      return request;
   }

   /**
    * Sets the response data.
    */
   public void setResponse(byte[] response) {
      this.response = response;
   }

   /**
    * Returns the response data.
    */
   public byte[] getResponse() {
      return response;
   }
}
