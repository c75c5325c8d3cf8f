package unnamed;

import wc.utils.logging.logging;

/**
 * Callback that logs a machine's result only when the result is a query (QueryMessage) and the pmin
 * level is ready.
 */
public class AsyncOutputLogger implements CommunicationCallback
   {
   private static final String logCategory = "calAsyncOutput";

   /**
    * Synchronized, so responses that arrive together are logged one at a time.
    */
   @Override
   public synchronized void log(String machineName, CommunicationResult result, RequestArgs request, HttpResponse2 response, String exceptionMessage)
      {
      if((result instanceof QueryMessage) && logging.getInstance().pminReady())
         {
         logging.getInstance().pmin(logCategory, "communicationComplete", "Async Response[" + machineName + "]: " + ((QueryMessage) result).getResult(machineName));
         }
      }
   }
