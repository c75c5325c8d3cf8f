/*
 * Turns the current LicenseInfo into a dated status report. A checker starts with a
 * builder-default license and a blocked check that answers false; configure replaces both.
 * checkLicense reads them into a new DetailedLicenseInfo, comparing day-truncated dates in the
 * caller's zone. evaluateStatus then sets status 3 for failure, 2 for a warning and 1 for good,
 * plus a short message and a longer detail message.
 */
package unnamed;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.function.BooleanSupplier;

import wc.utils.utilProperties;

public class LicenseChecker
{

   public static class DetailedLicenseInfo
   {

      private ZonedDateTime currentDate;
      private ZonedDateTime expirationDate;
      private int numberOfUsers;
      private long daysRemaining;
      private boolean evaluation;
      private boolean liveChat;
      private boolean office365;
      private boolean paloAlto;
      private boolean arrays;

      private boolean expired;
      private boolean blocked;

      private String message;
      private String detailMessage;
      private int status;

      private DetailedLicenseInfo()
      {

      }

      public ZonedDateTime getCurrentDate()
      {
         return currentDate;
      }

      public ZonedDateTime getExpirationDate()
      {
         return expirationDate;
      }

      public int getNumberOfUsers()
      {
         return numberOfUsers;
      }

      public long getDaysRemaining()
      {
         return daysRemaining;
      }

      public boolean isEvaluation()
      {
         return evaluation;
      }

      /** A purchased key is in place (not an evaluation). */
      public boolean isKeyed()
      {
         return !evaluation;
      }

      public boolean isLiveChat()
      {
         return liveChat;
      }

      public boolean isOffice365()
      {
         return office365;
      }

      public boolean isPaloAlto()
      {
         return paloAlto;
      }

      public boolean isArrays()
      {
         return arrays;
      }

      public boolean isExpired()
      {
         return expired;
      }

      public boolean isBlocked()
      {
         return blocked;
      }

      public String getMessage()
      {
         return message;
      }

      public String getDetailMessage()
      {
         return detailMessage;
      }

      public int getStatus()
      {
         return status;
      }

      /**
       * Depends only on blocked and expired, so a license given status 3 for too many remaining
       * days still returns true here; read getStatus for that case.
       */
      public boolean isUsable()
      {
         return !blocked && !expired;
      }

      @Override
      public String toString()
      {
         return "DetailedLicenseInfo{"
            + "status=" + status
            + ", currentDate=" + currentDate
            + ", expirationDate=" + expirationDate
            + ", numberOfUsers=" + numberOfUsers
            + ", numberOfDaysRemaining=" + daysRemaining
            + ", evaluation=" + evaluation
            + ", liveChat=" + liveChat
            + ", office365=" + office365
            + ", paloalto=" + paloAlto
            + ", arrays=" + arrays
            + ", expired=" + expired
            + ", blocked=" + blocked
            + "}";
      }

   }

   /**
    * Upper bound on daysRemaining; a larger value sends the license to the invalid-key branch with
    * status 3, so 2001 days fails while 2000 passes.
    */
   private static final Long maxLicenseDays = 2000L;

   private LicenseInfo license;
   private BooleanSupplier blockedCheck = () -> false;

   public LicenseChecker()
   {
      // The default builder license is an evaluation expiring at the moment it was built. A check
      // later that same day in the given zone gets daysRemaining 0 and status 2, and a check on
      // any later day reports it expired.
      license = createDefaultLicense();
   }

   public void configure(LicenseInfo license, BooleanSupplier blockedCheck)
   {
      this.license = license;
      this.blockedCheck = blockedCheck;
   }

   public LicenseInfo getLicense()
   {
      return license;
   }

