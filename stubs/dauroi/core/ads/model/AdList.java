package dauroi.core.ads.model;

/**
 * Stand-in for the maker's ads service: the list of promoted apps it answers.
 */
public class AdList {
	private final AdItem[] items;

	public AdList(AdItem[] items) {
		this.items = items;
	}

	public AdItem[] getItems() {
		return items;
	}
}
