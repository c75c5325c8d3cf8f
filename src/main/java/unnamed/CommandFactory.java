package unnamed;

/**
 * <pre>
 * MessageFactory that creates commands
 * </pre>
 */
public class CommandFactory implements MessageFactory {

   /**
    * <pre>
    * Create the message assembler for the command, or null if the type is unknown
    * </pre>
    * 
    * @param type
    * @return
    */
   @Override
   public MessageAssembler createCommand(String type) {
      // A null type throws NullPointerException from the switch. An unknown type returns null.
      switch (type) {
         case "ECHO":
            return new EchoMessages.EchoMessageAssembler();
         case "DBSC":
            return new DatabaseSync.DatabaseSyncMessageHandler();
         case "GAISC":
            return new SyncFlags.GroupsAndIdsSyncHandler();
         default:
            return null;
      }
   }

}
