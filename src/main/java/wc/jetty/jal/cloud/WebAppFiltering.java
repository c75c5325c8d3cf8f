/*
 * Answers JAL app-filtering checks for one ident. checkAppAccess reports only whether the ident's
 * customer database exists. checkAppWebAccess also resolves the URL's category and the account's
 * filter and content policies from the token, then returns "blocked" with an HTML message built
 * from customer data, or "allowed". JSON failures are returned as hand-built strings rather than
 * thrown.
 */
package wc.jetty.jal.cloud;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServiceLocator;
import unnamed.BlockRepository;
import unnamed.PolicyContentRepository;
import unnamed.BlockResponses;
import unnamed.CfsData;

import wc.cf.server.cfsCfgMaster;
import wc.utils.list.listhackInterface;
import wc.utils.policy.policyDataBlock;
import wc.utils.policy.PolicyAction;
import wc.utils.utilBlockedContentGroupInfo;
import wc.utils.utilProperties;

/**
 * Class that will handle the JAL call for the app filtering
 */
public class WebAppFiltering extends AbstractCloudBase {
    private static final String CURRENT_CLASS_NAME = "IosAppFiltering";

    public WebAppFiltering(String ident) {
        super(ident);
    }

    /**
     * The answer is "allowed" or "blocked" depending only on whether the ident's customer database exists.
     */
    public String checkAppAccess(String appuid, String appVersion) {
        try {
            JSONObject result = new JSONObject();

            if (ServiceLocator.getSchemaProvisioner().databaseExists(getIdent())) {
                result.put("access","allowed");
            } else {
                result.put("access","blocked");
            }
            return result.toString();
        } catch (JSONException ex) {
            // This fallback string still reports blocked access and carries the exception text.
            return "{ \"access\" : \"blocked\", \"error\" : \"" + ex + "\" } ";
        }
    }

    public String checkAppWebAccess(String url, String policy, String token, String appid){
        try {
            JSONObject result = new JSONObject();

            // Without the customer database, the reply is {"error":"unauthorized"} and has no
            // "access" key.
            if(!ServiceLocator.getSchemaProvisioner().databaseExists(getIdent())){
                result.put("error","unauthorized");
            }else{
                // The category uid comes from the URL; the filter policy name and the content
                // policy name come from the account that the token maps to.
                int uid = listhackInterface.getInstance().getCategoryUid(url, getIdent());
                String policyId = ServiceLocator.getAccountService(getIdent()).getFilterUid(token);
                String contentPolicyId = ServiceLocator.getAccountService(getIdent()).getContentUid(token);
                // Category blocking is checked first, and only a URL whose category is not blocked
                // reaches the extension check, so a URL that fails both gets the category message.
                if(((BlockRepository) ServiceLocator.getPolicyData(getIdent(), "BLOCK"))
                        .getByName(policyId).isCategoryBlocked(uid, url).equals(PolicyAction.BLOCK)){
                    result.put("access", "blocked");
                    result.put("msg", buildBlockMessage(token, url, uid));
                }else if(((PolicyContentRepository) ServiceLocator.getPolicyData(getIdent(), "BLOCK_CONTENT"))
                        .getByName(contentPolicyId).isExtensionBlocked(url, uid)){
                    result.put("access", "blocked");
                    result.put("msg", buildBlockExtensionMessage(url));
                }else{
                    result.put("access", "allowed");
                }
            }

            return result.toString();
        }catch(JSONException ex){
            return "{ \"error\" : \"" + ex + "\" } ";
        }
    }

    /**
     * Fills the extension template with the name of the blocked-content group for the URL, or an
     * empty name when no group is found. Any exception becomes the returned message text.
     */
    private String buildBlockExtensionMessage(String url){
        try{
            utilBlockedContentGroupInfo blockedContentGroup = cfsCfgMaster.blockedContent.getGroupInfo(url);
            String policyName = "";
            if(blockedContentGroup != null){
                policyName = blockedContentGroup.nameGet();
            }

            Object[] formatArgs = {
                    policyName,
            };
            return utilProperties.format("<HTML><BODY><B>CyBlock</B>ed {0} Extension</BODY></HTML>", formatArgs);
        }catch(Exception ex){
            return ex.toString();
        }
    }

    /**
     * Builds the block page from the customer's "BLOCKWEBMESSAGE" template, placing arguments by
     * position. The order is the token and the URL, both HTML-escaped, then the category name, the
     * company name, the BlockResponses lookup for the URL, the blocking message file and an empty
     * override. Any exception is returned as the message text.
     */
    private String buildBlockMessage(String titleText, String bodyText, int uid){
        try {
            String companyName = ServiceLocator.getDataValue(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA, "COMPANYNAME");
            String categoryName = ServiceLocator.getPluginView(getIdent()).getCategoryName(uid);

            Object[] formatArgs = {
                    escapeHtml(titleText),
                    escapeHtml(bodyText),
                    categoryName,
                    companyName,
                    BlockResponses.lookupUid(getIdent(), bodyText),
                    CfsData.cfsConfig.filterBlockingMessageFileGet(),
                    "", // override location is left empty
            };
            String templateMessage = ServiceLocator.getDataValue(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA, "BLOCKWEBMESSAGE");
            return utilProperties.format(templateMessage, formatArgs);
        } catch (Exception ex) {
            return ex.toString();
        }
    }

    /**
     * Replaces the five HTML-significant characters; null stays null. For example, a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // The builder starts at the input's length and grows as entities lengthen the output.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
