package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import wc.utils.logging.logging;
import wc.utils.policy.policyData;
import wc.utils.policy.policyDataBlockProtocol;

public class  BlockProtocolJob   extends AbstractJob   implements Runnable 
{
    public final String jobName = "jobQueueDataBlockProtocol";

    private boolean blockListBuilt;
    private String outputPath;
    private boolean threadDone;
    
    public BlockProtocolJob( String user, String outputPath ) 
    {
        super( JobDefaults.getGaiType(), 0 );

        super.setDescription( "Building Protocol Block List" );
        super.setOwner( user );
        
        this.blockListBuilt = false;
        this.outputPath = outputPath;
        this.threadDone = false;
    }

    /**
     * This runs on its own thread, started from performJob. It sets threadDone and notifies on the
     * monitor that performJob waits on.
     */
    public void run()
    {
        IptablesBlocker ipt = new IptablesBlocker();
        ipt.flushBlockRules();
        
        this.threadDone = true;
        synchronized( this )
        {
            this.notify();
        }
    }
    
    public boolean performJob()
    {
        final String methodName = "performJob";
    
        List<GaiUser> listUsers = GaiStore.getInstance().getTree().getSingleLayerGroupsAndUsers( GaiDirectory.getRootGroupUid() );
        // A pseudo-user "|default" with the startup BLOCK_PROTOCOL policy is appended, so it is
        // written after all real users.
        listUsers.add( new GaiUser( "|default", 0L ) );
        listUsers.get( listUsers.size()-1 ).setProtocolUid( PolicyManager.getInstance().getStartupPolicy( "Default", "BLOCK_PROTOCOL" ).uidGet() );
        
        try
        {
            File blockProtocolsFile = new File( outputPath );
            FileOutputStream fs = new FileOutputStream( blockProtocolsFile );
            
            // File layout is a 4-byte big-endian user count, then for each user a 2-byte
            // big-endian name length and the name bytes in the default charset. For example, 3
            // users give 00 00 00 03, and "|default" gives length 00 08.
            byte[]  userCntBytes = new byte[4];
            userCntBytes[0] = (byte)((listUsers.size() >> 24) & 0xff);
            userCntBytes[1] = (byte)((listUsers.size() >> 16) & 0xff);
            userCntBytes[2] = (byte)((listUsers.size() >> 8) & 0xff);
            userCntBytes[3] = (byte)((listUsers.size()) & 0xff);
            fs.write(userCntBytes, 0, userCntBytes.length);
            
            for( GaiUser user : listUsers )
            {
                byte [] nameBytes = user.getName().getBytes();
                final byte[]  nameLengthBytes = new byte[2];
                
                nameLengthBytes[0] = (byte)((nameBytes.length >> 8) & 0xff);
                nameLengthBytes[1] = (byte)((nameBytes.length) & 0xff);

                fs.write(nameLengthBytes, 0, nameLengthBytes.length);
                fs.write(nameBytes, 0, nameBytes.length);
                
                String policyUid = user.getProtocolUid();
                
                policyData policy = PolicyManager.getInstance().getPolicyOrDefault( "BLOCK_PROTOCOL", policyUid, true );
                // Only a policyDataBlockProtocol writes a one-byte field count, then for each
                // field a one-byte length and the name bytes. Counts and lengths keep only their
                // low 8 bits. Any other policy type writes nothing after the name.
                if( policy instanceof policyDataBlockProtocol )
                {
                    policyDataBlockProtocol blockProtocolPolicy = (policyDataBlockProtocol)policy;
                    
                    Set<String> fields = blockProtocolPolicy.fieldsGet().keySet();
                    
                    fs.write( (byte)(fields.size() & 0xff) );
                    for( String fieldName : fields )
                    {
                        byte [] fieldBytes = fieldName.getBytes();

                        fs.write( (byte)(fieldBytes.length & 0xff) );
                        fs.write(fieldBytes, 0, fieldBytes.length);
                    }
                }
            }
            
            fs.close();            

            // clear the existing block rules in a separate thread and wait up to a minute for it to finish
            
            this.threadDone = false;
            (new Thread(this)).start();

            if( ! threadDone )
            {
                try
                {
                    synchronized( this )
                    {
                        // Waits at most 60000 ms. The job carries on whether or not the flush has
                        // finished, and an interrupt ends the wait silently.
                        this.wait(60000);
                    }
                }
                catch( InterruptedException e )
                {
                }
            }
            
        }
        catch( IOException e )
        {
            if (logging.getInstance().perrReady()) logging.getInstance().perrStackTrace( this.jobName, methodName, e );
            setResultStatus( false );
            setResultDescription( "Failed to build protocol block list" );
            return( false );
        }
        
        setResultStatus( true );
        setResultDescription( "Successfully built protocol block list" );
        
        blockListBuilt = true;

        return( true );
    }
    
    public boolean  isBlockListBuilt()
    {
        return( blockListBuilt );
    }
}
