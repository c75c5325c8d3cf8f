package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import wc.cf.server.cfsCfgMaster;
import wc.utils.jobqueue.jobQueue;
import wc.utils.policy.policyData;

/**
 * Policy Repository provides a collection interface into the PolicyManager.
 *
 *
 */
public abstract class PolicyRepositoryBase<T extends policyData> implements PolicyStore<T>
{
    private String policyType;

    public PolicyRepositoryBase(String policyType)
    {
        this.policyType = policyType;
    }

    /**
     * Trys to find a policy by name.
     *
     * @param name Name to locate.
     *
     * @return Policy matching provided name.
     */
    @Override
    public T getByName(String name)
    {
        policyData policy = PolicyManager.getInstance().getPolicy(this.policyType, name);

        // When the named policy is missing, the startup "Default" policy of this type is returned.
        // Callers may therefore get a policy whose name differs from the one requested.
        if (policy == null)
        {
            // -- Try the startup policy
            policy = PolicyManager.getInstance().getStartupPolicy("Default", this.policyType);
        }

        return (T) policy;
    }

    /**
     * Trys to find a policy using assigned unique identifier.
     *
     * @param id Unique identifier to locate.
     *
     * @return Policy matching provided unique identifier.
     */
    @Override
    public T get(int id)
    {
        return (T) PolicyManager.getInstance().getPolicyByInstanceId(this.policyType, id);
    }

    /**
     * Modifies a policy.
     *
     * @param entry New policy modifications.
     */
    @Override
    public void update(T entry)
    {
        // Groups and users are first removed from every policy of this type, so each belongs to at
        // most one policy of the type after the add.
        PolicyManager.getInstance().removeGroupFromPolicies(this.policyType, entry.groupsGet());
        PolicyManager.getInstance().removeUsersFromPolicies(this.policyType, entry.usersGet());

        // As in add, the stored entry is known by its own instance id from now on.
        entry.databaseIdSet(0);
        PolicyManager.getInstance().addPolicy(this.policyType, entry);

        String uidKey = this.getUidKey();

        // This job writes the policy uid into the directory field for this type, for each group
        // and each normalized user id.
        GaiUpdateOperation operation = new GaiUpdateOperation();
        operation.setField(uidKey, entry.uidGet());

        for (Long groupId : entry.groupsGet())
        {
            operation.addGroup(groupId);
        }

        for (String userId : entry.usersGet())
        {
            operation.addId(cfsCfgMaster.normalizeIdWithDefaults(userId));
        }

        BlockProtocolsJob udate = new BlockProtocolsJob(operation);
        udate.setDescription("Modifying Policy Groups and Users");
        jobQueue.getInstance().enqueue(udate, true);

        // The policy file is saved after the job is queued, not after the job completes.
        PolicyManager.getInstance().saveToDisk();
    }

    /**
     * Adds a policy.
     *
     * @param entry Policy to add.
     */
    @Override
    public void add(T entry)
    {
        List<Object> orphanedGroups = new ArrayList();

        String uidType = this.getUidKey();

        // if the policy already exists, remember its users and remove it
        policyData p = PolicyManager.getInstance().getPolicyByInstanceId(this.policyType, entry.databaseIdGet());
        // Replacing an existing policy with the same database id first collects its users as
        // possible orphans. The call to remove also queues a job that resets its groups and users
        // to Default.
        if (null != p)
        {
            for (Object g : p.usersGet())
            {
                orphanedGroups.add(cfsCfgMaster.normalizeIdWithDefaults((String) g));
            }
            this.remove((T)p);
        }

        // Now add it
        GaiUpdateOperation operation = new GaiUpdateOperation();
        operation.setField(uidType, entry.uidGet());
        for (Long groupId : entry.groupsGet())
        {
            // Users still covered by one of the new groups are not orphans, so they are struck
            // from the list.
            List<String> userIds = GaiDirectory.getUsersFromUid(groupId);
            for(String s : userIds)
            {
                orphanedGroups.remove(s);
            }

            operation.addGroup(groupId);
        }

        for (String userId : entry.usersGet())
        {
            userId = cfsCfgMaster.normalizeIdWithDefaults(userId);
            // The id is normalized before comparison, so orphans are matched by normalized id.
            orphanedGroups.remove(userId);
            operation.addId(userId);
        }

        BlockProtocolsJob addRemove = new BlockProtocolsJob(operation);
        addRemove.setDescription("Modifying Policy Groups and Users");
        jobQueue.getInstance().enqueue(addRemove, true);

        // Users of the replaced policy that the new entry does not cover are moved to the Default
        // policy in the directory, and also in the BLOCK_CONTENT policy data.
        if (orphanedGroups.size() > 0)
        {
            // change the orphaned groups to the default
            GaiUpdateOperation operation_default = new GaiUpdateOperation();
            operation_default.setField(uidType, "Default");
            for (Object s : orphanedGroups)
            {
                // change this in policymanager, also different for groups and users
                if (s instanceof Long)
                {
                    operation_default.addGroup((Long) s);
                    PolicyManager.getInstance().addGroupToPolicy("BLOCK_CONTENT", "Default",
                            "" + s, GaiDirectory.getUsersFromUid(((Long) s).longValue()), "");
                }
                else if (s instanceof String)
                {
                    operation_default.addId((String) s);
                    PolicyManager.getInstance().addUserToPolicy("BLOCK_CONTENT", "Default",
                            (String) s, "" + GaiDirectory.getParentUidOrDefault((String) s));
                }
            }
            BlockProtocolsJob addDefault = new BlockProtocolsJob(operation_default);
            addDefault.setDescription("Resetting old Groups and Ids to default.");
            jobQueue.getInstance().enqueue(addDefault, true);
        }

        // The id is cleared only after the lookup above has used it, so this line must stay after
        // that lookup.
        entry.databaseIdSet(0);
        PolicyManager.getInstance().removeGroupFromPolicies(this.policyType, entry.groupsGet());
        PolicyManager.getInstance().removeUsersFromPolicies(this.policyType, entry.usersGet());

        PolicyManager.getInstance().addPolicy(this.policyType, entry);
        PolicyManager.getInstance().saveToDisk();
    }

