/*
 * Fetches the ad list for the device language on a worker thread and picks the first item that
 * points neither at this app nor at an installed app. It also makes sure that item's icon is
 * cached on disk. Back on the main thread, applyResult hides the banner when nothing was picked.
 * Otherwise it fills the banner's icon, name and detail texts and installs a click handler that
 * opens the item's store page. selectedItem and imagePath are written in the background step and
 * read in applyResult.
 */
package pelveno.rarextractor.ads;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import dauroi.core.ads.AdsLoader;
import dauroi.core.ads.model.AdItem;
import dauroi.core.ads.model.AdList;
import dauroi.core.utils.ImageCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pelveno.rarextractor.PackageInstallReceiver;
import pelveno.rarextractor.R;

class BigAdsLoadTask extends AsyncTask<Void, AdList, AdList> {
	final BigAdsBanner banner;
	private List<Pair<String, String/*LocalPath*/>> imagePairs = new ArrayList<Pair<String, String>>();
	AdItem selectedItem = null;
	private String imagePath;

	BigAdsLoadTask(BigAdsBanner banner) {
		this.banner = banner;
	}

	@Override
    protected AdList doInBackground(Void... params) {
		return loadItem(params);
	}

	@Override
	protected void onPostExecute(AdList result) {
		handleResult(result);
	}

	@Override
	protected void onProgressUpdate(AdList... values) {
		handleProgress(values);
	}

	private void applyResult(AdList result) {
		// An empty or failed load, and a list with no eligible item, both end with the banner
		// hidden.
		if(result != null && result.getItems() != null && result.getItems().length > 0) {
				if(selectedItem == null) {
					banner.bannerView.setVisibility(View.GONE);
					return;
				}
				if(imagePath != null) {
					try {
						// Out-of-memory errors from decoding the icon are caught so the banner
						// still shows its texts.
						ImageLoader.load(banner.context, banner.iconView, imagePath);
					} catch(OutOfMemoryError err) {
						err.printStackTrace();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}

				banner.nameText.setText(selectedItem.getName());
				
				// Fills one or two detail lines depending on how many details the item has. With
				// no details, the detail views keep whatever text they already had.
				if(selectedItem.getDetails() != null && selectedItem.getDetails().length >= 2) {
					banner.firstDetailText.setText(selectedItem.getDetails()[0]);
					banner.secondDetailText.setText(selectedItem.getDetails()[1]);
				} else if(selectedItem.getDetails() != null && selectedItem.getDetails().length == 1) {
					banner.firstDetailText.setText(selectedItem.getDetails()[0]);
				}
				banner.bannerView.setVisibility(View.VISIBLE);
				final String packageName = selectedItem.getLink();
				banner.bannerView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Stores the item's link, not its app id, in PackageInstallReceiver's
							// static field before leaving the app.
							PackageInstallReceiver.pendingPackage = packageName;
							// If the market app can't be opened, open the item's link instead.
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://details?id=" + selectedItem.getAppId()));
								banner.context.startActivity(intent);
							} catch(Exception ex) {
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(selectedItem.getLink()));
									banner.context.startActivity(intent);
								} catch(Exception e) {
									e.printStackTrace();
									Toast.makeText(banner.context, banner.context.getString(R.string.not_found), Toast.LENGTH_SHORT).show();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Log click.
						banner.logClick("home/clicked_bigd_ads");
					}
				});
		} else {
			banner.bannerView.setVisibility(View.GONE);
		}
	}

	protected AdList loadItem(Void... params) {
		AdList result = null;
		try {
			result = AdsLoader.loadAds(Locale.getDefault().getLanguage());
			if(result != null && result.getItems() != null && result.getItems().length > 0) {
				// The installed-app scan runs once and is reused by later tasks until
				// BigAdsBanner.clearInstalledApps resets it.
				if (BigAdsBanner.installedApps == null)
				BigAdsBanner.installedApps = BigAdsBanner.getInstalledApps(banner.context);

				for (int i = 0; i < result.getItems().length; i++) {
					if (result.getItems()[i].getLink() != null
							&& !result.getItems()[i].getLink().contains(banner.context.getPackageName())
							&& !banner.containsPackage(BigAdsBanner.installedApps, result.getItems()[i].getLink())) {
						selectedItem = result.getItems()[i];
						break;
					}
				}

				// The icon file name is derived from the URL, so the same URL always maps to the
				// same .png in the cache directory. An existing non-empty file is reused and the
				// download is skipped.
				if (selectedItem != null && selectedItem.getIconUrl() != null && selectedItem.getIconUrl().length() > 0) {
					imagePath = ImageCacheUtils.cacheDir.concat("/").concat(ImageCacheUtils.toFileName(selectedItem.getIconUrl())).concat(".png");
					File cachedImagePath = new File(imagePath);
					if(cachedImagePath.exists() && cachedImagePath.length() > 0) {
						Pair<String, String> pair = new Pair<String, String>(selectedItem.getIconUrl(), imagePath);
						imagePairs.add(pair);
						return result;
					}

					// Download this image.
					ImageCacheUtils.download(selectedItem.getIconUrl(), imagePath);
				}
			}
		} catch(Exception ex) {
			// Any failure, including one in the icon download, discards the whole list, so
			// applyResult hides the banner.
			ex.printStackTrace();
			result = null;
		}

		return result;
	}

	protected void handleResult(AdList result) {
		super.onPostExecute(result);
		applyResult(result);
	}

	protected void handleProgress(AdList... values) {
		super.onProgressUpdate(values);
		if(values == null || values.length <= 0) {
			return;
		}
		applyResult(values[0]);
	}
}
