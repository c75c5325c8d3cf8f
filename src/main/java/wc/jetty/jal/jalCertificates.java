/*
 * Serves client-certificate requests by reading and changing records through
 * ClientCertificateManager and returning JSON text. Listing, add, edit and install replies share
 * one compact per-certificate shape, and the details view adds domains, groups and users. Add and
 * update requests arrive as base64-url-encoded JSON bodies in which each domain entry is itself
 * base64-url encoded, while group ids and user names are plain. Failures come back as a JSON
 * object with an "error" key rather than as exceptions. Some replies are concatenated by hand, so
 * exception text has its double quotes removed first to keep the reply parseable.
 */
package wc.jetty.jal;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCSException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClientCertificateManager;
import unnamed.GaiDirectory;

import wc.utils.cert.ClientCertificateData;
import wc.utils.utilBase64;

public class jalCertificates {

    /**
     * Each instance owns one formatter used for every expiry date it lists: a four-digit year,
     * then two-digit month and day, separated by slashes.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd");

    /**
     * Compact form used for listing rows and as the reply to add, edit and install; "editable" and
     * "deletable" are always the string "true", not booleans.
     */
    private JSONObject serializeClientCertificateDataToJsonForListing(ClientCertificateData certificateData) throws JSONException{
        JSONObject aCertData = new JSONObject();

        aCertData.put("id", certificateData.identGet());
        aCertData.put("name", certificateData.friendlyNameGet());
        aCertData.put("exp", dateFormatter.format(certificateData.expirationDateGet()));
        aCertData.put("status", certificateData.statusGet().toLabel().toLowerCase());

        aCertData.put("editable", "true");
        aCertData.put("deletable", "true");

        return aCertData;
    }

    /**
     * One compact entry per certificate the manager lists; initialSort and initialSortDir tell the
     * client to order rows by expiry, ascending. An empty manager list still succeeds, with an
     * empty "certs" array.
     */
    public String getAllCertificates(){
        try{
            JSONObject certRet = new JSONObject();
            JSONArray jsaCertificates = new JSONArray();

            for(ClientCertificateData certData : ClientCertificateManager.getInstance().listCertificates()) {
                jsaCertificates.put(serializeClientCertificateDataToJsonForListing(certData));
            }

            certRet.put("certs", jsaCertificates);
            certRet.put("initialSort", "exp");
            certRet.put("initialSortDir", "asc");
            certRet.put("success", "true");

            return(certRet.toString());
        }catch (JSONException e) {
            // Quotes are stripped so the exception text cannot end the JSON string literal early.
            return("{ \"error\" : \"Exception: " +
                    e.toString().replace("\"", "") + "\" } ");
        }
    }

    /**
     * Replies success whatever the outcome, since nothing returned by setCertificateStatus is
     * checked here; disableCertificate behaves the same way.
     */
    public String enableCertificate(long id) {
        ClientCertificateManager.getInstance().setCertificateStatus(id,ClientCertificateData.Status.ENABLED);
        return("{ \"success\" : \"true\" } ");
    }

    public String disableCertificate(long id) {
        ClientCertificateManager.getInstance().setCertificateStatus(id,ClientCertificateData.Status.DISABLED);
        return("{ \"success\" : \"true\" } ");
    }

    public String deleteCertificate(long id) {
        // Looking the record up first means an unknown id produces an error reply instead of
        // passing null to removeCertificate.
        ClientCertificateData certData=ClientCertificateManager.getInstance().getCertificate(id);
        if(certData==null)  {
            return("{ \"error\" : \"No client certificate for ident=" +
                        id + "\" } ");
        }
        ClientCertificateManager.getInstance().removeCertificate(certData);
        return("{ \"success\" : \"true\" } ");
    }

    /**
     * Full form for the details view: each group uid is resolved to a name and each user name to a
     * description through GaiDirectory, one lookup per entry.
     */
    private JSONObject serializeClientCertificateDataToJson(ClientCertificateData certificateData) throws JSONException {
        JSONObject aCertData = new JSONObject();

        aCertData.put("name", certificateData.friendlyNameGet());
        aCertData.put("id", certificateData.identGet());

        JSONArray jsonDomains = new JSONArray();
        for(String domain: certificateData.getdomains()) {
            jsonDomains.put(domain);
        }
        aCertData.put("domains", jsonDomains);

        JSONArray jsonGroups = new JSONArray();
        for(Long uid: certificateData.getGroups()) {
            JSONObject group = new JSONObject();
            group.put("uid", uid);
            group.put("name", GaiDirectory.getNameFromUid(uid.longValue()));
            jsonGroups.put(group);
        }
        aCertData.put("groups", jsonGroups);

        JSONArray jsonUsers = new JSONArray();
        for(String username: certificateData.getUsers()) {
            JSONObject user = new JSONObject();
            user.put("name", username);
            user.put("fullname", GaiDirectory.getUserDescription(username));
            jsonUsers.put(user);
        }
        aCertData.put("users", jsonUsers);

        return aCertData;
    }
    
    public String getCertificateDetails(long id) {
        try{
            ClientCertificateData certificateData = ClientCertificateManager.getInstance().getCertificate(id);
            if(certificateData != null) {
                JSONObject certRet = serializeClientCertificateDataToJson(certificateData);
                certRet.put("success", "true");
                return(certRet.toString());
            } else {
                return("{ \"error\" : \"Unable to find details for Client Certificate ident=" +
                    id + "\" } ");
            }
        }catch(JSONException e) {
            return("{ \"error\" : \"Exception: " +
                e.toString().replace("\"", "") + "\" } ");
        }
    }
    
