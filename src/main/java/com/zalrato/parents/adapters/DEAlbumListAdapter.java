/*
 * Backs a list with DEAlbum items held in an internal list that only grows through addAlbumList,
 * each call redrawing the list. getView reuses a recycled row when given one, lets the album load
 * its own image into it, and sets the progress bar and play mark from the album's MIME type and
 * download state.
 */
package com.zalrato.parents.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalrato.parents.R;
import com.zalrato.parents.models.DEAlbum;

import java.util.ArrayList;

/**
 * Photos and videos of one album post. A video row shows its thumbnail with a play mark, and a
 * progress bar while the video is being downloaded.
 */
public class DEAlbumListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<DEAlbum> albumList = new ArrayList<>();

    public DEAlbumListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return albumList.size();
    }

    @Override
    public Object getItem(int position) {
        return albumList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, matching the append-only list.
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_album_item, parent, false);
        }

        DEAlbum album = (DEAlbum) getItem(position);

        ImageView imageViewAlbum = (ImageView) rowView.findViewById(R.id.imageViewAlbum);
        ImageView imageViewPlay = (ImageView) rowView.findViewById(R.id.imageViewAlbumPlay);
        ProgressBar progressAlbum = (ProgressBar) rowView.findViewById(R.id.progressAlbum);

        // A recycled row keeps the previous bitmap until this album's image is loaded.
        imageViewAlbum.setImageDrawable(null);
        album.putInImageView(imageViewAlbum);

        // A substring test, so any MIME type containing video, such as video/mp4, counts as a
        // video.
        boolean isVideo = album.getMimeType().contains("video");
        // Progress shows whenever a download runs; the play mark shows only for a video that is
        // not downloading, so the two never appear together.
        progressAlbum.setVisibility(album.isDownloadingVideo() ? View.VISIBLE : View.GONE);
        imageViewPlay.setVisibility(isVideo && !album.isDownloadingVideo() ? View.VISIBLE : View.GONE);

        return rowView;
    }

    public final void addAlbumList(DEAlbum album) {
        albumList.add(album);
        // Each single add redraws the list, so adding ten albums causes ten refreshes.
        notifyDataSetChanged();
    }
}
