/*
 * Builds a JSON report of web-category filter policies for the current user. It looks up the
 * user's account and loads the category access list for that login id and admin flag. It then
 * wires a PolicyJsonBuilder with two resolvers that turn timeframe serials and filter ids into
 * display names. Policies from the "BLOCK" head are filtered, sorted by uid ignoring case, and
 * rendered in that order under "sections".
 */
package wc.jetty.jal.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.GaiDirectInterfaceWrapper;
import unnamed.GroupAccessList;
import unnamed.PolicyStore;
import unnamed.PolicyJsonBuilder;
import unnamed.BlockRepository;
import unnamed.LoginAccount;
import unnamed.ServiceLocator;

import wc.utils.policy.policyDataBlock;
import wc.utils.timeframes.filter.TimeframeFilter;

/**
 * PolicyReports is a report that retrieves internet filter policies and
 * renders them as JSON with a user facing display.
 *
 * This report is specific to the web categories filter
 */
public class PolicyReports extends AbstractCloudBase {

  /**
   * Username looked up in the account store on each report call; it decides which access list the
   * builder receives.
   */
  private final String currentUser;

  public PolicyReports(final String ident, final String currentUser) {
    super(ident);
    this.currentUser = currentUser;
  }

  public String getWebCategoriesPolicies() {
    final JSONObject topResponse = new JSONObject();

    final LoginAccount user = ServiceLocator
            .getAccountStore()
            .findByUsername(currentUser);
    
    final GroupAccessList access = ServiceLocator
            .getCategoryStore(this.getIdent())
            .get(user.getLoginId(), user.isAdmin());
    
    final GaiDirectInterfaceWrapper toCN = new GaiDirectInterfaceWrapper(
            ServiceLocator.getAccountService(this.getIdent()));
    
    final PolicyJsonBuilder jsonBuilder = new PolicyJsonBuilder(
            toCN,
            access,
            (final Integer timeframeSerial) -> {
              // An unknown serial yields "NOT_FOUND " followed by the number, so serial 7 gives
              // "NOT_FOUND 7" instead of failing the whole report.
              TimeframeFilter filter =
                      ServiceLocator
                      .getTimeframeFilters(this.getIdent())
                      .getFilterById(timeframeSerial);
              if (filter != null) {
                return filter.getName();
              } else {
                return "NOT_FOUND " + timeframeSerial;
              } 
            },
            (final Integer filterId) -> {
              return ServiceLocator
                      .getPluginView(this.getIdent())
                      .getCategoryName(filterId);
            }
    );

    final JSONArray policies = new JSONArray();

    final String filterHeadId = "BLOCK";
    // The cast requires the "BLOCK" head to return a BlockRepository; any other type throws
    // ClassCastException.
    final BlockRepository collection = (BlockRepository) ServiceLocator.getPolicyData(
            this.getIdent(),
            filterHeadId);

    // CASE_INSENSITIVE_ORDER on uids turns "b", "A", "c" into A, b, c. forEachOrdered keeps that
    // order in the JSON array.
    collection
            .filter( PolicyStore.Defaults.INSTANCE )
            .stream()
            .sorted(( e1, e2) -> 
                    String.CASE_INSENSITIVE_ORDER.compare(
                            e1.uidGet(), 
                            e2.uidGet()))
            .map((final policyDataBlock policyBlock) -> {
              return jsonBuilder.toJson(policyBlock);
            }).forEachOrdered(policies::put);

    topResponse.put("sections", policies);
    topResponse.put("success", true);

    return topResponse.toString();
  }

}