    /**
     * The "cert" value is the X509Certificate's own toString dump, not PEM. When no certificate
     * exists, the error key is placed in the same library-built object, so no success or id keys
     * appear.
     */
    public String getCertificateText(long id) {
        try{
            JSONObject certRet = new JSONObject();

            X509Certificate cert=ClientCertificateManager.getInstance().getX509Certificate(id);
            if(cert != null) {
                certRet.put("cert",  cert.toString());
                certRet.put("success", "true");
                certRet.put("id", id);
            } else {
                certRet.put("error", "Unable to find actual for Client Certificate ident=" + id);
            }

            return(certRet.toString());
        }catch(JSONException e) {
            return("{ \"error\" : \"Exception: " +
                e.toString().replace("\"", "") + "\" } ");
        }
    }

    /**
     * Body fields: name, domains (each base64-url encoded), groups (longs), users, cert and
     * privatekey are required; privatekeypw is optional and defaults to an empty string. A missing
     * required field raises JSONException, which becomes an error reply.
     */
    public String addCertificate(String jsonBase64Url){
        try{
            JSONObject body=new JSONObject(
                    utilBase64.base64DecodeUrl(jsonBase64Url));
            
            String name=body.getString("name");
            List<String> domains=new ArrayList<String>();
            JSONArray jsonDomains=body.getJSONArray("domains");
            for (int i=0; i < jsonDomains.length() ; ++i) { 
                    domains.add(utilBase64.base64DecodeUrl(jsonDomains.getString(i)));
            }
            List<Long> groups=new ArrayList<Long>();
            JSONArray jsonGroups=body.getJSONArray("groups");
            for (int i=0; i < jsonGroups.length() ; ++i) { 
                    groups.add(Long.valueOf(jsonGroups.getLong(i)));
            }
            List<String> users=new ArrayList<String>();
            JSONArray jsonUsers=body.getJSONArray("users");
            for (int i=0; i < jsonUsers.length() ; ++i) { 
                    users.add(jsonUsers.getString(i));
            }
            
            String cert=body.getString("cert");
            String privateKey=body.getString("privatekey");
            String password=body.optString("privatekeypw", "");

            // New certificates are always imported with ENABLED status; a null result is reported
            // with the same message as a CertificateException.
            ClientCertificateData certificateData=ClientCertificateManager.getInstance()
                    .importCertificate(cert, privateKey, password,
                            groups, users, domains, name,
                            ClientCertificateData.Status.ENABLED);
            if(certificateData == null) {
                return("{ \"error\" : \"Not a valid certificate\" } ");
            } else {
                JSONObject certRet = serializeClientCertificateDataToJsonForListing(certificateData);
                certRet.put("success", "true");
                return(certRet.toString());
            }
        }catch(PKCSException | OperatorCreationException | IOException | JSONException
                | IllegalArgumentException e) {
            return("{ \"error\" : \"Exception: " +
                e.toString().replace("\"", "") + "\" } ");
        }catch (CertificateException e) {
            return("{ \"error\" : \"Not a valid certificate\" } ");
        }
    }

    /**
     * Edit and install run the same update and differ only in the "success" value returned: "true"
     * here, "installed" for install.
     */
    public String editCertificate(String jsonBase64Url){
        return(updateCertificate(jsonBase64Url, "true"));
    }

    public String installCertificate(String jsonBase64Url){
        return(updateCertificate(jsonBase64Url, "installed"));
    }
    
    /**
     * Setters run on the fetched record in order, and updateCertificate is called only after every
     * field has parsed. A JSONException partway through skips that call but leaves the earlier
     * setters applied to the object.
     */
    private String updateCertificate(String jsonBase64Url, String success){
        try{
            final JSONObject body=new JSONObject(
                    utilBase64.base64DecodeUrl(jsonBase64Url));

            long id=body.getLong("id");
            ClientCertificateData certificateData=ClientCertificateManager.getInstance().getCertificate(id);
            if(certificateData == null) {
                return("{ \"error\" : \"Unable to find Client certificate Data\" } ");
            }
            certificateData.friendlyNameSet(body.getString("name"));

            // Clearing first makes the request's lists replace the stored domains, groups and
            // users rather than add to them; an empty array leaves none.
            certificateData.clearDomains();
            JSONArray jsonDomains=body.getJSONArray("domains");
            for (int i=0; i < jsonDomains.length() ; ++i) { 
                certificateData.domainAdd(utilBase64.base64DecodeUrl(jsonDomains.getString(i)));
            }
            
            certificateData.clearGroupsAndUsers();
            JSONArray jsonGroups=body.getJSONArray("groups");
            for (int i=0; i < jsonGroups.length() ; ++i) { 
                certificateData.groupAdd(jsonGroups.getLong(i));
            }
            JSONArray jsonUsers=body.getJSONArray("users");
            for (int i=0; i < jsonUsers.length() ; ++i) { 
                certificateData.userAdd(jsonUsers.getString(i));
            }
             
            // Stores the modified record; the reply is then built from the same object in the
            // compact listing form.
            ClientCertificateManager.getInstance().updateCertificate(certificateData);

            JSONObject certRet=serializeClientCertificateDataToJsonForListing(certificateData);
            certRet.put("success", success);
            return(certRet.toString());
        }catch(JSONException e) {
            return("{ \"error\" : \"Exception: " +
                e.toString().replace("\"", "") + "\" } ");
        }
    }  

}
