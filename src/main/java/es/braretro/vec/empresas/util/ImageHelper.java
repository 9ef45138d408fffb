/*
 * Static bitmap helpers for contact and group images: clipping a bitmap to rounded corners with a
 * border, reading a drawable resource's size, turning a photo upright from its EXIF orientation,
 * carving a rounded notch into an image's bottom-right corner, and drawing a small image onto a
 * bitmap's bottom-right corner. Returned bitmaps are new ARGB_8888 bitmaps, but
 * overlayImagesForShortcut and getCropedShortcutImage also draw on the bitmap passed in, which
 * must therefore be mutable. The methods share no state.
 */
package es.braretro.vec.empresas.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;

import java.io.IOException;

public class ImageHelper {


    /**
     * Gives the same result as getRoundedCornerBitmapWithBorder(bitmap, pixels): a light gray
     * border two pixels wide, with pixels as the corner radius.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {

        Bitmap output = Bitmap.createBitmap(
                            bitmap.getWidth(),
                            bitmap.getHeight(),
                            Bitmap.Config.ARGB_8888
                        );
        Canvas canvas = new Canvas(output);
     
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;
     
        paint.setAntiAlias(true);
        // The output starts fully transparent, so areas outside the rounded rectangle stay clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // Any opaque color works, because this shape only serves as a mask for the next draw.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
     
        // SRC_IN keeps source pixels only where something is already drawn, which clips the bitmap
        // to the rounded rectangle; drawing the bitmap before the mask would leave square corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);


        // Draw border around photo
        Paint borderPainter = new Paint();
        borderPainter.setColor(Color.LTGRAY);
        borderPainter.setStyle(Paint.Style.STROKE);
        borderPainter.setAntiAlias(true);
        borderPainter.setStrokeWidth(2);
        // The stroke is centered on the rectangle's edge, so about half of its width falls outside
        // the bitmap and is cut off.
        canvas.drawRoundRect(rectF, roundPx, roundPx, borderPainter);

     
        return output;

    }


    public static Bitmap getRoundedCornerBitmapWithBorder(Bitmap bitmap, int pixels) {

        // Uses a light gray border.
        return getRoundedCornerBitmapWithBorder(bitmap, pixels, Color.LTGRAY);

    }


    public static Bitmap getRoundedCornerBitmapWithBorder(Bitmap bitmap, int pixels, int color) {

        // Uses a border two pixels wide.
        return getRoundedCornerBitmapWithBorder(bitmap, pixels, color, 2);

    }


    public static Bitmap getRoundedCornerBitmapWithBorder(Bitmap bitmap, int pixels, int color, int borderWidth) {

        Bitmap output = Bitmap.createBitmap(
                            bitmap.getWidth(),
                            bitmap.getHeight(),
                            Bitmap.Config.ARGB_8888
                        );
        Canvas canvas = new Canvas(output);
     
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;
     
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
     
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);


        // Draw border around photo
        Paint borderPainter = new Paint();
        borderPainter.setColor(color);
        borderPainter.setStyle(Paint.Style.STROKE);
        borderPainter.setAntiAlias(true);
        borderPainter.setStrokeWidth(borderWidth);
        canvas.drawRoundRect(rectF, roundPx, roundPx, borderPainter);

     
        return output;

    }


    public static Rect getDrawableBounds(Context context, int resourceId){

        // The whole resource is decoded just to read its width and height; the bounds start at the
        // origin.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), resourceId);

        Rect bounds = new Rect(0, 0, icon.getWidth(), icon.getHeight());

        return bounds;

    }


    public static Bitmap getImageVerticalOriented(Bitmap groupImage, String imagePath){

        DebugLogger.getInstance().debug(
                    ImageHelper.class, "getImageVerticalOriented()",
                    "Managing image orientation..."
                );

        int imgOrientation = 0;
        try {

            ExifInterface ei = new ExifInterface(imagePath);
            // If the EXIF data cannot be read, the orientation stays 0 and the image is not
            // rotated.
            imgOrientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, imgOrientation);

        } catch (IOException ioe){

            DebugLogger.getInstance().warning(
                        ImageHelper.class, "getImageVerticalOriented()",
                        "Image exif information not available: " + ioe.getMessage()
                    );
        }

        float rotation = 0;
        // Only the three rotation values turn the image; any other value, mirrored ones included,
        // leaves the rotation at 0.
        if (imgOrientation == ExifInterface.ORIENTATION_ROTATE_90) rotation = 90;
        else if (imgOrientation == ExifInterface.ORIENTATION_ROTATE_180) rotation = 180;
        else if (imgOrientation == ExifInterface.ORIENTATION_ROTATE_270) rotation = 270;
        
        DebugLogger.getInstance().debug(
                    ImageHelper.class, "getImageVerticalOriented()",
                    "Image orientation: " + imgOrientation + " -> rotation: " + rotation
                );

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        final Matrix matrix = new Matrix();
        // Example: 400x300 turned 90 degrees about (200,150) maps to left 50, top -50, right 350,
        // bottom 350, so the output is 300x400.
        matrix.setRotate(rotation, groupImage.getWidth() / 2, groupImage.getHeight() / 2);
        RectF rectF = new RectF(0, 0, groupImage.getWidth(), groupImage.getHeight());
        matrix.mapRect(rectF);
        matrix.postTranslate(-rectF.left, -rectF.top);
        Bitmap resultBitmap = Bitmap.createBitmap(
                    (int)rectF.width(), (int)rectF.height(),
                    Bitmap.Config.ARGB_8888
                );
        Canvas tempCanvas = new Canvas(resultBitmap);
        // The matrix rotates about the center, so the mapped rectangle can start at negative
        // coordinates; the translation above moves it back to the origin.
        tempCanvas.drawBitmap(groupImage, matrix, paint);

        return resultBitmap;

    }


    public static void overlayImagesForShortcut(Context context, Bitmap background, int foreground){

        Bitmap fgImg = BitmapFactory.decodeResource(context.getResources(), foreground);

        overlayImagesForShortcut(background, fgImg);

    }


    public static void overlayImagesForShortcut(Bitmap background, Bitmap foreground) {

        Canvas canvas = new Canvas(background);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Aligns the foreground's bottom-right corner with the background's; a foreground larger
        // than the background starts at negative coordinates and is cut off.
        canvas.drawBitmap(foreground, background.getWidth() - foreground.getWidth(), background.getHeight() - foreground.getHeight(), paint);

    }


    public static Bitmap getCropedShortcutImage(Bitmap image){

        int cropMargin = 5;

        int photoWidth  = image.getWidth();
        int photoHeight = image.getHeight();

        // For a 90x90 image: 90 * 2 / 3 - 5 = 55 in both axes, so the notch starts at 55.
        int fromPhotoWidth  = (photoWidth * 2 / 3) - cropMargin;
        int fromPhotoHeight = (photoHeight * 2 / 3) - cropMargin;
        int radius = 10;
        // The rectangle reaches past the image edges by the radius, so only its rounded top-left
        // corner and two straight edges land on the image.
        RectF rectF = new RectF(
                    fromPhotoWidth, fromPhotoHeight,
                    photoWidth + radius, photoHeight + radius
                );

        // Center of the notch's rounded corner: (65,65) for a 90x90 image.
        int roundCenterX = fromPhotoWidth + radius;
        int roundCenterY = fromPhotoHeight + radius;

        Canvas canvas = new Canvas(image);

        // Draw border around photo
        Paint borderPainter = new Paint();
        borderPainter.setColor(Color.LTGRAY);
        borderPainter.setStyle(Paint.Style.STROKE);
        borderPainter.setAntiAlias(true);
        borderPainter.setStrokeWidth(2);
        canvas.drawRoundRect(rectF, radius, radius, borderPainter);
        
        // The row stride is photoWidth, so pixel (x,y) sits at y * photoWidth + x.
        int[] pixels = new int[photoWidth * photoHeight];
        image.getPixels(pixels, 0, photoWidth, 0, 0, photoWidth, photoHeight);


        for (int y = fromPhotoHeight; y < photoHeight; ++y) {

            for (int x = fromPhotoWidth; x < photoWidth; ++x) {

                // The first two tests clear everything right of or below the straight parts of the
                // corner, and the third clears points closer than 10 to the corner center (100 is
                // the radius squared). Row and column 55 and points at distance 10 or more are
                // kept, so the outer half of the drawn border survives. For 90x90, (70,60) is
                // cleared by the first test.
                if (x > fromPhotoWidth + radius && y > fromPhotoHeight)
                    pixels[y * photoWidth + x] = 0;
                else if (x > fromPhotoWidth && y > fromPhotoHeight + radius)
                    pixels[y * photoWidth + x] = 0;
                else if (100 > ((x-roundCenterX)*(x-roundCenterX) + (y-roundCenterY)*(y-roundCenterY)))
                    pixels[y * photoWidth + x] = 0;

            }

        }

        // A pixel value of 0 is fully transparent in ARGB_8888. The cleared pixels go only into
        // this new bitmap; the input keeps the drawn border.
        Bitmap bm = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
        bm.setPixels(pixels, 0, photoWidth, 0, 0, photoWidth, photoHeight);

        return bm;

    }


}
