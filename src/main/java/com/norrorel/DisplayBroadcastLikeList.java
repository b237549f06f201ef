/*
 * Shows the users who liked one broadcast: the broadcastId extra selects the like records stored
 * locally, and an adapter is attached only when at least one record is found, so an empty result
 * leaves the list without one.
 */
package com.norrorel;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.norrorel.adapters.LikeListAdapter;
import com.norrorel.model.LikeModel;
import com.norrorel.utils.Utils;

import java.util.List;

public class DisplayBroadcastLikeList extends Activity {

	ListView likeUserList = null; 
	List<LikeModel> likeModelList = null ; 
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.displaylikelistlayout);
		// The starting intent must carry extras, since getExtras is used directly.
		String bID = getIntent().getExtras().getString("broadcastId");
		likeUserList = (ListView)findViewById(R.id.likeUserList);
		System.out.println("bID ****"+bID);
		likeModelList = Utils.getLikeManager(this).getLikeListById(bID);
		if(likeModelList.size() > 0){
			System.out.println("likeModelList  ****"+likeModelList.size());
			LikeListAdapter likeListAdapter  = new LikeListAdapter(this, likeModelList);
			likeUserList.setAdapter(likeListAdapter);
		}
	}
	
}
