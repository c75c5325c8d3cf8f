/*
 * Holds fixed license terms: a user count, an expiration instant and a set of feature flags.
 * Instances come only from LicenseInfoBuilder, which starts from set defaults and lets callers
 * override fields through chained setters. build passes those values to the private constructor,
 * where every final field is assigned once. The constructor also derives a user count padded by
 * bufferRatio.
 */
package unnamed;

import java.time.Instant;

public class LicenseInfo
{

   private static final double bufferRatio = 0.10;

   private final int numberOfUsers;
   private final int bufferedNumberOfUsers;
   private final Instant expirationDate;
   private final boolean evaluation;
   private final boolean liveChat;
   private final boolean applianceKey;
   private final boolean office365Enabled;
   private final boolean mdefenderEnabled;
   private final boolean paloaltoEnabled;
   private final boolean arraysEnabled;
   private final boolean vpnEnabled;

   /**
    * Parameter order differs from field order, with paloaltoEnabled before office365Enabled; all
    * flags are booleans, so a call with two swapped arguments still compiles, and build must keep
    * this exact order.
    */
   private LicenseInfo(int numberOfUsers, Instant expirationDate, boolean evaluation, boolean liveChat, boolean applianceKey, boolean paloaltoEnabled, boolean office365Enabled, boolean mdefenderEnabled, boolean arraysEnabled, boolean vpnEnabled)
   {
      this.numberOfUsers = numberOfUsers;
      // The 10% share is truncated toward zero by the int cast: 25 users give 25 + 2 = 27, while 9
      // users give 9 + 0 = 9, so counts below 10 get no extra.
      this.bufferedNumberOfUsers = this.numberOfUsers + (int) (this.numberOfUsers * bufferRatio);
      this.expirationDate = expirationDate;
      this.evaluation = evaluation;
      this.liveChat = liveChat;
      this.applianceKey = applianceKey;
      this.office365Enabled = office365Enabled;
      this.mdefenderEnabled = mdefenderEnabled;
      this.paloaltoEnabled = paloaltoEnabled;
      this.arraysEnabled = arraysEnabled;
      this.vpnEnabled = vpnEnabled;
   }

   public int getNumberOfUsers()
   {
      return numberOfUsers;
   }

   public int getBufferedNumberOfUsers()
   {
      return bufferedNumberOfUsers;
   }

   public Instant getExpirationDate()
   {
      return expirationDate;
   }

   public boolean isEvaluation()
   {
      return evaluation;
   }

   public boolean isLiveChat()
   {
      return liveChat;
   }

   public boolean isApplianceKey()
   {
      return applianceKey;
   }

   public boolean isOffice365Enabled()
   {
      return office365Enabled;
   }

   public boolean isMdefenderEnabled()
   {
      return mdefenderEnabled;
   }

   public boolean isPaloaltoEnabled()
   {
      return paloaltoEnabled;
   }

   public boolean isArraysEnabled()
   {
      return arraysEnabled;
   }

   public boolean isVpnEnabled()
   {
      return vpnEnabled;
   }

   @Override
   public String toString()
   {
      return "LicenseInfo{"
         + "numberOfUsers=" + numberOfUsers
         + ", bufferedNumberOfUsers=" + bufferedNumberOfUsers
         + ", expirationDate=" + expirationDate
         + ", evaluation=" + evaluation
         + ", liveChat=" + liveChat
         + ", applianceKey=" + applianceKey
         + ", paloaltoEnabled=" + paloaltoEnabled
         + ", office365Enabled=" + office365Enabled
         + ", mdefenderEnabled=" + mdefenderEnabled
         + ", arraysEnabled=" + arraysEnabled
         + ", vpnEnabled=" + vpnEnabled
         + "}";
   }

   public static LicenseInfoBuilder newBuilder()
   {
      return new LicenseInfoBuilder();
   }

   /**
    * Mutable staging object whose defaults describe an evaluation with live chat, zero users and
    * every other feature off. build may be called more than once, each time making a new
    * LicenseInfo from the current values.
    */
   public static class LicenseInfoBuilder
   {

      private int numberOfUsers = 0;
      /**
       * Taken when the builder is created, so an unset expiration means the license expires at
       * that moment, not when build runs.
       */
      private Instant expirationDate = Instant.now();
      private boolean evaluation = true;
      private boolean liveChat = true;
      private boolean applianceKey = false;
      private boolean office365Enabled = false;
      private boolean mdefenderEnabled = false;
      private boolean paloaltoEnabled = false;
      private boolean vpnEnabled = false;
      private boolean arraysEnabled = false;

      private LicenseInfoBuilder()
      {
         //Constructor keep private
      }

      /**
       * Setters store values without any check and return this so calls can be chained before
       * build.
       */
      public LicenseInfoBuilder setNumberOfUsers(int value)
      {
         this.numberOfUsers = value;
         return this;
      }

      public LicenseInfoBuilder setExpirationDate(Instant value)
      {
         this.expirationDate = value;
         return this;
      }

      public LicenseInfoBuilder setEvaluation(boolean value)
      {
         this.evaluation = value;
         return this;
      }

      public LicenseInfoBuilder setLiveChat(boolean value)
      {
         this.liveChat = value;
         return this;
      }

      public LicenseInfoBuilder setApplianceKey(boolean value)
      {
         this.applianceKey = value;
         return this;
      }

      public LicenseInfoBuilder setOffice365Enabled(boolean value)
      {
         this.office365Enabled = value;
         return this;
      }

      public LicenseInfoBuilder setMdefenderEnabled(boolean value)
      {
         this.mdefenderEnabled = value;
         return this;
      }

      public LicenseInfoBuilder setPaloaltoEnabled(boolean value)
      {
         this.paloaltoEnabled = value;
         return this;
      }

      public LicenseInfoBuilder setVpnEnabled(boolean value)
      {
         this.vpnEnabled = value;
         return this;
      }

      public LicenseInfoBuilder setArraysEnabled(boolean value)
      {
         this.arraysEnabled = value;
         return this;
      }

      public LicenseInfo build()
      {
         // Arguments follow the constructor's order, not the order the fields are declared in this
         // builder.
         return new LicenseInfo(numberOfUsers, expirationDate, evaluation, liveChat, applianceKey, paloaltoEnabled, office365Enabled, mdefenderEnabled, arraysEnabled, vpnEnabled);
      }

   }

}
