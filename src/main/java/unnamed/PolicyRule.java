/*
 * Resolves the allowed and blocked filter ids of a policyDataBlock into a FilterIds holder, and
 * can be reset.
 */
package unnamed;

import wc.utils.policy.policyDataBlock;

public interface PolicyRule {
	FilterIds resolveAllowed(policyDataBlock data);
	FilterIds resolveBlocked(policyDataBlock data);
	void reset();

	/** Value-type holder for resolved Allowed and Blocked filter IDs.
	 *  A value of -1 means the filter is unset. */
	public static class FilterIds
	{
		/**
		 * Both ids start unset, and setting either one to -1 unsets it again.
		 */
		private int allowedId = -1;
		private int blockedId = -1;

		public int getAllowedId() { return allowedId; }
		public void setAllowedId(int id) { this.allowedId = id; }

		public int getBlockedId() { return blockedId; }
		public void setBlockedId(int id) { this.blockedId = id; }

		public boolean hasAllowedId() { return allowedId != -1; }
		public boolean hasBlockedId() { return blockedId != -1; }

		@Override
		public String toString() {
			// For example, allowedId 5 with blockedId -1 prints FilterIds{allowedId=5,
			// blockedId=none}.
			return "FilterIds{" +
				"allowedId=" + (hasAllowedId() ? allowedId : "none") +
				", blockedId=" + (hasBlockedId() ? blockedId : "none") +
				'}';
		}
	}
}
