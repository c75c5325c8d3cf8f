/*
 * Backs the array-members view: answers configuration queries, adds and removes remote array
 * members, queues synchronize jobs and lists members as JSON. Adding screens each entry for being
 * this server or an existing member and registers it with the messenger. It then has the remote
 * side take this server as primary, may bind a log file configuration to it, adds it locally and
 * queues its sync; a failure after registering unregisters it. Deleting first has the remote side
 * drop this server as primary, then removes the member and its log file configuration locally.
 * Shared state lives in the array singleton and the cfsCfgMaster statics.
 */
package wc.jetty.jal;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CfsData;
import unnamed.ArrayJettySynchronizeJob;
import unnamed.ArrayCommands;
import unnamed.ConfigParser;
import unnamed.utilSystem;
import unnamed.LogfileRemoteCommands;
import unnamed.DriveMaps;

import wc.cf.server.cfsCfgMaster;
import wc.utils.ad.adManager;
import wc.utils.array.array;
import wc.utils.array.arrayData;
import wc.utils.array.arrayJettyUtilities;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.xml.xmlLogfiles;

 /**
 * Handles array members view of the interface.
 */
public class jalArray {

    private static final String CURRENT_CLASS_NAME = "jalArray";

    /**
     * Does nothing.
     */
    public void jalArray()
    {
    }  

    /**
     * Retrieve configuration information.
     * @param key The key <String> of the configuration information.
     * @return The configuration value <Object> of the requested key.
     */
    public static final Object cfgGet(final String key)
    {
        // Unknown keys match no branch and return null; each known key yields a Boolean or a
        // String. A null key throws NullPointerException at the first equals call.
        Object answer = null;
        final cfsCfgMaster cfg = CfsData.cfsConfig;

        if ( key.equals("helpfilename") ) {
            answer = cfsCfgMaster.productInfo.createBuffer() + cfsCfgMaster.productInfo.helpFileGet();
        } else if ( key.equals("gaiCheck") ) {
            // True when gai is available, or otherwise when the AD manager's onlyAddNew setting is
            // off.
            answer = cfsCfgMaster.productInfo.isGaiAvailable() ||
                      !(adManager.getInstance().onlyAddNewGet());
        } else if ( key.equals("lowLevelStorageCheck") ) {
            // Products that do not require remote storage pass outright; otherwise the check
            // passes only when the archive mode path is not local.
            answer = !cfsCfgMaster.productInfo.requiresRemoteStorage() ? true :
                     !DriveMaps.isLocalPath( cfg.getArchiveMode() );
        } else if ( key.equals("logfileConfigCheck") ) {
            // Same rule as above, applied to the configured log file paths: the check fails if any
            // of them is local.
            answer = !cfsCfgMaster.productInfo.requiresRemoteStorage() ? true :
                      !cfsCfgMaster.xmgr.isAnyPathLocal();
        } else if ( key.equals("hasSecondaries") ) {
            // On a non-primary this is false without asking about secondaries, because &&
            // short-circuits.
            answer = array.getInstance().isPrimary() &&
                        array.getInstance().hasSecondaries();
        } else if ( key.equals("isReporterMember") ) {
            answer = array.getInstance().localGet().isReporterMember();
        } else if ( key.equals("primaryServer") ) {
            answer = array.getInstance().primaryGet().uniqueNameGet();
        } else if ( key.equals("version") )
            answer = cfsCfgMaster.productInfo.versionGet();

        return answer;
    }


    /* Array Operations */
    
