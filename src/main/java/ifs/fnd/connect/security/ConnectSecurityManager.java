package ifs.fnd.connect.security;

import ifs.fnd.base.SystemException;
import ifs.fnd.service.IfsProperties;

/**
 * Gives the security settings of the installation.
 */
public final class ConnectSecurityManager
{
   /**
    * Server property holding the installation password, which protects the key stores kept in the database.
    */
   public static final String INSTALLATION_PASSWORD = "fnd.installationPassword";

   private ConnectSecurityManager()
   {
   }

   public static ConnectSecurityManager newInstance()
   {
      return new ConnectSecurityManager();
   }

   /**
    * Returns the installation password.
    * @throws SystemException the server property is not defined
    */
   public String getInstallationPassword() throws SystemException
   {
      // Read on every call; nothing is cached in this object.
      String password = IfsProperties.getSnapshot().getProperty(INSTALLATION_PASSWORD);
      // Only an undefined property fails, so the caller never gets null.
      if (password == null)
         throw new SystemException("Installation password is not defined (server property [&1])", INSTALLATION_PASSWORD);

      return password;
   }
}
