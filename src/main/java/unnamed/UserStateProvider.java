/*
 * Presents browser accounts as GroupAccessList entries whose login id is the hashCode of the
 * username, and finds an account again by comparing that hash. get fills a list from the matching
 * account's allowed group UIDs and admin flag, update and add copy group ids onto the account, and
 * getAll returns one entry per account with only login id and admin flag.
 */
package unnamed;

import java.util.List;
import java.util.stream.Collectors;

import wc.browser.accounts.browserUserAccountData;

/**
 * Represents each account as a GroupAccessList whose login id holds the hashCode of the
 * username.
 */
public class UserStateProvider implements CategoryStore
{
  @Override
  public void add(final GroupAccessList userState)
  {
    // Adding goes through update, so it only affects an account that already matches the login id.
    this.update(userState);
  }

  @Override
  public GroupAccessList get(final int loginId, final boolean generate)
  {
    final GroupAccessList groups = new GroupAccessList();
    groups.setLoginId(loginId);
    // The first account in getAccounts order whose username hash equals the id wins; distinct
    // usernames with equal hashes cannot be told apart.
    final var matchingAccount = BrowserUserAccountManager.getInstance().getAccounts().stream()
        .filter(
            account -> account.usernameGet().hashCode() == loginId)
        .findFirst();
    if (matchingAccount.isPresent())
    {
      matchingAccount.get().allowedGaiGet().groupUidsGet().stream()
          .forEach(
              groups::addGroupId);
      // An admin account marks every group as allowed.
      groups.setAllGroupsAllowed(matchingAccount.get().isAdmin());
    }
    // With no matching account, the list carries only the login id.
    return groups;
  }

  @Override
  public void remove(final GroupAccessList userState)
  {
  }

  @Override
  public void update(final GroupAccessList userState)
  {
    final var matchingAccount = BrowserUserAccountManager.getInstance().getAccounts().stream()
        .filter(
            account -> account.usernameGet().hashCode() == userState.getLoginId())
        .findFirst();
    if (matchingAccount.isPresent())
    {
      // Group ids are only added, never removed from the account, and an unmatched login id is
      // ignored.
      userState.getGroupIds().forEach(matchingAccount.get().allowedGaiGet()::addGroup);
    }
  }

  @Override
  public List<GroupAccessList> getAll()
  {
    return BrowserUserAccountManager.getInstance().getAccounts().stream()
        .map(UserStateProvider::toUserState)
        .collect(Collectors.toList());
  }

  private static GroupAccessList toUserState(final browserUserAccountData account)
  {
    final GroupAccessList allowedGaiList = new GroupAccessList();
    // Entries from getAll carry no group ids, unlike those built by get.
    allowedGaiList.setLoginId(account.usernameGet().hashCode());
    allowedGaiList.setAllGroupsAllowed(account.isAdmin());
    return allowedGaiList;
  }
}
