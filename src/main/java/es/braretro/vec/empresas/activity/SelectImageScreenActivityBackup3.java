/*
 * Shows every image path found in the external MediaStore as a three-column grid and returns the
 * tapped one to the calling activity. onCreate builds the grid and its adapter first, then
 * loadImagesData fills the adapter with one LoadedImage per path. getView shows a transparent
 * placeholder for each cell and starts an AsyncTask that replaces it with a downsampled thumbnail.
 * onItemClick reads the path stored in the cell's tag, puts it in the result Intent under
 * IMAGE_PATH_KEY and finishes.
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

public class SelectImageScreenActivityBackup3 extends AutoConfigurationActivity implements
        AdapterView.OnItemClickListener {

    // Constant used as extra id
    public static final String IMAGE_PATH_KEY = "es.braretro.android.vec.particulares.activity.SelectImageScreenActivity.selectedImagePath";
	
    
    private static final int NUM_COLUMNS = 3;
    private GridView sdcardImages;
    private ImageAdapter imageAdapter;

    private Display display;

    private boolean stopProcessing = false;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws an exception.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.vf_layout_grid);
        display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        // Must run before loadImages, because loadImagesData adds photos to imageAdapter, which
        // setupViews creates.
        setupViews();

        // Set the Progress Bar Indeterminate
        setProgressBarIndeterminateVisibility(true);

        // Without mounted external storage no query is made, so the grid stays empty and only a
        // toast is shown.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            loadImages();
        } else {
        	Toast.makeText(this, getString(R.string.error_no_sdcard), Toast.LENGTH_SHORT).show();
        }
		// Inicializar dialogo que muestra que la aplicacion no es accesible
		showApplicationNotAvailableDialog((ViewGroup) findViewById(R.id.layout_main), !isApplicationAvailable());
    }
    
    /**
     * Each grid child comes from getView, which always makes an ImageView holding a bitmap set
     * through setImageBitmap, so the BitmapDrawable cast matches what the adapter produces.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        GridView grid = this.sdcardImages;
        int count = grid.getChildCount();
        ImageView v = null;
        for ( int i = 0; i < count; i++ ) {
            v = (ImageView) grid.getChildAt(i);
            ((BitmapDrawable)v.getDrawable()).setCallback(null);
        }
        if(v!=null)
        	registerForContextMenu(v);
    }

    private void setupViews() {
        sdcardImages = (GridView) findViewById(R.id.grid);
        sdcardImages.setNumColumns(NUM_COLUMNS);
        sdcardImages.setClipToPadding(false);
        sdcardImages.setOnItemClickListener(this);

        // Instance of ImageAdapter Class
        imageAdapter = new ImageAdapter(getApplicationContext());
        sdcardImages.setAdapter(imageAdapter);
        registerForContextMenu(sdcardImages);
    }

    private void loadImages() {
        loadImagesData();
    }

    @Override
    protected void onPause() {
        stopProcessing=true;
    	super.onPause();
    }
	
    private void loadImagesData() {
    	DebugLogger.getInstance().debug(getClass(), "loadImagesData()", "Getting image ids...");
        final String[] columns = { MediaStore.Images.Media.DATA };
        // Null selection, arguments and sort order ask for every external image, in the provider's
        // default order.
        final Cursor imagecursor = managedQuery(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);
        int image_column_index = 0;
        // Get column index
        while (imagecursor.moveToNext()) {
            image_column_index = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            String imagePath = imagecursor.getString(image_column_index);
            // Add the loaded photo
            imageAdapter.addPhoto(new LoadedImage(imagePath));
        }
        // The activity stops managing the cursor before it is closed, so it never tries to requery
        // a closed cursor later.
        stopManagingCursor(imagecursor);
        imagecursor.close();
        // Adapter changes reach the grid only through this notification; addPhoto itself does not
        // notify.
        imageAdapter.notifyDataSetChanged();
        DebugLogger.getInstance().debug(getClass(), "loadImagesData()", "Finished...");
    }

    class ImageAdapter extends BaseAdapter {
        private final ArrayList<LoadedImage> photos = new ArrayList<LoadedImage>();
        private final Context mContext;

        public ImageAdapter(Context context) {
            mContext = context;
        }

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

        /**
         * Each call builds a new ImageView and ignores convertView, so every call also starts a
         * new decoding task for its position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
        	DebugLogger.getInstance().debug(getClass(), "ImageAdapter.getView()", "Managing view position: "+position+", view: "+convertView);
            ImageView imageView = new ImageView(mContext);
            imageView.setTag("ImageView: "+position);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(2, 2, 2, 2);
            // Cells are square and sized to a third of the screen width minus a margin, for
            // example 480 px wide gives 480/3-10 = 150 px.
            final int size = display.getWidth()/3-10;
            
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.transparent);
			Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, size, size, true);
			// createScaledBitmap may return the same object when no scaling is needed, so the
			// source is recycled only when it is a different bitmap.
			if (scaledBmp != bmp) bmp.recycle();
			bmp=null;
            imageView.setImageBitmap(scaledBmp);
			
            // Carries the target view and position into the background task, so onPostExecute
            // knows which view to update.
            class ImageHolder {
            	ImageView imageView;
            	int position;
            }
            
            AsyncTask<ImageHolder, Void, Bitmap> imageLoaderTask = new AsyncTask<ImageHolder, Void, Bitmap>() {

            	ImageHolder imageHolder;
            	
                @Override
                protected Bitmap doInBackground(ImageHolder... params) {
                    imageHolder = params[0];

                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 16 decodes about one sixteenth of each dimension, e.g.
                    // 3200x2400 becomes about 200x150, before scaling to a size by size square.
                    options.inSampleSize = 16;

                    Bitmap bmp = BitmapFactory.decodeFile(photos.get(imageHolder.position)
                            .getImagePath(), options);
                    
                    Bitmap scaledBmp = null;
                    
                    // decodeFile returns null for a missing or unreadable file, so the task
                    // returns null and the placeholder stays.
                    if (bmp != null) {
                    	scaledBmp = Bitmap.createScaledBitmap(bmp, size, size, true);
                    	if (scaledBmp != bmp) bmp.recycle();
                    	bmp = null;
                    }
                
                    return scaledBmp;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    super.onPostExecute(result);
                    // Only a non-null thumbnail replaces the placeholder.
                    if (imageHolder.position == position && result != null) {
                        imageHolder.imageView.setImageBitmap(result);
                    }
                }
            };

            ImageHolder imageHolder = new ImageHolder();
            imageHolder.imageView = imageView;
            imageHolder.position = position;
            
            imageLoaderTask.execute(imageHolder);

            // Overwrites the earlier debug tag with the file path, which onItemClick later reads
            // as the selected image.
            imageView.setTag(photos.get(position).getImagePath());

            return imageView;
        }
    }
    
    private static class LoadedImage {
        String imagePath;

        LoadedImage(String imagePath) {
            this.imagePath = imagePath;
        }

        public String getImagePath() {
            return imagePath;
        }
    }

    /**
     * The tag cast to String relies on getView having set the path as the tag of every cell.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	DebugLogger.getInstance().debug(getClass(), "onItemClick()", "Processing selected image: "+v.getTag());
        Intent result = new Intent();
        result.putExtra(IMAGE_PATH_KEY, (String)v.getTag());
        setResult(RESULT_OK, result);
        this.finish();
    }

}
