/*
 * Presents every image listed in the MediaStore external images table as a thumbnail in a
 * three-column grid and returns the path of the tapped one. onCreate fills the adapter
 * synchronously with image ids through LoadImagesFromSDCard, but only when external storage is
 * mounted. Each cell first shows a transparent square, which a background AsyncTask then replaces
 * with the thumbnail for that id. On a tap, a second query over the same table reads the file path
 * at the tapped position. The activity then finishes with RESULT_OK and that path under
 * IMAGE_PATH_KEY. Both queries are unsorted, so the position matches the right row only if they
 * return rows in the same order.
 */
package es.braretro.vec.empresas.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import es.braretro.vec.empresas.R;
import es.braretro.vec.empresas.util.DebugLogger;

import java.util.ArrayList;

/**
 * Process all images retrieved from SD Card 
 * 
 */
public class SelectImageScreenActivityBackup2 extends AutoConfigurationActivity implements AdapterView.OnItemClickListener {

	/**
	 * Used for the grid's columns and as the divisor when sizing each cell.
	 */
	private static final int NUM_COLUMNS = 3;
	/** Image Key */
	public static final String IMAGE_PATH_KEY = "es.braretro.android.vec.particulares.activity.SelectImageScreenActivity.selectedImagePath";
	
	private ImageAdapter imageAdapter;
	private GridView sdcardImages;
	/**
	 * Captured in onCreate. getView and the loader task both use its width for cell size.
	 */
	private Display display;
	private boolean stopProcessing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This request has to come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.vf_layout_grid);

		// Has to be assigned before setupViews sets the adapter, since getView reads it.
		display = (((WindowManager) getSystemService(WINDOW_SERVICE))).getDefaultDisplay();
		setupViews();
		setProgressBarIndeterminateVisibility(true);
		
		// Without mounted storage, ids are not loaded, a toast is shown, and the grid stays empty.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			loadImages();
		} else {
			// TODO: Identify the issue - no SD card: mounting as USB storage or no SD card inserted
			Toast.makeText(this, getString(R.string.error_no_sdcard), Toast.LENGTH_SHORT).show();
		}
		
		// Check if application is available
		boolean notAvailable = true;
		if(isApplicationAvailable()) {
			notAvailable = false;
		}
		showApplicationNotAvailableDialog((ViewGroup)findViewById(R.id.layout_main), notAvailable);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		GridView grid = sdcardImages;
		// Detaches the callback of each visible cell's BitmapDrawable so it drops its reference to
		// the view. Every cell is an ImageView set through setImageBitmap, so the casts hold.
		int count = grid.getChildCount();
		ImageView v = null;
		for (int i = 0; i < count; i++) {
			v = (ImageView) grid.getChildAt(i);
			((BitmapDrawable) v.getDrawable()).setCallback(null);
		}
		if (v != null)
			registerForContextMenu(v);
	}

	private void setupViews() {
		sdcardImages = (GridView) findViewById(R.id.grid);

		sdcardImages.setNumColumns(NUM_COLUMNS);
		
		sdcardImages.setClipToPadding(false);

		sdcardImages.setOnItemClickListener(this);

		// The adapter begins empty, and loadImages populates it.
		imageAdapter = new ImageAdapter(getApplicationContext());
		sdcardImages.setAdapter(imageAdapter);
		registerForContextMenu(sdcardImages);
	}

	private void loadImages() {
		// execute is a plain method call, so the MediaStore query completes on the UI thread
		// inside onCreate.
		final LoadImagesFromSDCard imagesDownloader = new LoadImagesFromSDCard();
		imagesDownloader.execute();
	}

	@Override
	protected void onPause() {
		stopProcessing = true;
		super.onPause();
	}

	/**
	 * The grid position is reused as the row index of a fresh DATA query. For example, position 4
	 * moves the cursor to row 4 and returns that row's path. A null cursor leaves the activity
	 * open with no result set.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		DebugLogger.getInstance().debug(getClass(), "onItemClick()", "Processing selected image: " + v.getTag());
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
	    if(cursor != null) {
		    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    cursor.moveToPosition(position);
		    String imagePath = cursor.getString(column_index);
		    cursor.close();
		    DebugLogger.getInstance().debug(getClass(), "onItemClick()", "Image path: " + imagePath);
		    Intent data = new Intent();
			data.putExtra(IMAGE_PATH_KEY, imagePath);
			setResult(RESULT_OK, data);
			finish();
	    }
	}

	/**
	 * Stores the MediaStore id of the image shown in one cell.
	 */
	private static class LoadedImage {
		  LoadedImage(int id) {
		    imageId = id;
		  }

		  public int getImageId() {
			  return imageId;
		  }

		  private int imageId;
	}
	
	class ImageAdapter extends BaseAdapter {
		
		private final Context mContext;
		
	    public ImageAdapter(Context context) {
			super();
	        mContext = context;
	    }
	    
	    /**
	     * Filled in cursor order, one entry per row. getItemId gives back the position rather than
	     * the image id.
	     */
	    private final ArrayList<LoadedImage> photos = new ArrayList<LoadedImage>();
	  	  
	  public void addPhoto(LoadedImage photo) {
	    photos.add(photo);
	  }
	  

        public int getCount() {
            return photos.size();
        }

        public Object getItem(int position) {
            return photos.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            DebugLogger.getInstance().debug(getClass(), "ImageAdapter.getView()", "Managing view position: " + position + ", view: " + convertView);
        	// Builds a new ImageView and placeholder each time and ignores convertView.
        	ImageView imageView = new ImageView(mContext);

            imageView.setTag("ImageView: " + position);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(2,2,2,2);
            
    		// Create intermediate bitmap
    		int imageSize = display.getWidth()/NUM_COLUMNS - 10;
    		// Cell side is display width divided by three, minus 10, using integer division. For
    		// example, 720 px gives 720/3 - 10 = 230 px. The transparent resource is scaled to
    		// that square.
    		Bitmap intermediateBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.transparent);
    		Bitmap scaledIntermediateBitmap = Bitmap.createScaledBitmap(intermediateBitmap, imageSize, imageSize, true);
    		// createScaledBitmap may hand back its input, so the source is recycled only when a
    		// new bitmap came out.
    		if (scaledIntermediateBitmap != intermediateBitmap) intermediateBitmap.recycle();
    		imageView.setImageBitmap(scaledIntermediateBitmap);

            class ImageHolder {
            	ImageView imageView;
            	int position;
            }
            AsyncTask<ImageHolder, Void, Bitmap> imageLoaderTask = 
            	new AsyncTask<ImageHolder, Void, Bitmap>() {

            	private ImageHolder imageHolder;
            	
				@Override
				protected Bitmap doInBackground(ImageHolder... params) {
					Bitmap scaledBitmap = null;
					imageHolder = params[0];
					// Runs on the background thread. It looks up the MINI_KIND thumbnail by image
					// id and scales it to the placeholder's square.
					Bitmap bitmap = 
					MediaStore.Images
						.Thumbnails
							.getThumbnail(
									getContentResolver(),
									photos.get(imageHolder.position).getImageId(),
									MediaStore.Images.Thumbnails.MINI_KIND, null);
					int imageSize = display.getWidth()/NUM_COLUMNS - 10;
					if(bitmap != null) {
					    scaledBitmap = Bitmap.createScaledBitmap(bitmap, imageSize, imageSize, true);
					    if (scaledBitmap != bitmap) bitmap.recycle();
					}
					// Null when the thumbnail is missing, which keeps the placeholder.
					return scaledBitmap;
				}
				
				@Override
				protected void onPostExecute(Bitmap result) {
					super.onPostExecute(result);
					// The placeholder is replaced only by a non-null thumbnail.
					if(imageHolder.position == position && result != null) {
						imageHolder.imageView.setImageBitmap(result);
					}
				}
			};
			
			ImageHolder imageHolder = new ImageHolder();
			imageHolder.imageView = imageView;
			imageHolder.position = position;
			
			imageLoaderTask.execute(imageHolder);

            return imageView;
        }
	}

	class LoadImagesFromSDCard {

		/**
		 * Walks every row, adds its _ID to the adapter in order, then releases the cursor and
		 * notifies the grid so it requests cells. No rows means no cells.
		 */
		public void execute() {
			DebugLogger.getInstance().debug(getClass(), "LoadImagesFromSDCard.execute()", "Getting image ids...");

		    String[] projection = { MediaStore.Images.Media._ID };
		    Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
		    // Throws IllegalArgumentException when the column is absent from the projection.
		    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);;
		    
		    int size = cursor.getCount();

		    for(int i=0; i<size; i++) {
		    	cursor.moveToPosition(i);
		    	int imageID = cursor.getInt(column_index);
		    	imageAdapter.addPhoto(new LoadedImage(imageID));
		    }
		    // The activity stops managing the cursor first, so closing it leaves nothing tracked.
		    stopManagingCursor(cursor);
		    cursor.close();
		    imageAdapter.notifyDataSetChanged();
			
			DebugLogger.getInstance().debug(getClass(), "LoadImagesFromSDCard.execute()", "Finished...");
		}

	}
	
}
