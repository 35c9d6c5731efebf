package dauroi.core.ads.model;

/**
 * Stand-in for the maker's ads service: one promoted app.
 */
public class AdItem {
	private String name;
	private String[] details;
	private String link;
	private String appId;
	private String iconUrl;

	public String getName() {
		return name;
	}

	public String[] getDetails() {
		return details;
	}

	public String getLink() {
		return link;
	}

	public String getAppId() {
		return appId;
	}

	public String getIconUrl() {
		return iconUrl;
	}
}
