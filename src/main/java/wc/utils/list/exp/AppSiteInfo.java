package wc.utils.list.exp;

import java.util.Optional;

/**
 * An application site of the list: its index, name, the category it belongs to, and the site it
 * is part of, if any.
 */
public class AppSiteInfo {
	private final int id;
	private final String name;
	private final int categoryIndex;
	private final boolean custom;
	private final AppSiteInfo parent;

	public AppSiteInfo(int id, String name, int categoryIndex, boolean custom, AppSiteInfo parent) {
		this.id = id;
		this.name = name;
		this.categoryIndex = categoryIndex;
		this.custom = custom;
		this.parent = parent;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getCategoryIndex() {
		return categoryIndex;
	}

	public boolean isCustom() {
		return custom;
	}

	public Optional<AppSiteInfo> getParent() {
		return Optional.ofNullable(parent);
	}

	@Override
	public String toString() {
		return "AppSiteInfo{id=" + id + ", name=" + name + ", categoryIndex=" + categoryIndex + ", custom=" + custom + "}";
	}
}
