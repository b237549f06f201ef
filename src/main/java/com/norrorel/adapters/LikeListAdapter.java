/*
 * Lists the users who reacted, showing a name and a reaction icon per row. The name comes from the
 * device contacts through Utils.getContactName, falling back to the user ID. The icon is chosen
 * from the numeric like type.
 */
package com.norrorel.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrorel.R;
import com.norrorel.model.LikeModel;
import com.norrorel.utils.Utils;

import java.util.List;

public class LikeListAdapter extends BaseAdapter {
	private Context context = null;
	private List<LikeModel> usersList = null;

	public LikeListAdapter(Context ctx, List<LikeModel> list) {
		context = ctx;
		this.usersList = list;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		
		if (view == null) {

			view = ((Activity) context).getLayoutInflater().inflate(R.layout.likelistitem, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) view.findViewById(R.id.likeName);
			viewHolder.likeTypeImg = (ImageView) view.findViewById(R.id.likeImage);

			view.setTag(viewHolder);
		} else {

			viewHolder = (ViewHolder) view.getTag();

		}
		System.out.println("usersList.get(position).getUserId()" +usersList.get(position).getUserId());
		String userID = usersList.get(position).getUserId();
		int type = usersList.get(position).getLikeType();
		String nameTobeAdd = Utils.getContactName(context, userID);
		// Falls back to the raw ID when no contact name is found or the name is empty.
		if (nameTobeAdd==null||nameTobeAdd.equalsIgnoreCase("")){
				nameTobeAdd = userID;
		}
		
		viewHolder.name.setText(nameTobeAdd);

		// Types 1, 2 and 3 select three drawables as the background; any other type leaves the
		// recycled row's background unchanged.
		if (type == 1) {
			viewHolder.likeTypeImg.setBackgroundResource(R.drawable.liked);
		} else if (type == 2) {
			viewHolder.likeTypeImg.setBackgroundResource(R.drawable.disliked);
		} else if (type == 3) {
			viewHolder.likeTypeImg.setBackgroundResource(R.drawable.concidered);
		}

		return view;
	}

	@Override
	public int getCount() {
		return usersList.size();
	}

	@Override
	public Object getItem(int position) {
		return usersList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	private class ViewHolder {
		public TextView name;
		public ImageView likeTypeImg;

	}
}
