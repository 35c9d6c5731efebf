package dauroi.core.ads;

import dauroi.core.ads.model.AdItem;
import dauroi.core.ads.model.AdList;

/**
 * Stand-in for the maker's own ads service, which can't be had here: it answers an empty list, as with no network.
 */
public class AdsLoader {

	public static AdList loadAds(String language) {
		return new AdList(new AdItem[0]);
	}
}