   /**
    * Builds a fresh result on every call from the clock, the license and the blocked check.
    * evaluateStatus derives status and messages from the filled fields, so it must run after they
    * are set.
    */
   public DetailedLicenseInfo checkLicense(ZoneId id)
   {
      DetailedLicenseInfo info = new DetailedLicenseInfo();

      // Both dates are cut to midnight in zone id, so time of day never matters: expiring today at
      // 23:00 and checking at 08:00 compare as the same day.
      info.currentDate = truncateToDay(ZonedDateTime.now(id));
      info.expirationDate = truncateToDay(ZonedDateTime.ofInstant(license.getExpirationDate(), id));
      // Expired only when today is strictly after the expiration day; on the expiration day itself
      // the license is still valid with 0 days remaining.
      info.expired = info.currentDate.isAfter(info.expirationDate);
      // Whole days between the two midnights, truncated by toDays; this is negative once expired,
      // but evaluateStatus tests expired before it uses the count.
      info.daysRemaining = Duration.between(info.currentDate, info.expirationDate).toDays();
      info.numberOfUsers = license.getNumberOfUsers();
      info.evaluation = license.isEvaluation();
      info.liveChat = license.isLiveChat();
      
      info.office365 = license.isOffice365Enabled();
      info.paloAlto = license.isPaloaltoEnabled();
      info.arrays = license.isArraysEnabled();
      info.blocked = blockedCheck.getAsBoolean();

      evaluateStatus(info);

      return info;
   }

   private void evaluateStatus(DetailedLicenseInfo info)
   {
      //Status 3 is Failure/Error due to being blocked or having an invalid state.
      if (info.isBlocked())
      {
         //This license is blocked
         info.status = 3;
         // Blocked wins over every other state and reuses the key and literal of an expired
         // subscription, with the detail message equal to the message.
         info.message = utilProperties.getPropValue("propsErrors",
                 "error.key.blocked.serialNumber.short", "Subscription Has Expired");
         info.detailMessage = info.message;
      }
      else if (info.isExpired())
      {
         //This license is expired
         info.status = 3;
         info.message = utilProperties.getPropValue("propsErrors",
                 info.evaluation ? "error.key.expired.evaluation" : "error.key.blocked.serialNumber.short",
                 info.evaluation ? "The evaluation period has expired!" : "Subscription Has Expired");

         info.detailMessage = String.format("Your %s expired on %s",
                    info.isEvaluation() ? "evaluation" : "subscription",
                    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(info.expirationDate));        
      }
      else if (info.daysRemaining > maxLicenseDays)
      {
         //Too many days remaining, the key is invalid
         info.status = 3;
         // Reached only when neither blocked nor expired, so daysRemaining is zero or more here;
         // more than maxLicenseDays counts as an invalid key.
         info.message = utilProperties.getPropValue("propsErrors",
                 info.evaluation ? "error.key.invalid.evaluation" : "error.key.invalid.singleShort",
                 info.evaluation ? "ERROR:Invalid Evaluation Key" : "ERROR:Invalid Activation Key");
         info.detailMessage = info.message;
      }
      else
      {
         //Still valid, with correct days remaining
         if (!info.evaluation)
         {
            // The detail message is built before status is chosen because several branches below
            // reuse it as the message.
            info.detailMessage = String.format("%d Day(s), until \"%s\"",
                    info.daysRemaining,
                    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(info.expirationDate));
         }
         else
         {
            info.detailMessage = String.format("%d Day(s) left on your evaluation",
                    info.daysRemaining);
         }

         if (info.daysRemaining == 0)
         {
            //Still valid, with 0 days remaining so we have less than one day left
            info.status = 2;
            info.message = String.format("Less than 1 Day remaining.");
         }
         else if (info.daysRemaining <= 5)
         {
            //Still valid, 5 or less days left
            info.status = 2;
            // For 1 to 5 days an evaluation shows its detail text, while a keyed license gets a
            // shorter subscription text; both are status 2.
            info.message = info.evaluation
                    ? info.detailMessage
                    : String.format("%d Day(s) left on your subscription",
                            info.daysRemaining);
         }
         else if (!info.evaluation && info.daysRemaining <= 30)
         {
            //Still valid, 30 or less days left
            info.status = 2;
            // Keyed licenses warn from 6 to 30 days and evaluations skip this branch, so an
            // evaluation with 12 days is status 1 while a keyed license with 12 days is status 2.
            info.message = info.detailMessage;
         }
         else
         {
            //Everything is good to go
            info.status = 1;
            // Status 1 covers evaluations with 6 or more days and keyed licenses with 31 or more,
            // up to maxLicenseDays.
            info.message = info.detailMessage;
         }
      }
   }

   private ZonedDateTime truncateToDay(ZonedDateTime time)
   {
      return time.withHour(0).withMinute(0).withSecond(0).withNano(0);
   }

   private LicenseInfo createDefaultLicense()
   {
      return LicenseInfo.newBuilder().build();
   }

}
