/*
 * Turns one policyDataBlock into a JSON object with five parts: the id and title, sorted allowed
 * and blocked URL lists, categories grouped by timeframe name, a tree of directory groups with the
 * policy's selections marked, and sorted allowed video ids. Timeframe and category numbers are
 * turned into names by the two injected functions. The group tree comes from the directory wrapper
 * and is filtered by the whitelist. toJson first gathers the ids of groups tied to the policy's
 * uid, then walks the directory from the root through appendGroup.
 */
package unnamed;

import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import wc.utils.policy.policyDataBlock;

public class PolicyJsonBuilder {
  private final GaiDirectInterfaceWrapper directory;
  private final GroupFilter whitelist;
  private final Function<Integer, String> timeframeName;
  private final Function<Integer, String> categoryName;

  public PolicyJsonBuilder(
      GaiDirectInterfaceWrapper directory,
      GroupFilter whitelist,
      Function<Integer, String> timeframeName,
      Function<Integer, String> categoryName)
  {
    this.directory = directory;
    this.whitelist = whitelist;
    this.timeframeName = timeframeName;
    this.categoryName = categoryName;
  }

  public JSONObject toJson(policyDataBlock policy) {
    JSONObject json = new JSONObject();
    json.put("policyid", policy.identifierGet());
    json.put("title", policy.uidGet());

    JSONObject whiteBlackList = new JSONObject();
    JSONArray array = new JSONArray();
    policy.allowedUrlsGet().stream()
        .sorted(String.CASE_INSENSITIVE_ORDER)
        .forEachOrdered(array::put);

    whiteBlackList.put("allowed", array);
    array = new JSONArray();
    policy.blockedUrlsGet().stream()
        .sorted(String.CASE_INSENSITIVE_ORDER)
        .forEachOrdered(array::put);
    whiteBlackList.put("blocked", array);
    json.put("whiteblacklist", whiteBlackList);

    json.put("catsbytimeframe", categoriesByTimeframe(policy.fieldsGet()));

    array = new JSONArray();
    // A group or user matches when its filter uid equals the policy uid, ignoring case.
    Predicate<String> filterMatch = filterUid -> policy.uidGet().equalsIgnoreCase(filterUid);
    // The ids are worked out once before the walk, so each group only needs a set lookup instead
    // of scanning its users again.
    Collection<Long> ids = collectAllowedGroupIds(filterMatch);
    appendGroup(array, filterMatch, GaiDirectInterfaceWrapper.getRootUid(), ids,
        policy.groupsGet(), policy.usersGet());
    json.put("gai", array);

    array = new JSONArray();
    policy.youtubeVideosGet().stream()
        .sorted(String.CASE_INSENSITIVE_ORDER)
        .forEachOrdered(array::put);
    json.put("allowedyoutubevideos", array);

    return json;
  }

  /**
   * Keys are category numbers and values are timeframe numbers, both parsed from toString, so a
   * non-numeric entry throws NumberFormatException. TreeMultimap keeps timeframe names sorted and
   * drops duplicate category names within a timeframe. For example, categories 3 and 5 in
   * timeframe 1 produce one entry for timeframe 1's name, holding both category names sorted
   * without regard to case.
   */
  private JSONArray categoriesByTimeframe(Map<Object, Object> catTFMap) {
    JSONArray catArray = new JSONArray();
    Multimap<String, String> catsByTimeframe = TreeMultimap.create();

    catTFMap.entrySet().stream()
        .forEach(e -> catsByTimeframe.put(
            timeframeName.apply(Integer.parseInt(e.getValue().toString())),
            categoryName.apply(Integer.parseInt(e.getKey().toString()))));

    catsByTimeframe.keySet().stream().forEachOrdered(tf -> {
      JSONObject tfj = new JSONObject();
      tfj.put("timeframe", tf);
      JSONArray catIds = new JSONArray();
      catsByTimeframe.get(tf).stream()
          .sorted(String.CASE_INSENSITIVE_ORDER)
          .forEachOrdered(catIds::put);
      tfj.put("categories", catIds);
      catArray.put(tfj);
    });
    return catArray;
  }

  /**
   * Keeps every group below the root whose own filter uid matches or that holds a matching user.
   * The root is always added, so the walk can begin there.
   */
  private Collection<Long> collectAllowedGroupIds(Predicate<String> filterMatcher) {
    Set<Long> ids = new HashSet<>();
    directory.getAllSubgroups(GaiDirectInterfaceWrapper.getRootUid()).stream()
        .filter(gai -> filterMatcher.test(gai.getFilterUid())
            || directory.getUsers(gai.getUid()).stream()
                .map(GaiUser::getFilterUid)
                .anyMatch(filterMatcher))
        .map(GaiUser::getUid)
        .forEach(ids::add);
    ids.add(GaiDirectInterfaceWrapper.getRootUid());
    return ids;
  }

  /**
   * A group that fails the whitelist or is not in allowedIds adds no node of its own, but its
   * subgroups still go into the same array and rise to this level. If the root is not whitelisted,
   * an allowed child appears at the top level.
   */
  private void appendGroup(
      JSONArray groupsArray,
      Predicate<String> filterMatcher,
      Long parent,
      Collection<Long> allowedIds,
      Collection<Long> selectedGroupIds,
      Collection<String> selectedUserIds)
  {
    // Skip over non-whitelisted groups
    if (!whitelist.isGroupAllowed(parent) || !allowedIds.contains(parent)) {
      directory.getSubgroups(parent).stream()
          .forEachOrdered(gai -> appendGroup(groupsArray, filterMatcher,
              gai.getUid(), allowedIds, selectedGroupIds, selectedUserIds));
      return;
    }

    JSONObject group = new JSONObject();
    GaiUser data = directory.getNodeByUid(parent);
    group.put("name", data.getName());
    group.put("count", directory.getUserCount(parent));
    // A group is selected when the policy lists it or its filter uid matches.
    group.put("selected", selectedGroupIds.contains(parent)
        || filterMatcher.test(data.getFilterUid()));
    JSONArray userIds = new JSONArray();
    directory.getUsers(parent).stream()
        .forEachOrdered(user -> {
          // Only users listed by name or matching by filter uid appear in ids, while count reports
          // the directory's total for the group.
          if (selectedUserIds.contains(user.getName())
              || filterMatcher.test(user.getFilterUid())) {
            userIds.put(user.toDisplayString(user.getName()));
          }
        });
    group.put("ids", userIds);
    JSONArray groups = new JSONArray();
    // The child array is attached before it is filled, and this group is added to its parent only
    // after all of its children.
    group.put("groups", groups);
    directory.getSubgroups(parent).stream()
        .forEachOrdered(gai -> appendGroup(groups, filterMatcher,
            gai.getUid(), allowedIds, selectedGroupIds, selectedUserIds));
    groupsArray.put(group);
  }
}