   /**
     * Determines for each given entry whether it can be added as an array member. <br>
     * If so, registers this server as its primary, adds a log file configuration
     * for it when enabled and adds it to the array.
     * @param requestParamValues Array list of Strings containing the server name and the port number
     * @return The JSON string
     */
    public String add(ArrayList<String> requestParamValues)
    {
        String methodName = "add";
        JSONObject jsonobj = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            // for every item in the given array
            for (String requestParamValue : requestParamValues) {
                // get a member to be inserted
                // single item can contain  server name and port number in one string
                JSONObject item_json = new JSONObject();
                // Flags for each entry: is_local 1 marks this server itself, can_be_added 2 marks
                // an existing member, and 0 means nothing found yet; together they pick the
                // message and decide whether the add goes ahead.
                int is_local = 0;
                int can_be_added = 0;
                String errorMsg = "";
                // parts[0] is the server name and parts[1] the port text; the full entry string is
                // still used for the membership lookup and for the member field echoed back.
                String[] parts = arrayData.getArrayInfo(requestParamValue);
                String newaddress = parts[0];
                String trimmedAddress = newaddress != null ? newaddress.trim() : newaddress;
                // Null, blank, or the placeholder text "Name or IP" (in any case, after trimming)
                // skips all checks and is reported as "Invalid Entry".
                if (newaddress != null
                        && !trimmedAddress.equalsIgnoreCase("Name or IP")
                        && !trimmedAddress.trim().equals("")) {
                    // is it local?
                    int cport = CfsData.cfsConfig.listenPortGet();
                    // parsePort gets this server's listen port beside the port text; the parsed
                    // port is compared with cport to spot this server and with member ports to
                    // spot duplicates.
                    int nport = ConfigParser.parsePort(cport,parts[1]);

                    try {
                        // A name that fails to resolve is only logged here and leaves is_local 0,
                        // so the entry goes on to the duplicate checks.
                        String nip = InetAddress.getByName( newaddress ).getHostAddress();
                        if(logging.getInstance().pdebugReady())
                            logging.getInstance().pdebug(CURRENT_CLASS_NAME,methodName, newaddress+" ip("+nip+")");
                        // Counting as local needs both the same address as this host and the same
                        // port; for example, a matching address with nport 8081 against cport 8080
                        // is treated as a remote server.
                        if ( nip != null && nip.equals( utilSystem.getLocalHostAddress() ) &&
                                nport == cport )
                            is_local = 1;
                    } catch (Exception uhe) {
                        if(logging.getInstance().perrReady())
                            logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, methodName, uhe);
                    }

                    // is already in array?
                    if ( is_local == 0 &&
                            array.getInstance().arrayDataGet(requestParamValue) != null
                          )
                        can_be_added = 2;
                    // Second duplicate check, by address: a member whose server name resolves to
                    // the same IP with the same port counts as already added, which catches a
                    // member stored under another host name.
                    if ( can_be_added == 0 ) {
                        try{
                            String ip = InetAddress.getByName( newaddress ).getHostAddress();
                            ArrayList<arrayData> old = array.getInstance().arraysSortedGet();
                            Iterator<arrayData> it = old.iterator();
                            // The loop stops at the first match; a resolution failure anywhere
                            // ends the whole scan, is logged and leaves can_be_added 0.
                            while( it.hasNext() && can_be_added == 0 ) {
                                arrayData now = it.next();
                                if( now.serverGet() != null ){
                                    String memberIp = InetAddress.getByName( now.serverGet() ).getHostAddress();
                                    if ( memberIp != null && memberIp.equals(ip) && nport == now.portGet() )
                                        can_be_added = 2;
                                }
                            }
                        } catch (Exception e) {
                            if(logging.getInstance().perrReady())
                                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, methodName, e);
                        }
                    }

                    // Verify new Array Member
                    if ( can_be_added != 2 && is_local != 1 ) {
                        // create the new member
                        arrayData newmem = new arrayData();
                        newmem.serverSet(newaddress);
                        newmem.portSet(Integer.toString(nport));

                        // The member is registered with the messenger before the remote call, and
                        // it is unregistered at the end whenever errorMsg has been set.
                        array.getInstance().messenger.register(newmem,false,CfsData.cfsConfig.messengerSettingsGet().timeoutGet());


                        String answer = null;
                        ArrayCommands rcmdsJetty = new ArrayCommands();
                        try{
                                // An exception is turned into answer text, so it takes the not-ok
                                // branch below instead of leaving the loop.
                                answer = rcmdsJetty.addPrimary(newmem.uniqueNameGet());
                        }catch(Exception e){
                                answer = "ERROR: Exception. "+e;
                        }
                        // No answer means no response; any answer other than "ok", in any case, is
                        // reported with the remote text appended.
                        if ( answer == null ){
                                // Log failure locally
                                errorMsg = "<strong>"+newaddress+"</strong>: ERROR: Unable to add primary to "+newmem.uniqueNameGet() + ". No response.";
                                loggingEvent.array("[array]",errorMsg);
                        }else if ( !answer.equalsIgnoreCase("ok")) {
                                // Log failure locally
                                errorMsg = "<strong>"+newaddress+"</strong>: ERROR: Unable to add primary to "+newmem.uniqueNameGet() + ".<br>" + answer;
                                loggingEvent.array("[array]",errorMsg);
                        } else {
                            if (cfsCfgMaster.productInfo.hasArrayLogfiles() ) {
                                // now you have to add configuration 
                                if (logging.getInstance().pdebugReady())
                                    logging.getInstance().pdebug(CURRENT_CLASS_NAME, methodName,
                                                                 "Adding box(" + newaddress + "). Now add configuration for it.");

                                // add logfile config view
                                String backup;
                                // The backup name passed to the new log file configuration depends
                                // only on whether the product is a software product.
                                if (cfsCfgMaster.productInfo.isSoftwareProduct() )
                                    backup = "CyBlock Software";
                                else
                                    backup = "Cyfin Proxy";
                                
                                xmlLogfiles config = new xmlLogfiles(CfsData.cfsConfig, backup,
                                                                     newmem.uniqueNameGet(), "proxy", 0);
                                config.aliasSet(newmem.uniqueNameGet());
                                config.isArraySet(true);

                                // The configuration is stored before the remote call so that its
                                // uid can be sent; if the remote side rejects it, the
                                // configuration is deleted again by that uid.
                                cfsCfgMaster.xmgr.add(config);

                                final LogfileRemoteCommands lrc = new LogfileRemoteCommands();
                                String uidstatus = lrc.setLogConfigurationUid(newmem.uniqueNameGet(),config.uidGet());
                                // Boolean.parseBoolean is true only for "true" in any case, so a
                                // null or any other status counts as failure.
                                if ( !Boolean.parseBoolean(uidstatus) ) {
                                    errorMsg = "<strong>"+newaddress+"</strong>: ERROR: Unable to add primary to "+newmem.uniqueNameGet() + " because log uid failure.";
                                    loggingEvent.array("[array]",errorMsg);

                                    // remove config
                                    cfsCfgMaster.xmgr.delete(config.uidGet());
                                } else
                                    loggingEvent.array("[array]","\"" + newmem.uniqueNameGet() + "\" changed log uid to \"" + config.uidGet() + "\"?" + uidstatus);
                            }

                            // errorMsg is still empty only when addPrimary answered ok and, where
                            // log files apply, the uid step succeeded; only then is the member
                            // added and synchronized.
                            if ( errorMsg.isEmpty() ) {
                                // add member
                                array.getInstance().add( newmem );
                                loggingEvent.array("[array]","Added \"" + newmem.uniqueNameGet() + "\" to array");

                                // synchronize the new member
                                ArrayJettySynchronizeJob sync = new ArrayJettySynchronizeJob(CfsData.cfsConfig, newmem.uniqueNameGet());
                                sync.setDescription("Synchronizing..."+newmem.uniqueNameGet());
                                // The sync job id is only logged; the response does not report it.
                                int jobId = jobQueue.getInstance().enqueue( sync, true );
                                if (logging.getInstance().pminReady())
                                    logging.getInstance().pmin(CURRENT_CLASS_NAME, methodName,
                                                               "Enqueued synchronize job of \""+newaddress +"\" with result ("+jobId+")");
                            }
                        }
                        if( !errorMsg.equals("") ){
                            array.getInstance().messenger.unregister(newmem);
                        }
                    }else if ( is_local == 1 )
                        errorMsg = "<b>"+newaddress + "</b> is the current server.<br>You can only add remote servers to your array.";
                    else if ( can_be_added == 2)
                        errorMsg = "<b>"+newaddress + "</b> has already been added.";
                    // Each entry yields one object with member and errorMsg; an empty errorMsg
                    // means the member was added.
                    item_json.put("member", requestParamValue);
                    item_json.put("errorMsg", errorMsg);
                    jsonArray.put( item_json );
                } else {
                    // no valid name was entered
                    item_json.put("member", requestParamValue);
                    item_json.put("errorMsg", "Invalid Entry");
                    jsonArray.put( item_json );
                }
            }
            // success is true even when some or all entries failed, so callers must read each
            // member's errorMsg.
            jsonobj.put("members", jsonArray);
            jsonobj.put("success", true);
            return jsonobj.toString();
        } catch(Throwable th) {
            if (logging.getInstance().perrReady())
                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: Adding array member failed." + requestParamValues);
            if (logging.getInstance().perrReady())
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, methodName, th);
            // Double quotes are stripped from the exception text because it is spliced into a JSON
            // string built by hand.
            return "{ \"error\" : \"Exception: " + th.toString().replaceAll("\"", "") + "\" }";
        }
    }

    /**
     * Update array configuration by either adding or remove primary information.
     * @param requestParamHash Hash map of Strings containing array action type and primary info. 
     * @return The result of the action
     */
    public static String updateArrayConfiguration(Map<String, String> requestParamHash) {
        // This answer stands when the action is missing or unrecognized, and it names the whole
        // parameter map.
        String answer = "ERROR: Invalid action:" + requestParamHash;

        final String action = requestParamHash.get("action");
        // Actions match in any case; master, product and buildnumber are passed on as found, or
        // null when absent.
        if (action != null && action.equalsIgnoreCase("addprimary"))
            answer = arrayJettyUtilities.addPrimary( requestParamHash.get("master"),
                                                     requestParamHash.get("product"),
                                                     requestParamHash.get("buildnumber") );
        else if (action != null && action.equalsIgnoreCase("removeprimary"))
            answer = arrayJettyUtilities.removePrimary( requestParamHash.get("master") );

        return answer;
    }

    /**
     * Remove array member specified in search string.
     * @param s Server to remove from the array
     * @return The JSON string
     */
    public String delete(String s) {

        String methodName = "delete";
        JSONObject json = new JSONObject();
        try {
            String remember = "";
            // The lookup uses the same string s that later matches log file configuration paths
            // and is echoed back as member.
            arrayData mem = array.getInstance().arrayDataGet(s);

            // get rid of me as primary
            if ( mem != null ) {
                ArrayCommands rcmdsJetty = new ArrayCommands();
                // The remote side must drop this server as primary first; only an "ok" answer, in
                // any case, leads to local removal, so a failed remote call leaves the member in
                // place.
                String answer = rcmdsJetty.removePrimary(mem.uniqueNameGet());

                if(answer == null ) {
                    remember = "<strong>"+s+"</strong>: ERROR: Unable to remove primary from "+s + ". No response.";
                    loggingEvent.array("[array]",remember);
                } else if ( !answer.equalsIgnoreCase("ok")) {
                    remember = "<strong>"+s+"</strong>: ERROR: Unable to remove primary from "+s + ".<br><br>" + answer;
                    loggingEvent.array("[array]",remember);
                } else {
                    loggingEvent.array("[array]","Removed myself as primary from \"" + s + "\"");

                    // Removal uses the server and port of the stored member, not the string s.
                    boolean removed = array.getInstance().remove(mem.serverGet(), mem.portGet());

                    if(!removed) {
                        remember = "Unable to remove array member "+s+". Please contact Technical Support.";
                        loggingEvent.arrayError("[array]","Unable to remove \"" + s + "\" locally from array");
                    } else {
                        loggingEvent.array("[array]","Removed \"" + s + "\" from array");

                        if (cfsCfgMaster.productInfo.hasArrayLogfiles()) {
                            // remove logfile config view
                            String uid = null;
                            // The first log file configuration whose path equals s is deleted; if
                            // none matches, the configurations stay unchanged.
                            Iterator<xmlLogfiles> iter = cfsCfgMaster.xmgr.getXmlLogfiles().iterator();
                            while (iter.hasNext()) {
                                xmlLogfiles lf = iter.next();
                                if (lf.pathGet().equals(s)) {
                                    uid = lf.uidGet();
                                    break;
                                }
                            }
                            if (uid != null)
                                cfsCfgMaster.xmgr.delete(uid);
                        }
                    }

                }
            } else {
                // The member is not in the array.
                remember = "<strong>"+s+"</strong>: ERROR: Member \"" + s + "\" is not configured in the array.";
                loggingEvent.arrayError("[array]",remember);
            }

            // mem is non-null here because a missing member sets remember; only full success
            // unregisters it from the messenger and sets success.
            if(remember.equals("")) {
                array.getInstance().messenger.unregister(mem);
                json.put("success", true);
            } else
                json.put("error", remember);
            // member is echoed in success and error answers alike, and also in the catch path.
            json.put("member", s);
        } catch(Throwable th) {
            if (logging.getInstance().perrReady())
                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: Deleting array member failed." + s);
            if (logging.getInstance().perrReady())
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, methodName, th);
            // A JSONException while writing the error reply is ignored, leaving whatever keys were
            // already put.
            try {
                json.put("member", s);
                json.put("error", "ERROR: " + th.getMessage());
            } catch (JSONException ex) { /* do nothing */ }
        }

        return json.toString();
    }
    
   /**
    * Queues a synchronize job for the array members.
    * @return int the value of job Queued
    */
    public final int synchronize() {
        // queue a synchronize job for all array members
        ArrayJettySynchronizeJob sync = new ArrayJettySynchronizeJob(CfsData.cfsConfig);
        sync.setDescription("Synchronizing array members");
        // Unlike the sync queued in add, this job gets no member name; the queue's job id is
        // returned unchanged.
        int jobId = jobQueue.getInstance().enqueue(sync, true);
        if (logging.getInstance().pmedReady())
            logging.getInstance().pmed(CURRENT_CLASS_NAME,"constructor", "Manually queued sync job: "+ jobId);
        return jobId;
    }

    /**
     * Returns the array details.
     * @return The JSON string
     * containing all of the array members and related data.
     */
    public final String sortedArraysGet()
    {
        // On a primary, member communication status is refreshed first so the serialized members
        // reflect it; other servers serialize stored data as it is.
        JSONArray jsonArray = new JSONArray();
        // get ArrayComm status for JettyServer
        if ( array.getInstance().isPrimary() )
            array.getInstance().updateJettyArrayStatus(array.getInstance().arraysCommGet());
        ArrayList<arrayData> arrayData;
        arrayData = array.getInstance().arraysSortedGet();
        for(arrayData aData : arrayData)
        {
            JSONObject member;
            // Each member serializes itself, in the order arraysSortedGet returns.
            member = aData.toJSON();
            jsonArray.put(member);
        }
        return jsonArray.toString();
    }
}
