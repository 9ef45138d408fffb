/*
 * Lists the groups that PeopleFacade returns, one row per group, each showing its name, its
 * assigned contact count and an image loaded off the UI thread. Tapping a row starts
 * EditGroupActivity with that group as an extra. The new-group button starts
 * CreateNewGroupActivity. Both activities are started for a result. Whenever either returns,
 * onActivityResult fetches the groups again and refills the adapter, so changes made there show
 * here without recreating the screen.
 */
package es.braretro.vec.empresas.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.braretro.vec.empresas.R;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.facade.PeopleFacade;
import es.braretro.vec.empresas.model.Group;
import es.braretro.vec.empresas.util.DebugLogger;
import es.braretro.vec.empresas.util.ImageHelper;

import java.util.ArrayList;
import java.util.List;

public class ManageGroupsActivity extends AutoConfigurationActivity {

	/**
	 * Request codes for startActivityForResult. onActivityResult does not check them and refreshes
	 * the list for either one.
	 */
	private static final int ON_EDIT_GROUP = 1;
	private static final int ON_NEW_GROUP = 0;
	/**
	 * After a refresh this field points to the newly fetched list, while the adapter keeps filling
	 * the list it was built with. Both hold the same groups in the same order, and the item click
	 * listener relies on that.
	 */
	private List<Group> groups;
	private es.braretro.vec.empresas.activity.ManageGroupsActivity.GroupsListAdapter groupsListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.manage_groups_view);
		
		TextView mainTitle = (TextView)findViewById(R.id.mainTitle);
		mainTitle.setText(getString(R.string.mygroups));
		
		// Must be loaded before the adapter is built. If the facade fails, this is an empty list
		// and the screen shows no rows.
		groups = getGroups();
		ListView listView = (ListView)findViewById(R.id.mglistview);

		groupsListAdapter = new GroupsListAdapter(this, R.layout.mg_groups_list, groups);

		listView.setAdapter(groupsListAdapter); 
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				Group group = groups.get(position);
				onEditGroup(group);
			}
		});

		Button newGroupBtn = (Button)findViewById(R.id.newGroupBtn);
		newGroupBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onNewGroup();
			}
		});
		
		// Check if application is available
		showApplicationNotAvailableDialog((ViewGroup)findViewById(R.id.layout_main), !isApplicationAvailable());
	}

	private void onNewGroup() {
		Intent createNewGroupIntent = new Intent(ManageGroupsActivity.this, CreateNewGroupActivity.class);
		startActivityForResult(createNewGroupIntent, ON_NEW_GROUP);
	}
	
	private void onEditGroup(Group group) {
		Intent editGroupIntent = new Intent(ManageGroupsActivity.this, EditGroupActivity.class);
		// Intent extras accept only Serializable or Parcelable objects, so Group has to be one of
		// them.
		editGroupIntent.putExtra("group", group);
		startActivityForResult(editGroupIntent, ON_EDIT_GROUP);
	}

	/**
	 * Runs the facade query on the calling thread. An EasyConferenceException is logged and
	 * replaced by an empty list, so callers get no exception from it.
	 */
	private List<Group> getGroups() {
		List<Group> groups;

		PeopleFacade pFac = new PeopleFacade(ManageGroupsActivity.this);
		
		try {
			groups = pFac.getGroups();
		}
		catch (EasyConferenceException ece) {
			DebugLogger.getInstance().error(getClass(), "getGroups()", ece.getMessage(), ece);
			groups = new ArrayList<Group>(0);
		}

		return groups;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugLogger.getInstance().debug(getClass(), "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")",
				"Updating groups list");
		// Runs on every return from a launched activity, whatever the requestCode, resultCode or
		// data, including a cancelled edit.
		groups = getGroups();
		// Clears and re-adds through the same adapter, so the ListView stays bound to it.
		// notifyDataSetChanged then redraws the rows.
		groupsListAdapter.clear();
		for (Group g : groups) {
			groupsListAdapter.add(g);
		}
		groupsListAdapter.notifyDataSetChanged();
	}

	/**
	 * Adapter class to show each group's name, number of assigned contacts and image
	 *
	 */
	class GroupsListAdapter extends ArrayAdapter<Group> {

		private List<Group> groups;
		private Context context;

		public GroupsListAdapter(Context context, int textViewResourceId, List<Group> groups) {
			super(context, textViewResourceId, groups);
			this.groups = groups;
			this.context = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored, so each call also
			// starts a new image load.
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = vi.inflate(R.layout.mg_groups_list_item, null);

			Group group = groups.get(position);
			if (group != null) {
				TextView tv = (TextView) v.findViewById(R.id.group_name);
				ImageView iv = (ImageView)v.findViewById(R.id.group_icon);
				// The default group icon shows at once, and the background task may replace it
				// later.
				iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_listitem_group_big));
				
				if(tv != null) {
					tv.setText(groups.get(position).getName() + " (" + groups.get(position).getAssignedContactsNumber() + ")");
				}

				// The default icon's bounds set the target size of the group image, so the loaded
				// picture matches the placeholder.
				Rect iconRect = ImageHelper.getDrawableBounds(context, R.drawable.ic_listitem_group_big);
				
				class ImageHolder {
					ImageView imageView;
					int position;
				}
				
				AsyncTask<ImageHolder, Void, Bitmap> imageLoaderTask =
					new AsyncTask<ImageHolder, Void, Bitmap>() {
	
					private ImageHolder imageHolder;
	
					@Override
					protected Bitmap doInBackground(ImageHolder... params) {
						imageHolder = params[0];
						BitmapFactory.Options bfo = new BitmapFactory.Options();
						// inSampleSize 4 decodes at a quarter of the width and height, which cuts
						// memory before scaling.
						bfo.inSampleSize = 4;
						bfo.outWidth=254;
						bfo.outHeight=254;
						
						// Runs on the background thread, so the facade lookup does not block the
						// list. The path is cached on the Group object, and if the lookup fails it
						// stays null.
						if(group.getImagePath() == null) {
							PeopleFacade pFac = new PeopleFacade(context);
							try {
								group.setImagePath(pFac.getGroupImagePath(group.getId()));
							} catch (EasyConferenceException ece) {
								// Nothing, just process default group
							}
						}
						Bitmap groupImage = BitmapFactory.decodeFile(group.getImagePath(), bfo);
						
						// A width or height of zero falls back to 64. For example, icon bounds of
						// 0x48 give a 64x48 bitmap. The image is scaled, then oriented using its
						// file path, then given rounded corners with argument 10.
						if(groupImage != null) {
							int imageWidth = 64;
							int imageHeight = 64;
							if(iconRect.width() > 0) imageWidth = iconRect.width();
							if(iconRect.height() > 0) imageHeight = iconRect.height();
							Bitmap groupImage2 = Bitmap.createScaledBitmap(groupImage, imageWidth, imageHeight, true);
							// createScaledBitmap returns the source itself when the size already
							// matches, so the source is recycled only when a new bitmap was made.
							if (groupImage2 != groupImage) groupImage.recycle();
							Bitmap groupImage3 = ImageHelper.getImageVerticalOriented(groupImage2, group.getImagePath());
							groupImage2.recycle();
							Bitmap roundedCornerBitmapWithBorder = ImageHelper.getRoundedCornerBitmapWithBorder(groupImage3, 10);
							groupImage3.recycle();
							return roundedCornerBitmapWithBorder;
						} else {
							return null;
						}
					}
	
					@Override
					protected void onPostExecute(Bitmap result) {
						super.onPostExecute(result);
						// A null result leaves the default icon in place.
						if(imageHolder.position == position && result != null)
							imageHolder.imageView.setImageBitmap(result);
					}
					
				};
				
				ImageHolder imageHolder = new ImageHolder();
				imageHolder.imageView = iv;
				imageHolder.position = position;
				
				imageLoaderTask.execute(imageHolder);
			}

			return v;
		}
	}
}