    /**
     * Deletes a policy.
     *
     * @param entry Policy to delete.
     */
    @Override
    public void remove(T entry)
    {
        // The policy is removed by uid, and its groups and users are then moved back to Default
        // through a queued job.
        PolicyManager.getInstance().removePolicy(this.policyType, entry.uidGet());
        PolicyManager.getInstance().removeGroupFromPolicies(this.policyType, entry.groupsGet());
        PolicyManager.getInstance().removeUsersFromPolicies(this.policyType, entry.usersGet());

        PolicyManager.getInstance().saveToDisk();

        GaiUpdateOperation operation = new GaiUpdateOperation();
        operation.setField(this.getUidKey(), "Default");
        operation.getGroups().addAll(entry.groupsGet());
        for (String userId : entry.usersGet())
        {
            operation.addId(cfsCfgMaster.normalizeIdWithDefaults(userId));
        }

        BlockProtocolsJob delete = new BlockProtocolsJob(operation);
        delete.setDescription("Deleting " + this.policyType.toLowerCase() + " policy");
        jobQueue.getInstance().enqueue(delete, true);
    }

    /**
     * Imports a list of objects as new entries for a policy. Not supported here.
     */
    @Override
    public void importEntries(String category, String group, List policyList, String policyName)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Registers an ID that is missing from the directory. Not supported here.
     *
     * @param id ID that is not be currently registered
     * @param defaultProtocolPolicy Default protocol policy
     * @param protocolPolicy Protocol policy
     * @param contentPolicyName Content policy name
     */
    @Override
    public void register(String id, String defaultProtocolPolicy, String protocolPolicy, String contentPolicyName)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns all policies of this repository's type.
     *
     * @param defaults Not used.
     *
     * @return All policies of this type.
     */
    @Override
    public Collection<T> filter(PolicyStore.Defaults defaults)
    {
        // The defaults argument is ignored. Each policy is fetched again by name so the latest
        // version is returned.
        Collection<T> result = new ArrayList();

        for (String name : PolicyManager.getInstance().getPoliciesSet(this.policyType))
        {
            //-- Get the latest policy
            result.add((T)PolicyManager.getInstance().getPolicy(this.policyType, name));
        }

        return result;
    }

    /**
     * Returns the number of entries currently available.
     *
     * @return Number of policies.
     */
    @Override
    public int count()
    {
        return PolicyManager.getInstance().getPolicyCount(this.policyType);
    }

    /**
     * Gets the correct UID key based on the policy type.
     *
     * @return Correct UID key based on policy type.
     */
    private String getUidKey()
    {
        // Any policy type other than the three listed yields an empty key.
        String uidKey = "";

        switch (this.policyType)
        {
            case "BLOCK":
                uidKey = "filterUid";
                break;

            case "BLOCK_CONTENT":
                uidKey = "contentUid";
                break;

            case "BLOCK_PROTOCOL":
                uidKey = "protocolUid";
                break;
        }

        return uidKey;
    }
}
