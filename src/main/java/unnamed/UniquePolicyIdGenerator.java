package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import wc.utils.policy.policyDataBlock;

/**
 * This implementation of PolicyRule assigns unique ids to the allowed and blocked
 * entries of each policy and remembers them per policy identifier.
 *
 */
public class UniquePolicyIdGenerator implements PolicyRule
{
	private static String LOG_TAG = "UniquePolicyIdGeneratorComposite";
	
	private final Random random = new Random(System.currentTimeMillis());
	private final HashSet<Integer> usedIds = new HashSet<>();
	private final HashMap<Integer, FilterIds> policyEntries = new HashMap<>();
	
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(false);

	/**
	 * Draws ids in [0, r) until it finds one not yet in usedIds, then reserves it. Ids stay
	 * reserved until reset, so with r = 65526 at most 65526 distinct ids, 0 to 65525, can be
	 * issued.
	 */
	private int nextUniqueId(int r)
	{
		int id = -1;

		do
		{
			id = Math.abs(random.nextInt(r));
		} while ((id == -1) || (usedIds.contains(id)));

		usedIds.add(id);
		return id;
	}
	
	private int nextUniqueIdAny()
	{
		return nextUniqueId(Integer.MAX_VALUE);
	}
	
	/**
	 * Each call replaces the stored FilterIds for the identifier, while ids from the replaced set
	 * stay reserved. An allowed id is set only if there are videos or allowed URLs, and a blocked
	 * id only if there are blocked URLs.
	 */
	@Override
	public FilterIds resolveAllowed(policyDataBlock p)
	{
		FilterIds ruleSet = new FilterIds();
		lock.writeLock().lock();
		try
		{	
			//If entries exist, produce a new unique id to associate with the allowed CAT file
			if (!p.youtubeVideosGet().isEmpty() || !p.allowedUrlsGet().isEmpty())
			{
				ruleSet.setAllowedId(nextUniqueId(65526));
			
			}
			
			if (!p.blockedUrlsGet().isEmpty())
			{
				ruleSet.setBlockedId(nextUniqueId(65526));
			}
			
			policyEntries.put(p.identifierGet(), ruleSet);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return ruleSet;
	}

	/**
	 * Returns the set stored by resolveAllowed for the same identifier. Otherwise it returns a new
	 * empty FilterIds, which is not stored.
	 */
	@Override
	public FilterIds resolveBlocked(policyDataBlock p)
	{
		lock.readLock().lock();
		try
		{
			FilterIds ruleSet = policyEntries.get(p.identifierGet());
			if (null != ruleSet)
			{
				return ruleSet;
			}
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return new FilterIds();
	}
	
	@Override
	public void reset()
	{
		lock.writeLock().lock();
		try
		{
			// Clearing usedIds lets ids from before the reset be issued again.
			policyEntries.clear();
			usedIds.clear();
		}
		finally
		{
			lock.writeLock().unlock();
		}

	}
}
