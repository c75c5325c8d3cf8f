/*
 * Builds and applies a JSON snapshot of one device's filtering policies. On the export side,
 * PolicyTransferMessage reads the block, content, protocol and SSL policies and the block and
 * report timeframe filters for a device address. Each policy gets a "groupsnapshot" of its groups,
 * and block and SSL policies also get a "customcatsnapshot" of category name and index pairs. On
 * the import side, the handler checks the list version, then replaces timeframe filters, block,
 * content and SSL policies in that order. It rewrites each incoming policy's group ids by matching
 * group and parent names in the local directory tree, and its category indexes by matching
 * category names.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonMessages.JsonMessage;
import unnamed.JsonMessages.JsonObjectMessage;
import unnamed.JsonMessages.JsonRequestHandler;
import wc.utils.list.UrlCustomizationManager;
import wc.utils.list.pluginCfgData;
import wc.utils.policy.policyData;
import wc.utils.policy.policyDataBlock;
import wc.utils.policy.policyDataBlockContent;
import wc.utils.policy.policyDataBlockProtocol;
import wc.utils.policy.policyDataSSL;
import wc.utils.timeframes.filter.TimeframeFilter;

public final class PolicyTransferMessages
{
	/**
	 * The message holds only the device address and reads every value fresh on each toJson call,
	 * so clone just creates a new message for the same address.
	 */
	public static final class PolicyTransferMessage extends JsonMessage
	{
		private static final String typeCode = "POLT";
		private final DeviceAddress context;
		
		public PolicyTransferMessage(DeviceAddress context)
		{
			this.context = context;
		}

		@Override
		public Message clone()
		{
			return new PolicyTransferMessage(context);
		}
		
		/**
		 * Each uid is looked up in the account directory, and that group's properties with its
		 * parent are emitted. The importer later reads these as "uid", "name", "parentUid" and
		 * "parentName". A uid with no group in the directory is skipped, so the array can be
		 * shorter than the set.
		 */
		private JSONArray groupIdsToJson(HashSet<Long> ids)
		{
			AccountService service = ServiceLocator.getAccountService(context);
			JSONArray data = new JSONArray();
			for( long id : ids)
			{
				GaiUser group = service.getDirectory().findByUid(id);
				if( Objects.nonNull(group)) {
					data.put(new JSONObject(group.toGaiPropertiesWithParent(context).getFields()));
				}
			}
			return data;
		}
		
		/**
		 * Block policy field keys are category indexes held as strings. A key that does not parse
		 * falls to the -99 sentinel and is dropped, so keys {"12", "abc"} yield the indexes [12].
		 */
		private JSONArray categoryNamesToJson(Set<String> catNames) throws JSONException
		{
			Collection<Integer> ids = new ArrayList<>();
			for( String c: catNames)
			{
				int catId = IntParser.parseOrDefault(-99, c);
				if( -99 != catId )
					ids.add(catId);
			}
			return categoryIndexesToJson(ids);
		}
		
		/**
		 * All categories known to the local store are walked, and only those whose index is in the
		 * collection are kept. Indexes the store does not know are therefore omitted, and the
		 * output follows store order rather than input order. Each entry carries "catname" and
		 * "catindex", the pair that parseCategories reads on import.
		 */
		private JSONArray categoryIndexesToJson(Collection<Integer> catIndexes) throws JSONException
		{
			JSONArray data = new JSONArray();
			ServiceLocator.getUrlCategoryStore(context).getCategoryInfos().stream()
				.filter(e -> catIndexes.contains(e.getCatIndex()))
				.map(e -> {
					JSONObject o = new JSONObject();
					o.put("catname", e.getName());
					o.put("catindex", e.getCatIndex());
					return o;
					})
				.forEach(data::put);
			return data;
		}

		/**
		 * A JSONException in any section discards everything built so far and yields an empty
		 * object. The importer rejects such an object because it lacks "listversion".
		 */
		@Override
		public JSONObject toJson()
		{
			try
			{
				JSONObject body = new JSONObject();
				
				// put list version here
				Optional<pluginCfgData> optData = ServiceLocator.getPluginView(context).getPluginConfigs().stream().filter(e -> e.pluginGet().getPluginName().equals("Standard Wavecrest URL List")).findFirst();
				// The list version is written only when the matching plugin config is found.
				// importPolicies refuses any body without it.
				if( optData.isPresent() ) body.put("listversion", optData.get().getListVersion());

				/*
				 * Block Policies Section
				 */
				PolicyDataJson bpJsonWrapper = new PolicyDataJson.Builder<policyDataBlock>(new BlockJson(context))
						.setIncludeUsers(false).withOption("pretty_categories", Boolean.TRUE.toString()).build();
				JSONArray blockPolicies = new JSONArray();
				
				// Iterate through all filterBlock policies
				BlockRepository blockRepository = (BlockRepository) ServiceLocator.getPolicyData(context, "BLOCK");
				for( policyDataBlock blockPolicy : blockRepository.filter(PolicyStore.Defaults.INSTANCE) )
				{
					// The wrapper leaves users out and renders categories with the pretty option.
					// importBlockPolicies builds an identical wrapper so that both directions read
					// and write the same shape.
					JSONObject policy = bpJsonWrapper.toJson(blockPolicy);
					policy.put("groupsnapshot", groupIdsToJson(blockPolicy.groupsGet()));
					// The category names go with the indexes so that the receiving device can
					// translate an index whose number differs there but whose name matches.
					policy.put("customcatsnapshot", categoryNamesToJson(blockPolicy.fieldsGet().keySet()));
					blockPolicies.put(policy);
				}
				body.put("blockpolicies", blockPolicies);

				/*
				 * Content Policies Section
				 */
				BlockContentJson pcJsonWrapper = new BlockContentJson(context);
				JSONArray contentPolicies = new JSONArray();
				
				// iterate through all blockContent policies
				PolicyContentRepository contentRepository = (PolicyContentRepository) ServiceLocator.getPolicyData(context, "BLOCK_CONTENT");
				for( policyDataBlockContent contentPolicy : contentRepository.filter(PolicyStore.Defaults.INSTANCE) )
				{
					JSONObject policy = pcJsonWrapper.toJson(contentPolicy);
					policy.put("groupsnapshot", groupIdsToJson(contentPolicy.groupsGet()));
					contentPolicies.put(policy);
				}
				body.put("contentpolicies", contentPolicies);

				/*
				 * Protocol Policies Section
				 */
				BlockProtocolJson ppJsonWrapper = new BlockProtocolJson(context);
				JSONArray protocolPolicies = new JSONArray();

				// iterate through all blockProtocol policies
				ProtocolRepository protocolRepository = (ProtocolRepository) ServiceLocator.getPolicyData(context, "BLOCK_PROTOCOL");
				for( policyDataBlockProtocol protocolPolicy : protocolRepository.filter(PolicyStore.Defaults.INSTANCE) )
				{
					JSONObject policy = ppJsonWrapper.toJson(protocolPolicy);
					policy.put("groupsnapshot", groupIdsToJson(protocolPolicy.groupsGet()));
					protocolPolicies.put(policy);
				}
				body.put("protocolpolicies", protocolPolicies);
				
				/*
				 * SSL Policies Section
				 */
				PolicyJsonAdapter sslJsonWrapper = new PolicyJsonAdapter(context);
				JSONArray sslPolicies = new JSONArray();
			
				SslPolicyStore sslRepository = (SslPolicyStore) ServiceLocator.getPolicyData(context, "SSL");
				for( policyDataSSL ssPolicy : sslRepository.filter(PolicyStore.Defaults.INSTANCE))
				{
					JSONObject policy = sslJsonWrapper.toJson(ssPolicy);
					policy.put("groupsnapshot", groupIdsToJson(ssPolicy.groupsGet()));					
					// SSL policies keep categories as a list of indexes rather than as field keys,
					// so their snapshot is taken from that list directly.
					policy.put("customcatsnapshot", categoryIndexesToJson(ssPolicy.categoryIndexesGet()));
					sslPolicies.put(policy);
				}
				body.put("sslpolicies", sslPolicies);
				
				/*
				 * TimeframeFilters
				 */
				JSONArray filters = new JSONArray();
				// Block filters come before report filters in the array, and the importer reads
				// them back in the same order.
				for(TimeframeFilter filter: ServiceLocator.getTimeframeFilters(context).listFilters(TimeframeFilter.Action.BLOCK))
				{
					filters.put(filter.toJSON());
				}
				for(TimeframeFilter filter: ServiceLocator.getTimeframeFilters(context).listFilters(TimeframeFilter.Action.REPORT))
				{
					filters.put(filter.toJSON());
				}
				body.put("timeframefilters", filters);
				
				return body;
			}
			catch (JSONException e)
			{
				return new JSONObject();
			}
		}

		@Override
		public String getType() {
			return typeCode;
		}

		@Override
		public String getDisplayName() {
			return "POLICIES TRANSFER";
		}
	}
	
	/**
	 * Holds one exported group, keyed elsewhere by its uid on the exporting side. mappedId stays
	 * -1 until remapGroupTree finds a local group with the same name under a parent with the same
	 * name.
	 */
	private static class GroupRecord
	{
		private String name;
		private long parentUid;
		private String parentName;
		
		private long mappedId;
		
		private GroupRecord()
		{
			this.parentName = "";
			this.mappedId = -1;
		}
	}
	
	/**
	 * Holds the category name from a snapshot. catIndex receives the local index of the category
	 * with that name, and stays -1 when no local category matches.
	 */
	private static class CategoryRecord
	{
		private String name;
		private int catIndex;
		
		private CategoryRecord()
		{
			this.catIndex = -1;
		}

		@Override
		public String toString() {
			return "CategoryDataHolder{" + "catname=" + name + ", databaseid=" + catIndex + '}';
		}
	}

	/**
	 * Applies a body in the shape PolicyTransferMessage produces and answers with per-section
	 * counts of removed and added items. Its uidMapping state lives as long as the handler
	 * instance, not just for one call.
	 */
	public static final class PolicyTransferHandler extends JsonRequestHandler
	{
		private static final String handlerName = "PolciciesHandler";
		private final DeviceAddress context;
		
		/**
		 * Maps exported timeframe filter uids to local ids, both as strings. It is filled by
		 * importTimeframeFilters and read by remapBlockFields. Entries from earlier calls remain,
		 * and a repeated key overwrites the older value.
		 */
		private final Map<String, String> uidMapping = new HashMap<>();
		
		public PolicyTransferHandler(DeviceAddress context)
		{
			this.context = context;
		}
		
		/**
		 * Uids from both listings are collected first and deleted afterwards, so no filter is
		 * deleted while a listing is being walked. The return value is the number of delete calls
		 * made.
		 */
		private int clearTimeframeFilters()
		{
			int cnt = 0;
			ArrayList<Integer> toRemove = new ArrayList<>();
			for(TimeframeFilter filter: ServiceLocator.getTimeframeFilters(context).listFilters(TimeframeFilter.Action.BLOCK))
			{
				toRemove.add(filter.getUid());
			}
			for(TimeframeFilter filter: ServiceLocator.getTimeframeFilters(context).listFilters(TimeframeFilter.Action.REPORT))
			{
				toRemove.add(filter.getUid());
			}
			for(Integer id: toRemove)
			{
				ServiceLocator.getTimeframeFilters(context).deleteFilter(id);
				cnt++;
			}
			return cnt;
		}
		
		private JSONObject importTimeframeFilters(JSONArray tfFilters) throws JSONException
		{
			JSONObject result = new JSONObject();
			int removed = clearTimeframeFilters();
			int added = 0;
			for(int i = 0; i < tfFilters.length(); i++)
			{
				TimeframeFilter filter = TimeframeFilter.fromJSON(tfFilters.getJSONObject(i));
				int importedId = filter.getUid();
				// The exported uid is cleared before idOf is called, and the id that idOf returns
				// is recorded against the exported one. For example, exported uid 7 and returned
				// id 31 give the entry "7" -> "31".
				filter.setUid(-1);
				uidMapping.put(Integer.toString(importedId), 
						Integer.toString(ServiceLocator.getTimeframeFilters(context).idOf(filter)));
				added ++;
			}
			result.put("removed", removed);
			result.put("added", added);
			
			return result;
		}
		
		/**
		 * Keeps every field key and replaces each string value with its entry in uidMapping. This
		 * must therefore run after importTimeframeFilters has filled the mapping for the same
		 * body.
		 */
		private void remapBlockFields(policyDataBlock blockData)
		{
			Map<String, String> remappedFields = new HashMap<>();
			Iterator<?> it = blockData.fieldsGet().entrySet().iterator();
			while(it.hasNext())
			{
				Object o = it.next();
				if( !(o instanceof Map.Entry<?, ?>) )
					continue;
				
				Map.Entry<?, ?> e = (Map.Entry<?, ?>)o;
				if( !((e.getKey() instanceof String) && (e.getValue() instanceof String)) )
					continue;
				
				remappedFields.put((String)e.getKey(), uidMapping.get((String)e.getValue()));
			}
			
			// The entries were copied out while the live field map was walked, so it is reset and
			// refilled only after the walk has ended.
			blockData.fieldsReset();
			for( Map.Entry<String, String> e : remappedFields.entrySet() )
			{
				blockData.addField(e.getKey(), e.getValue());
			}
		}
		
		/**
		 * Removes every policy that the Defaults filter returns. A policy whose uid is "Default"
		 * in any case is kept in every repository except SSL, where it is removed like the rest.
		 * The return value is the number removed.
		 */
		private int removePolicies(String policyRepository)
		{
			int count = 0;
			PolicyStore repo = ServiceLocator.getPolicyData(context, policyRepository);
			for(policyData policy : (Collection<policyData>)repo.filter(PolicyStore.Defaults.INSTANCE))
			{
				if (isDefaultPolicy(policy) && !policyRepository.equals("SSL"))
					continue;
				
				repo.remove(policy);
				count++;
			}
			
			return count;
		}
		
		private boolean isDefaultPolicy(policyData policy)
		{
			return policy.uidGet().equalsIgnoreCase("Default");
		}
		
		/**
		 * Looks the "Default" policy up by name and returns its database id, or -1 when it is
		 * absent. The block and content imports use this id so that an incoming Default takes over
		 * the existing record.
		 */
		private int getDefaultPolicyId(String policyRepository)
		{
			PolicyStore repo = ServiceLocator.getPolicyData(context, policyRepository);
			policyData p = repo.getByName("Default");
			return Objects.nonNull(p)? p.databaseIdGet() : -1;
		}
		
		/**
		 * Builds records keyed by exported uid. Entries without "uid" are skipped, and a repeated
		 * uid rewrites the same record, so the last entry wins. Any entry that has "uid" must also
		 * have "name", "parentUid" and "parentName", or the getters throw and the whole import
		 * stops.
		 */
		private Map<Long, GroupRecord> parseGroups(JSONArray tagGroupInfo) throws JSONException
		{
			Map<Long, GroupRecord> groupRecords = new HashMap<>();
			for(int i = 0; i < tagGroupInfo.length(); i++)
			{
				JSONObject current = tagGroupInfo.getJSONObject(i);
				if( current.has("uid") )
				{
					GroupRecord r;
					if( groupRecords.containsKey(current.getLong("uid")))
					{
						r = groupRecords.get(current.getLong("uid"));
					}
					else
					{
						r = new GroupRecord();
						groupRecords.put(current.getLong("uid"), r);	
					}
					r.name = current.getString("name");
					r.parentUid = current.getLong("parentUid");
					r.parentName = current.getString("parentName");						
				}
			}
			
			return groupRecords;
		}
		
		/**
		 * Walks the tree depth-first from the given group. For each child, every record whose
		 * parentName equals the current group's name (ignoring case) and whose name equals the
		 * child's name exactly takes the child's uid. Matching uses only this name pair, so when
		 * several local groups share both names, the last one visited wins.
		 */
		private void remapGroupTree(GroupTree activeTree, long currentGroupUid, Map<Long, GroupRecord> groupRecords)
		{
			GaiUser currentGroup = activeTree.findByUid(currentGroupUid);
			List<GaiUser> childGroups = activeTree.getSingleLayerGroups(currentGroupUid);
			
			for(GaiUser child: childGroups)
			{
				
				for(GroupRecord record : groupRecords.values())
				{
					if( currentGroup.getName().equalsIgnoreCase(record.parentName) && 
							record.name.equals(child.getName()))
					{
						record.mappedId = child.getUid();
					}
				}
				
				remapGroupTree(activeTree, child.getUid(), groupRecords);
			}
		}
		
		/**
		 * Replaces the policy's groups with the mapped local ids. Ids absent from the snapshot are
		 * dropped silently, and ids whose record stayed at -1 are dropped with a debug log line.
		 */
		private void remapPolicyGroups(policyData policy, Map<Long, GroupRecord> groupRecords)
		{
			final String methodName = "changeGroupMappingInPolicy";
			List<Long> toAdd = new ArrayList<>();
			
			for( Long id : policy.groupsGet() )
			{
				if( groupRecords.containsKey(id) )
				{
					GroupRecord record = groupRecords.get(id);
					if( record.mappedId != -1 )
						toAdd.add(record.mappedId);
					else if( AppLogger.getInstance().isDebugEnabled() )
						AppLogger.getInstance().debug(handlerName, methodName, "Unable to remap group " + id);
				}
			}

			// The new ids were gathered into toAdd before the set was cleared, so the set is never
			// changed while it is being read. They go back in as strings through groupAdd.
			policy.groupsGet().clear();
			for( Long id : toAdd )
			{
				policy.groupAdd(String.valueOf(id));
			}
		}
		
		private void removeUnknownUsers(policyData policy)
		{
			// drop users that are no longer found in the group tree
			
			AccountService service = ServiceLocator.getAccountService(context);
			
			// Removing through the iterator lets the user collection shrink during the walk
			// without a concurrent-modification failure.
			Iterator<String> it = policy.usersGet().iterator();
			while(it.hasNext())
			{
				String name = it.next();
				GaiUser info = service.getDirectory().findNode(name);
				if( Objects.isNull(info) )
					it.remove();
			}
		}
		
		/**
		 * The order is required: records are parsed, then matched against the local tree starting
		 * from the root, and only then are the policy's group ids replaced.
		 */
		private void applyGroupSnapshot(policyData policy, JSONArray tagGroupInfo) throws JSONException
		{
			AccountService service = ServiceLocator.getAccountService(context);
			Map<Long, GroupRecord> groupRecords = parseGroups(tagGroupInfo);
			remapGroupTree(service.getDirectory(), GroupTree.getRootUid(), groupRecords);
			remapPolicyGroups(policy, groupRecords);
		}
		
		/**
		 * Keyed by exported category index. Entries missing either key are skipped, and a repeated
		 * index keeps the last name seen.
		 */
		private Map<Integer, CategoryRecord> parseCategories(JSONArray customCattagGroupInfo) throws JSONException
		{
			Map<Integer, CategoryRecord> categoryRecords = new HashMap<>();
			for(int i = 0; i < customCattagGroupInfo.length(); i++ )
			{
				JSONObject current = customCattagGroupInfo.getJSONObject(i);
				if (current.has("catname") && current.has("catindex"))
				{
					CategoryRecord record;
					if (categoryRecords.containsKey(current.getInt("catindex")))
					{
						record = categoryRecords.get(current.getInt("catindex"));
					}
					else
					{
						record = new CategoryRecord();
						categoryRecords.put(current.getInt("catindex"), record);
					}
					record.name = current.getString("catname");
				}
			}
			return categoryRecords;
		}
		
		/**
		 * For every local category, each record with exactly that name takes its index. Records
		 * with no match keep -1.
		 */
		private void resolveCategoryIndexes(Map<Integer, CategoryRecord> categoryRecords)
		{
			for(UrlCustomizationManager.CategoryInfo info: ServiceLocator.getUrlCategoryStore(context).getCategoryInfos())
			{
				for(CategoryRecord record: categoryRecords.values())
				{
					if( info.getName().equals(record.name) )
						record.catIndex = info.getCatIndex();
				}
			}
		}
		
		/**
		 * Field keys are parsed as integers, with 0 when a key does not parse. A key is swapped
		 * for the local index when its record resolved, and other keys stay as they were; values
		 * are never changed. For example, key "12" whose record resolved to local index 40 becomes
		 * "40". If two keys end at the same index, the one written later replaces the other.
		 */
		private void remapCategoryFields(policyData policy, Map<Integer, CategoryRecord> categoryRecords)
		{
			Map<String, String> remappedFields = new HashMap<>();
			Iterator<?> it = policy.fieldsGet().entrySet().iterator();
			while(it.hasNext())
			{
				Object o = it.next();
				if( !(o instanceof Map.Entry<?, ?>) )
					continue;
				
				Map.Entry<?, ?> e = (Map.Entry<?, ?>)o;
				if( !((e.getKey() instanceof String) && (e.getValue() instanceof String)) )
					continue;
				
				int catIndex = IntParser.parseOrDefault(0, (String)e.getKey());
				if( categoryRecords.containsKey(catIndex) && 
						categoryRecords.get(catIndex).catIndex != -1 )
				{
					remappedFields.put(Integer.toString( categoryRecords.get(catIndex).catIndex), (String)e.getValue());
				}
				else
				{
					remappedFields.put((String)e.getKey(), (String)e.getValue());
				}
			}
			
			policy.fieldsReset();
			for( Map.Entry<String, String> e : remappedFields.entrySet() )
			{
				policy.addField(e.getKey(), e.getValue());
			}
		}
		
		/**
		 * Applies the same translation to the SSL index list. Order is preserved, and unresolved
		 * indexes are kept unchanged.
		 */
		private void remapSslCategories(policyDataSSL policy, Map<Integer, CategoryRecord> categoryRecords)
		{
			List<Integer> remappedCategories = new ArrayList<>();
			for(Integer categoryIndex: policy.categoryIndexesGet())
			{
				if( categoryRecords.containsKey(categoryIndex) && 
						categoryRecords.get(categoryIndex).catIndex != -1)
				{
					remappedCategories.add(categoryRecords.get(categoryIndex).catIndex);
				}
				else
				{
					remappedCategories.add(categoryIndex);
				}
			}
			policy.categoryIndexesClear();
			for( Integer i: remappedCategories )
				policy.categoryIndexAdd(i);
		}
		
		private void applyCategorySnapshot(policyData policy, JSONArray categoryInfo) throws JSONException
		{
			Map<Integer, CategoryRecord> categoryRecords = parseCategories(categoryInfo);
			resolveCategoryIndexes(categoryRecords);
			remapCategoryFields(policy, categoryRecords);
		}
		
		private void applySslCategorySnapshot(policyDataSSL policy, JSONArray categoryInfo) throws JSONException
		{
			Map<Integer, CategoryRecord> categoryRecords = parseCategories(categoryInfo);
			resolveCategoryIndexes(categoryRecords);
			remapSslCategories(policy, categoryRecords);
		}
		
		/**
		 * Clears the existing block policies first. Each incoming policy then has its groups,
		 * categories, users and field values remapped, in that order. An incoming Default takes
		 * the local Default's database id, goes to add, and is not counted. Every other policy
		 * goes through update and counts as added. Afterwards the policy entries are reloaded, and
		 * a failed reload only adds a warning to the result.
		 */
		private JSONObject importBlockPolicies(JSONArray blockpolicies) throws JSONException
		{
			JSONObject result = new JSONObject();
			int removed = removePolicies("BLOCK");
			int added = 0;
			PolicyDataJson bpJsonWrapper = new PolicyDataJson.Builder<policyDataBlock>(new BlockJson(context))
					.setIncludeUsers(false).withOption("pretty_categories", Boolean.TRUE.toString()).build();
			for( int i = 0; i < blockpolicies.length(); i++ )
			{
				JSONObject current = blockpolicies.getJSONObject(i);
				
				policyDataBlock policy = (policyDataBlock) bpJsonWrapper.fromJson(current);

				if (current.has("groupsnapshot"))
				{
					applyGroupSnapshot(policy, current.getJSONArray("groupsnapshot"));
				}
				
				if (current.has("customcatsnapshot"))
				{
					applyCategorySnapshot(policy, current.getJSONArray("customcatsnapshot"));
				}
				
				removeUnknownUsers(policy);
				
				remapBlockFields(policy);
				
				// Looked up again for each policy inside the loop, after removePolicies has
				// already run.
				int databaseid = getDefaultPolicyId("BLOCK");
				if (isDefaultPolicy(policy) && databaseid != -1)
				{
					policy.databaseIdSet(databaseid);
					((BlockRepository) ServiceLocator.getPolicyData(context, "BLOCK")).add(policy);
				}
				else
				{
					((BlockRepository) ServiceLocator.getPolicyData(context, "BLOCK")).update(policy);
					added++;
				}
				
			}
			result.put("removed", removed);
			result.put("added", added);
			if( !ServiceLocator.getPluginView(context).getPolicyReloader().reloadPolicyEntries() )
				result.put("warning", "Policy saved but unable to reload urls to list.");
			return result;
		}

		/**
		 * Follows the same flow as the block import but has no category snapshot, no field value
		 * remap and no reload step.
		 */
		private JSONObject importContentPolicies(JSONArray contentpolicies) throws JSONException
		{
			JSONObject result = new JSONObject();
			int removed = removePolicies("BLOCK_CONTENT");
			int added = 0;
			BlockContentJson pcJsonWrapper = new BlockContentJson(context);
			for( int i = 0; i < contentpolicies.length(); i++ )
			{
				JSONObject current = contentpolicies.getJSONObject(i);
				
				policyDataBlockContent policy = pcJsonWrapper.fromJson(current);
				
				if (current.has("groupsnapshot"))
				{
					applyGroupSnapshot(policy, current.getJSONArray("groupsnapshot"));
				}
				
				removeUnknownUsers(policy);
				
				int databaseid = getDefaultPolicyId("BLOCK_CONTENT");
				if (isDefaultPolicy(policy) && databaseid != -1)
				{
					policy.databaseIdSet(databaseid);
					((PolicyContentRepository) ServiceLocator.getPolicyData(context, "BLOCK_CONTENT")).add(policy);
				}
				else
				{
					((PolicyContentRepository) ServiceLocator.getPolicyData(context, "BLOCK_CONTENT")).update(policy);
					added++;
				}
			}
			result.put("removed", removed);
			result.put("added", added);
			return result;
		}
		
		/**
		 * removePolicies also deletes the Default SSL policy, so every incoming policy, Default
		 * included, goes through update and counts as added.
		 */
		private JSONObject importSslPolicies(JSONArray sslpolicies) throws JSONException
		{
			JSONObject result = new JSONObject();
			int removed = removePolicies("SSL");
			int added = 0;
			PolicyJsonAdapter sslJsonWrapper = new PolicyJsonAdapter(context);
			for(int i = 0; i < sslpolicies.length(); i++)
			{
				JSONObject current = sslpolicies.getJSONObject(i);
				
				policyDataSSL policy = sslJsonWrapper.fromJson(current);
				
				if (current.has("groupsnapshot"))
				{
					applyGroupSnapshot(policy, current.getJSONArray("groupsnapshot"));
				}
				
				if( current.has("customcatsnapshot") )
				{
					applySslCategorySnapshot(policy, current.getJSONArray("customcatsnapshot"));
				}
				
				removeUnknownUsers(policy);
				
				SslPolicyStore repository = (SslPolicyStore) ServiceLocator.getPolicyData(context, "SSL");
				repository.update(policy);
				added++;
			}
			
			result.put("removed", removed);
			result.put("added", added);
			
			return result;
		}
		
		/**
		 * Returns only an error, with nothing changed, when "listversion" is missing or differs
		 * from the local plugin's version. The version comparison is skipped when no matching
		 * plugin config exists. Sections then apply in a fixed order, timeframe filters first,
		 * because the block import reads the uid mapping they fill. A section missing from the
		 * body leaves the local data for that section untouched.
		 */
		private JSONObject importPolicies(JSONObject body) throws JSONException
		{
			JSONObject result = new JSONObject();

			if (!body.has("listversion"))
			{
				result.put("error", "No List Version in policies message");
				return result;
			}
		
			Optional<pluginCfgData> optData = ServiceLocator.getPluginView(context).getPluginConfigs().stream().filter(e -> e.pluginGet().getPluginName().equals("Standard Wavecrest URL List")).findFirst();
			if (optData.isPresent() && (optData.get().getListVersion() != body.getInt("listversion")))
			{
				result.put("error", String.format("NetGuard Cloud List Version (%d) does not match Local NetGuard List Version (%d)", 
						optData.get().getListVersion(), body.getInt("listversion")));
				return result;
			}
			
			if (body.has("timeframefilters"))
			{
				result.put("timeframefilters", importTimeframeFilters(body.getJSONArray("timeframefilters")));
			}
			
			if (body.has("blockpolicies"))
			{
				result.put("blockpolicies", importBlockPolicies(body.getJSONArray("blockpolicies")));
			}
			
			if (body.has("contentpolicies"))
			{
				result.put("contentpolicies", importContentPolicies(body.getJSONArray("contentpolicies")));
			}
			
			if (body.has("sslpolicies"))
			{
				result.put("sslpolicies", importSslPolicies(body.getJSONArray("sslpolicies")));
			}
				
			return result;
		}
		
		/**
		 * An exception from any section stops the import. Changes already made by earlier sections
		 * stay in place, but the response then carries "error" and "error_trace" with no "results"
		 * and no "success".
		 */
		@Override
		public Response2 handle(JSONObject body)
		{
			JSONObject resp = new JSONObject();
			try
			{
				resp.put("results", importPolicies(body));
				resp.put("success", true);
			}
			catch (Exception e)
			{
				try
				{
					resp.put("error", e);
					resp.put("error_trace", String.format("%s::processJsonData::%s", handlerName, AppLogger.getStackTrace(e)));
				} catch (JSONException f)
				{ /* Do Nothing */}
			}
			return new JsonObjectMessage(resp);
		}

		/**
		 * Pairs this handler with the message type whose toJson produces the body it expects.
		 */
		public Class<? extends Response2> responseType() {
			return PolicyTransferMessage.class;
		}

	}	
}
