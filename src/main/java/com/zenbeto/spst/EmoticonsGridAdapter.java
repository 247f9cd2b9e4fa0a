/*
 * Each grid cell is an ImageView showing a bitmap decoded from the asset at "emoticons/" plus its
 * path. A tap passes that path and its position to the KeyClickListener. The pager builds one
 * adapter per page from a slice of the full list, so the position counts from the start of the
 * slice, not the whole set.
 */
package com.zenbeto.spst;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * One page of the emoticon picker: the images of assets/emoticons/ named by paths.
 */
public class EmoticonsGridAdapter extends BaseAdapter {

	public interface KeyClickListener {
		void keyClickedIndex(String index, int pos);
	}

	private Context context;
	private ArrayList<String> paths;
	private KeyClickListener listener;

	public EmoticonsGridAdapter(Context context, ArrayList<String> paths,
			KeyClickListener listener) {
		this.context = context;
		this.paths = paths;
		this.listener = listener;
	}

	public int getCount() {
		return paths.size();
	}

	public String getItem(int position) {
		return paths.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled cell from the grid is reused, and a new one is inflated only when none is
		// offered. The cast assumes emoticons_item has an ImageView as its root.
		ImageView image = (ImageView) convertView;
		if (image == null) {
			image = (ImageView) LayoutInflater.from(context).inflate(
					R.layout.emoticons_item, parent, false);
		}
		final String path = paths.get(position);
		try {
			// An asset that is missing or unreadable is only logged, and the cell keeps whatever
			// bitmap it had before.
			InputStream in = context.getAssets().open("emoticons/" + path);
			image.setImageBitmap(BitmapFactory.decodeStream(in));
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The listener is set again on every bind so that a recycled cell reports its current path
		// and position, not the ones it was first built with.
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.keyClickedIndex(path, position);
			}
		});
		return image;
	}
}
