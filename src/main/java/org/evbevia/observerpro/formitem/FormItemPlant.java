/*
 * Implements a form field holding a plant's scientific name, shown with a photo and displayed with
 * its common name. Clicking the item sends the current project's plant list and the current value
 * to the activity's PlantHelper. The chosen name comes back through onPlantResult, and setValue
 * stores it and then loads the matching photo.
 */
package org.evbevia.observerpro.formitem;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.List;

import org.evbevia.observerpro.BaseActivity;
import org.evbevia.observerpro.R;
import org.evbevia.observerpro.data.PlantPhotos;
import org.evbevia.observerpro.model.Project;
import org.evbevia.observerpro.modules.PlantHelper;
import org.evbevia.observerpro.util.EvbeviaUserUtil;

public class FormItemPlant extends FormItem implements
		PlantHelper.PlantResultListener
{
	private static final String TAG = FormItemPlant.class.getSimpleName();

	private final Context mContext;
	private final PlantHelper mPlantHelper;

	public FormItemPlant(Context context)
	{
		super(context, R.layout.form_plant);

		mContext = context;
		final BaseActivity baseActivity;
		int requestCode = 0;
		if (mContext instanceof BaseActivity)
		{
			baseActivity = (BaseActivity)mContext;
			mPlantHelper = baseActivity.getPlantHelper();
			// The request code links this item to its own results when a form has several plant
			// items.
			requestCode = mPlantHelper.allocRequestCode();
			mPlantHelper.setPlantResultListener(requestCode, this);
		}
		else
		{
			baseActivity = null;
			mPlantHelper = null;
		}

		// Copied into a final local so the click listener can capture it; it stays 0 when the
		// context is not a BaseActivity.
		final int fRequestCode = requestCode;
		getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (mPlantHelper == null)
					throw new IllegalStateException("bad plant helper");

				String projectId = EvbeviaUserUtil.getProjectId(mContext);
				Project project = EvbeviaUserUtil.getProject(mContext, projectId);
				// Without a project, both the plant list and its name are passed as null.
				List plantList = project != null ? project.getPlantList() : null;
				String plantListName = project != null ? project.getPlantListName() : null;
				mPlantHelper.fetch(fRequestCode, baseActivity,
						plantList, plantListName, getValue());
			}
		});
	}

	@Override
	public void setValue(String value)
	{
		// The value is stored first; the photo lookup then runs on the same value.
		super.setValue(value);

		ImageView imageView = getView().findViewById(R.id.photo);
		Bitmap bitmap = null;
		if (value != null)
		{
			String photoId = PlantHelper.getPhotoId(mContext, value);
			PlantPhotos plantPhotos = new PlantPhotos(mContext);
			bitmap = plantPhotos.get(photoId).getBitmap();
		}

		// A null value, or a photo with no bitmap, shows the blank placeholder colour instead.
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
		else
			imageView.setImageResource(R.color.form_image_blank);
	}

	@Override
	public String getDisplayValue()
	{
		// Display scientific name and common name, with no truncation.
		String value = getValue();
		String commonName = PlantHelper.getCommonName(mContext, value);
		// The scientific name is put in italic tags; the common name is appended in parentheses
		// only when it is non-empty.
		StringBuilder sb = new StringBuilder()
				.append("<i>").append(value).append("</i>");
		if (commonName != null && !commonName.isEmpty())
			sb.append(" (").append(commonName).append(")");
		return sb.toString();
	}

	@Override
	public void onPlantResult(String scientificName) {
		// The picked name replaces the value and refreshes the photo through setValue.
		Log.d(TAG, "onPlantResult: '" + scientificName + "'");
		setValue(scientificName);
	}

	@Override
	public void onPlantError(String message) {
		Log.w(TAG, "onPlantError: " + message);
		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
	}
}
