/*
 * Lists cameras from a DECameras collection, one row each, with a title, an optional description
 * and a subsidiary header on the first row of each group. The header logic compares each camera
 * with the one before it, so cameras of one subsidiary must be adjacent to share a header. Row
 * clicks go to the hosting DECamerasView, and setCameras swaps the collection and redraws.
 */
package com.zalrato.parents.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrato.parents.R;
import com.zalrato.parents.models.DECamera;
import com.zalrato.parents.models.DECameras;
import com.zalrato.parents.views.DECamerasView;

public class DECameraListAdapter extends BaseAdapter {
	private final Context context;
	private DECameras newCameras;

	public DECameraListAdapter(Context context) {
		this.context = context;
		// Starts with a collection built from the context until setCameras replaces it.
		this.newCameras = new DECameras(context);
	}

	@Override
	public int getCount() {
		return this.newCameras.getCamerasList().size();
	}

	@Override
	public Object getItem(int i) {
		return this.newCameras.getCamerasList().get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// check for reusable View
		View rowView = convertView;

		// inflate view if necessary
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.row_camera, parent, false);
		}
		DECamera camera = (DECamera) getItem(position);

		TextView textViewName = (TextView) rowView.findViewById(R.id.textViewName);
		textViewName.setText(camera.getListMainTitle());

		TextView textViewSubTitle = (TextView) rowView.findViewById(R.id.textViewSubTitle);
		textViewSubTitle.setText(camera.getDescription());
		// The subtitle is hidden when the description text is empty.
		textViewSubTitle.setVisibility(textViewSubTitle.getText().length() > 0 ? View.VISIBLE : View.GONE);
		
		// A header shows on the first row and wherever the subsidiary name differs from the row
		// above; for example, names A, A, B give headers on rows 0 and 2. The else branch hides
		// it, so a recycled row does not keep an old header.
		if (position == 0 || !camera.getSubsidiaryName().equals(((DECamera) getItem(position-1)).getSubsidiaryName())) {
			TextView subsidiaryHeader = (TextView) rowView.findViewById(R.id.subsidiaryHeaderTextView);
			subsidiaryHeader.setText(camera.getSubsidiaryName());
			subsidiaryHeader.setVisibility(View.VISIBLE);
		} else {
			TextView subsidiaryHeader = (TextView) rowView.findViewById(R.id.subsidiaryHeaderTextView);
			subsidiaryHeader.setVisibility(View.GONE);
		}
		// Attach a click listener to the view itself
		rowView.setOnClickListener(new View.OnClickListener() {
			// The row's context is cast to DECamerasView, so the adapter works only inside that
			// host; the captured position picks the camera.
			public void onClick(View view) {
				((DECamerasView)view.getContext()).onCameraPressed((DECamera)getItem(position));
			}
		});

		return rowView;
	}

	public final DECameras getCameras() {
		return newCameras;
	}

	public final void setCameras(DECameras newCameras) {
		this.newCameras = newCameras;
		// Redraws at once so the list reflects the new collection.
		this.notifyDataSetChanged();
	}
}
