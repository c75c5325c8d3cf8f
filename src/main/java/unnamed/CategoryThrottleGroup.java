package unnamed;

/**
 * Grouping strategy that groups the results by category.
 */
public class CategoryThrottleGroup implements GroupingStrategy {
	private static final String GROUP_NAME = "ThrottleGroupByCategories";

	/**
	 * Label resolver to find the category name for each ID.
	 */
	public static class CategoryIdLookup implements LabelResolver {
		private static final String LOOKUP_NAME = GROUP_NAME + "::CategoryIdLookup";

		private final PluginView categories;

		/**
		 * Create the category label resolver.
		 *
		 * @param deviceAddress Address to use for the current user.
		 */
		public CategoryIdLookup(final DeviceAddress deviceAddress) {
			categories = ServiceLocator.getPluginView(deviceAddress);
		}

		@Override
		public String resolve(final Long id) {
			// The long key is narrowed back to the int category index it was built from.
			return categories.getCategoryNameAt(id.intValue());
		}
	}

	@Override
	public long groupKey(final int catIndex, final long groupUid) {
		// groupUid is ignored, so all groups' results for a category share one key.
		return catIndex;
	}

	@Override
	public LabelResolver createLookup(final DeviceAddress deviceAddress) {
		return new CategoryIdLookup(deviceAddress);
	}

	@Override
	public String getLabel() {
		return "Categories";
	}

	@Override
	public int getKind() {
		return 0;
	}
}
