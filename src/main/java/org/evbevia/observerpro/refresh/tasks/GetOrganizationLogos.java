/*
 * Downloads the logo and splash images of every saved organization. The main step turns each
 * non-null logo or splash URL into a Uri and queues the list as sub-tasks. Each sub-task fetches
 * the bytes through HttpUtil2 with the CACHE and MODIFY_TIME flags. The returned bytes are not
 * used here.
 */
package org.evbevia.observerpro.refresh.tasks;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.model.Organization;
import org.evbevia.observerpro.refresh.AbstractRefreshTask;
import org.evbevia.observerpro.util.EvbeviaUserUtil;
import org.evbevia.observerpro.util.HttpUtil2;

/**
 * Gets organization logo images.
 * <p>
 * This subclass uses sub-tasks and enableSubTasks().
 */
public class GetOrganizationLogos extends AbstractRefreshTask<Uri> {
	private static final String TAG = GetOrganizationLogos.class.getSimpleName();

	public GetOrganizationLogos(Context context) {
		super(context);
	}

	@Override
	protected int flags() {
		return FLAGS.NEEDS_NETWORK;
	}

	@Override
	public String message() {
		Context context = getContext();
		return context.getString(R.string.refresh_get_organization_logos);
	}

	@Override
	protected boolean doTaskInBackground() {
		Context context = getContext();

		List<Organization> organizations = EvbeviaUserUtil.getOrganizationList(context);
		List<Uri> uris = new ArrayList<>();
		// With no saved organization list, nothing is queued and sub-tasks are not enabled.
		// Otherwise each organization adds zero, one or two Uris; for example, three organizations
		// with both URLs give six sub-tasks. Duplicate URLs are not merged.
		if( organizations!=null ) {
			for( Organization organization : organizations ) {
				String logoUrl = organization.getLogoUrl();
				if( logoUrl!=null ) {
					Uri uri = Uri.parse(logoUrl);
					uris.add(uri);
				}
				String splashUrl = organization.getSplashUrl();
				if( splashUrl!=null ) {
					Uri uri = Uri.parse(splashUrl);
					uris.add(uri);
				}
			}

			enableSubTasks(uris.size(), true);
			queueSubTasks(uris);
		}

		return true;
	}

	@Override
	protected boolean doSubTaskInBackground(Uri uri) {
		Context context = getContext();

		HttpUtil2 httpUtil2 = new HttpUtil2(context);
		try {
			// A FileNotFoundException is swallowed and the sub-task still returns true. Any other
			// IOException, or an interrupt, is logged with the URL and fails the sub-task.
			httpUtil2.requestBytes(uri, HttpUtil2.FLAGS.CACHE | HttpUtil2.FLAGS.MODIFY_TIME);
		} catch (FileNotFoundException e) {
		} catch (IOException | InterruptedException e) {
			Log.d(TAG, e+", url="+uri);
			setErrorMessage("Fetch", e);
			return false;
		}
		return true;
	}
}
