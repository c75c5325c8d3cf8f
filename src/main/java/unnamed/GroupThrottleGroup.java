package unnamed;

/**
 * Grouping strategy that groups the results by group ID.
 */
public class GroupThrottleGroup implements GroupingStrategy {
	private static final String GROUP_NAME = "ThrottleGroupByGroups";

	/**
	 * Label resolver to find the group name for each ID.
	 */
	public static class GroupIdLookup implements LabelResolver {
		private static final String LOOKUP_NAME = GROUP_NAME + "::GroupIdLookup";

		private final GaiDirectInterfaceWrapper groups;

		/**
		 * Create the group label resolver.
		 *
		 * @param deviceAddress Address to use for the current user.
		 */
		public GroupIdLookup(final DeviceAddress deviceAddress) {
			groups = new GaiDirectInterfaceWrapper(ServiceLocator.getAccountService(deviceAddress));
		}

		@Override
		public String resolve(final Long id) {
			final GaiUser group = groups.getNodeByUid(id.longValue());

			// Unknown ids and nodes that are not groups both resolve to "Invalid Group <id>"
			// rather than null.
			return (group != null && group.isGroup()) ?
				group.toListboxString(groups.getUserCount(group.getUid())) :
				("Invalid Group " + id);
		}
	}

	@Override
	public long groupKey(final int catIndex, final long groupUid) {
		// catIndex is ignored, so all categories for a group share one key.
		return groupUid;
	}

	@Override
	public LabelResolver createLookup(final DeviceAddress deviceAddress) {
		return new GroupIdLookup(deviceAddress);
	}

	@Override
	public String getLabel() {
		return "Groups";
	}

	@Override
	public int getKind() {
		// Must differ from CategoryThrottleGroup's kind 0 so the two strategies can be told apart.
		return 1;

	}
}
