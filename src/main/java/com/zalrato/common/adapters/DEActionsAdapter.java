/*
 * Supplies list rows for named actions, each with a rounded icon. Callers fill the list with
 * addAction, using either a drawable resource id or a DEImage. getView then inflates
 * row_action_item, writes the name and picks the icon source for the row.
 */
package com.zalrato.common.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrato.common.R;
import com.zalrato.common.file.DEImage;

import java.util.ArrayList;

public class DEActionsAdapter extends BaseAdapter{
	
	/**
	 * Order of addition is row order, and adapter positions index this list directly.
	 */
	private ArrayList<DEActionItem> actions;
	
	public DEActionsAdapter() {
		actions = new ArrayList<DEActionItem>();
	}
	
	public void clearActions() {
		this.actions.clear();
	}
	
	/**
	 * Leaves image null; getView uses iconId only when it is above zero, so passing 0 gives a
	 * transparent icon.
	 */
	public void addAction(String name, int iconResourceId) {
		DEActionItem action = new DEActionItem();
		action.name = name;
		action.iconId = iconResourceId;
		actions.add(action);
	}
	
	/**
	 * Leaves iconId at 0, so getView falls through to this image; a DEImage without a bitmap also
	 * shows as transparent.
	 */
	public void addAction(String name, DEImage diImage) {
		DEActionItem action = new DEActionItem();
		action.name = name;
		action.image = diImage;
		actions.add(action);
	}
	
	
	@Override
	public int getCount() {
		return actions.size();
	}

	@Override
	public Object getItem(int position) {
		// A position at or past the end yields null, and getView then returns convertView without
		// binding it.
		if(actions.size() > 0 && actions.size()>position) {
			return actions.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

	    Context context = parent.getContext();

	    DEActionItem actionItem = (DEActionItem) getItem(position);

	    if(actionItem != null) {

	        // Reuses a recycled row when the list passes one; inflating with attachToRoot false
	        // leaves attaching the row to the list.
	        if (convertView == null) {
	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.row_action_item, parent, false);
	        }

            if(convertView != null) {
                TextView name = convertView.findViewById(R.id.action_name);
                name.setText(actionItem.name);
                ImageView image = convertView.findViewById(R.id.action_icon);
                if (image != null) {
                    // A resource icon takes precedence when both sources are set; its bitmap is
                    // wrapped in a new DEImage only to get the rounded form.
                    if (actionItem.iconId > 0) {
                        Bitmap myImage = BitmapFactory.decodeResource(convertView.getResources(), actionItem.iconId);
                        DEImage _image = new DEImage();
                        _image.setBitmapImage(myImage);
                        image.setImageBitmap(_image.getRoundedShapeBitmapImage());
                    } else if (actionItem.image != null && actionItem.image.getBitmapImage() != null) {
                        image.setImageBitmap(actionItem.image.getRoundedShapeBitmapImage());
                    } else {
                        // A recycled row would otherwise keep the previous row's icon.
                        image.setImageResource(android.R.color.transparent);
                    }
                }
            }

	    }

	    return convertView;

	}
	
	private class DEActionItem {
		public String name;
		public DEImage image;
		int iconId;
	}
	
	/**
	 * Unlike getItem, this also rejects negative positions, returning null for any index outside 0
	 * to size-1.
	 */
	public String getActionText(int position) {
		if((position >= 0) && (position < this.actions.size())){
			return this.actions.get(position).name;
		}
		else
			return null;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		// Every row uses the same layout, so a single view type lets the list recycle any row for
		// any position.
		return 1;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int position) {
		return 0;
	}
}
