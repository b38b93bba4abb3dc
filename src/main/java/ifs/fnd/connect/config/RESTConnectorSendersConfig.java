/*
 * Holds REST sender settings: a list of accepted response codes, a default response encoding and a
 * trace path. The Builder's init turns ACCEPTED_CODES into integers, keeps DEFAULT_RESP_ENCODING
 * ("UTF-8" when it is absent) and passes TRACE_PATH through replacePlaceholders. The private
 * constructor wraps the code list in an unmodifiable view.
 */
package ifs.fnd.connect.config;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.views.ConfigInstanceParam;
import ifs.fnd.util.Str;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class RESTConnectorSendersConfig extends ConnectorSendersConfig
{
   /**
    * Null when no code was configured, so a caller must tell null apart from a list.
    */
   public final List<Integer> acceptedCodes;
   public final String defRespEncoding;
   public final String tracePath;

   static class Builder extends ConnectorSendersConfig.Builder
   {
      private List<Integer> acceptedCodes = null;
      private String defRespEncoding = "UTF-8";
      private String tracePath = null;

      Builder()
      {
      }

      protected void init(String name, ConfigInstanceParam param) throws IfsException
      {
         switch (name)
         {
            // Splits the text on commas, semicolons and spaces. Example: "200, 201;204" gives the
            // tokens 200, 201 and 204, because consecutive delimiters produce no empty token. A
            // token that is not an integer makes Integer.parseInt throw NumberFormatException out
            // of init. The list is created only when a first token exists, and a second
            // ACCEPTED_CODES parameter appends to it.
            case "ACCEPTED_CODES":
               String codes = getTextValue(name, param);
               if (!Str.isEmpty(codes))
               {
                  StringTokenizer st = new StringTokenizer(codes, ",; ");
                  while (st.hasMoreTokens())
                  {
                     if (acceptedCodes == null)
                     {
                        acceptedCodes = new ArrayList<>();
                     }
                     String token = st.nextToken();
                     acceptedCodes.add(Integer.parseInt(token));
                  }
               }
               break;
            case "DEFAULT_RESP_ENCODING":
               defRespEncoding = getTextValue(name, param);
               break;
            case "TRACE_PATH":
               tracePath = replacePlaceholders(getTextValue(name, param));
         }
      }

      protected void postInit() throws IfsException
      {
      }

      protected Config newConfig()
      {
         return new RESTConnectorSendersConfig(this);
      }
   }

   private RESTConnectorSendersConfig(Builder builder)
   {
      super(builder);
      // Callers get a read-only view of the builder's list, not a copy, and null stays null.
      this.acceptedCodes = (builder.acceptedCodes == null ? null : Collections.unmodifiableList(builder.acceptedCodes));
      this.defRespEncoding = builder.defRespEncoding;
      this.tracePath = builder.tracePath;
   }

   @Override
   public String toString()
   {
      // Prints only the trace path before the base class text.
      return "HttpConnectorSendersConfig{" +
            "tracePath=" + tracePath +
            "} + " + super.toString();
   }

}
