/*
 * Holds connection timeouts in milliseconds, loaded from application settings given in seconds and
 * chosen by the account's connection type.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

public class TimeoutConfig {

   public static int defaultTcpTimeoutSec=60;
   public static int defaultHttpTimeoutSec=100;

   public static int tcpTimeoutMs = defaultTcpTimeoutSec*1000;
   public static int httpTimeoutMs = defaultHttpTimeoutSec*1000;

   public static int getTimeout(int timerId) {
      int result = tcpTimeoutMs;
      // Type 1 uses the TCP value, type 2 uses the HTTP value, and any other type falls back to
      // TCP.
      switch (SessionController.getAccount().getConnectionType()) {
      case 1:
         result = tcpTimeoutMs;
         break;
      case 2:
         result = httpTimeoutMs;
         break;
      }
      return result;
   }

   /** Loads connection timeouts */
   public static void loadTimeouts() {
      int timeout = defaultTcpTimeoutSec;
      try {
         // A missing or non-numeric setting keeps the default; a setting of 45 yields 45000 ms.
         timeout = Integer.parseInt(com.nimbuzz.Nimbuzz.getSetting ("TcpTimeoutValue"));
      } catch (Exception ex) {
      }
      tcpTimeoutMs = timeout * 1000;

      timeout = defaultHttpTimeoutSec;
      try {
         timeout = Integer.parseInt(com.nimbuzz.Nimbuzz.getSetting ("HttpTimeoutValue"));
      } catch (Exception ex) {
      }
      httpTimeoutMs = timeout * 1000;
   }
}
