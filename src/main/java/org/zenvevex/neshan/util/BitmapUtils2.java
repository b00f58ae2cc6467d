/*
 * Static image helpers for the app's photo flows and drawing. Picking runs in steps: openCamera or
 * openGallery checks the storage permission and starts the camera or picker; saveAndCrop takes a
 * file path, such as the one openCamera returns, and handleGalleryResult takes the picker's result
 * Intent, and both copy the image into MediaStore, launch a square crop that writes to a fresh
 * FileProvider-backed temp file, and return that file's path. Loading goes through loadBitmap and
 * fixOrientation, which rotate by the EXIF tag. The remaining methods convert bitmaps: rotation,
 * circular masking, colour swaps, text rendering, PNG saving and Base64.
 */
package org.zenvevex.neshan.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class BitmapUtils2 {

    /**
     * Rotates about the centre onto a canvas of the same size, which suits 180 degrees; at 90 or
     * 270 on a non-square image the corners fall outside and are cut. On OutOfMemoryError the
     * error is printed and whatever bitmap2 holds is returned, null if the copy itself failed.
     */
    public static Bitmap rotate(Bitmap bitmap, double angle) {
        Bitmap bitmap2 = null;
        try {
            bitmap2 = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            // The copy only supplies a mutable buffer of the right size; clearing it to
            // transparent keeps the unrotated pixels from showing under the rotated draw.
            bitmap2.eraseColor(0);
            Canvas canvas = new Canvas(bitmap2);
            Matrix matrix = new Matrix();
            // Integer halves put the pivot on a whole pixel, so a 101-pixel width pivots at 50.
            matrix.setRotate((float) angle, canvas.getWidth() / 2, canvas.getHeight() / 2);
            canvas.drawBitmap(bitmap, matrix, null);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap2;
    }

    /**
     * Writes path/filename.png; mkdir creates only the last folder, and exists covers the case
     * where it is already there. Failures are printed and nothing is reported to the caller.
     */
    public static void saveToFile(Bitmap bitmap, String path, String filename) {
        FileOutputStream out;
        File folder = new File(path);
        if (folder.mkdir() || folder.exists()) {
            File file = new File(folder, filename + ".png");
            try {
                out = new FileOutputStream(file);
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes a PNG into the app cache under a random name and returns its full path, or null if
     * opening or writing the file throws.
     */
    public static String saveToCache(Context context, Bitmap bitmap) {
        FileOutputStream out;
        // The UUID with hyphens removed gives a 32-character name, so repeated calls do not
        // overwrite each other.
        String filePath = context.getCacheDir() + "/" + UUID.randomUUID().toString().replace("-", "") + ".bmp";
        File file = new File(filePath);
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return filePath;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a new transparent ARGB_8888 bitmap with the source kept only inside a centred circle
     * whose radius is half the height; a 300×200 source gives centre (150,100) and radius 100,
     * cutting off both sides, so callers pass squares.
     */
    static Bitmap toCircle(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(
                bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);

        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getHeight() / 2, paint);

        // SRC_IN keeps source pixels only where the circle was already drawn, which is why the
        // circle has to be painted first.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Same two read paths as the avatar loader, followed by the EXIF orientation fix.
     */
    public static Bitmap loadBitmap(Context context, Uri uri) {
        Bitmap bitmap;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (IOException e) {
            bitmap = BitmapFactory.decodeFile(uri.getPath());
        }

        return fixOrientation(context, bitmap, uri);
    }

    /**
     * Returns the bitmap unchanged on SDK versions above M and for any orientation value other
     * than the three rotations, including mirrored ones. A failed EXIF read is printed and also
     * leaves the bitmap as it was.
     */
    static Bitmap fixOrientation(Context context, Bitmap bitmap, Uri uri) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            try {
                ExifInterface exif = new ExifInterface(getPathFromUri(context, uri));
                // A missing tag falls back to 1, the normal orientation, so no rotation happens.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        // Quarter turns need the swapped-size variant so the result is as tall as
                        // the source was wide.
                        bitmap = rotateSwapped(bitmap, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bitmap = rotate(bitmap, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bitmap = rotateSwapped(bitmap, 270);
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Unlike rotate, createBitmap sizes the output to the rotated bounds, so 400×300 at 90 degrees
     * becomes 300×400; filter true smooths the resampling. Returns null on OutOfMemoryError.
     */
    private static Bitmap rotateSwapped(Bitmap bitmap, float angle) {
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Looks up the filesystem path stored in the MediaStore DATA column for a content URI, since
     * ExifInterface is opened from a path here; returns an empty string when the query gives no
     * cursor, and the finally block closes any cursor it got.
     */
    private static String getPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null) {
                return "";
            }
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Both ids are string resources holding colour text that Color.parseColor understands, such as
     * #FF0000; unparseable text throws IllegalArgumentException, and a drawable that is not a
     * BitmapDrawable throws ClassCastException.
     */
    public static Bitmap replaceColorsFromResources(Context context,
                                                    Drawable drawable,
                                                    int inputColorNameRes,
                                                    int outputColorNameRes) {
        String inputColorNameString = context.getResources().getString(inputColorNameRes);
        String outputColorNameString = context.getResources().getString(outputColorNameRes);
        int inputColor = Color.parseColor(inputColorNameString);
        int outputColor = Color.parseColor(outputColorNameString);

        return replacePixelColor(((BitmapDrawable) drawable).getBitmap(), inputColor, outputColor);
    }

    /**
     * Same as replaceColorsFromResources, but the output colour is given directly as an ARGB int.
     */
    public static Bitmap replaceColorFromResource(Context context,
                                                  Drawable drawable, int inputColorNameRes,
                                                  int outputColor) {
        String inputColorNameString = context.getResources().getString(inputColorNameRes);
        int inputColor = Color.parseColor(inputColorNameString);
        return replacePixelColor(((BitmapDrawable) drawable).getBitmap(), inputColor, outputColor);
    }


    /**
     * Works on an ARGB_8888 copy, so the source is left untouched; the comparison is exact on all
     * four channels, so 0xFFFF0000 does not match 0xFEFF0000. Each pixel is read and written one
     * call at a time.
     */
    public static Bitmap replacePixelColor(Bitmap source, int input, int output) {
        Bitmap destination = source.copy(Bitmap.Config.ARGB_8888, true);
        for (int x = 0; x < destination.getWidth(); x++) {
            for (int y = 0; y < destination.getHeight(); y++) {
                if (destination.getPixel(x, y) == input) {
                    destination.setPixel(x, y, output);
                }
            }
        }
        return destination;
    }

    public static String toBase64(Bitmap image) {
        // No image (a file that can't be read) gives the empty text the senders use for no media.
        if (image == null) return "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        // Base64.DEFAULT wraps the output with line breaks; receivers must accept them.
        return Base64.encodeToString(b, Base64.DEFAULT);
    }


    /**
     * The bitmap is exactly as wide as the text bounds and 1.5 times as tall, with the text
     * centred horizontally and its baseline at the bounds height; 80×20 bounds give an 80×30
     * bitmap with 10 spare pixels below. Empty text gives zero width, and createBitmap throws for
     * that.
     */
    public static Bitmap textToBitmap(String text, float textSize, int textColor, Typeface typeface) {
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);

        textPaint.setAlpha(0xFF);
        textPaint.setTypeface(typeface);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        Bitmap bmp = Bitmap.createBitmap(bounds.width(), (int) (bounds.height() * 1.5), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmp);
        canvas.drawText(text, bounds.width() / 2, bounds.height(), textPaint);
        return bmp;
    }

    /**
     * Same as textToBitmap with a 1.2 height factor, so 80×20 bounds give an 80×24 bitmap.
     */
    public static Bitmap textToBitmapCompact(String text, float textSize, int textColor, Typeface typeface) {
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);

        textPaint.setAlpha(0xFF);
        textPaint.setTypeface(typeface);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        Bitmap bmp = Bitmap.createBitmap(bounds.width(), (int) (bounds.height() * 1.2), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmp);
        canvas.drawText(text, bounds.width() / 2, bounds.height(), textPaint);
        return bmp;
    }


    /**
     * Requests a 1:1 crop scaled to 512×512 and saved as JPEG into outputUri.
     */
    public static Intent createCropIntent(Context context, Uri uri, Uri outputUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");

        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 512);
        intent.putExtra("outputY", 512);
        // With return-data false the crop result is the file at outputUri, not a bitmap in the
        // result extras.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

        List<ResolveInfo> resInfoList = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Every activity that can handle the crop action gets read and write access to outputUri,
        // since it has to write into the app's FileProvider file; if none resolves, no grants are
        // made.
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, outputUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        return intent;
    }


    /**
     * Builds a unique .jpg path in the app's external Downloads folder: package name, a dot, then
     * a hyphen-free UUID.
     */
    private static String createTempImagePath(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                + "/" + context.getPackageName() + "." +
                UUID.randomUUID().toString().replace("-", "") + ".jpg";
    }


    /**
     * Returns the path the camera will write to, or null when the storage permission still has to
     * be granted; in that case it is requested with request code 1 and the caller must call again
     * once it is granted.
     */
    public static String openCamera(Activity activity, Object sender, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]
                        { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
                return null;
            } else {
                return launchCamera(activity, sender, requestCode);
            }
        } else {
            return launchCamera(activity, sender, requestCode);
        }
    }

    private static String launchCamera(Activity activity, Object sender, int requestCode) {
        String imagePath = createTempImagePath(activity);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // FileProvider.getUriForFile throws IllegalArgumentException unless a provider with
        // authority <package>.provider covers this path.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity,
                activity.getApplicationContext().getPackageName() + ".provider",
                new File(imagePath)));

        // A support Fragment starts the activity itself so the result comes back to it; a sender
        // of any other type launches nothing, though the path is still returned.
        if (sender instanceof android.support.v4.app.Fragment) {
            ((android.support.v4.app.Fragment) sender).startActivityForResult(cameraIntent, requestCode);
        } else if (sender instanceof Activity) {
            ((Activity) sender).startActivityForResult(cameraIntent, requestCode);
        }
        return imagePath;
    }

    /**
     * Same permission step as openCamera; when permission is requested nothing is launched and
     * nothing signals it, so the caller has to retry.
     */
    public static void openGallery(Activity activity, Object sender, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                launchGalleryPicker(sender, requestCode);
            }
        } else {
            launchGalleryPicker(sender, requestCode);
        }
    }

    private static void launchGalleryPicker(Object sender, int requestCode) {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (sender instanceof android.support.v4.app.Fragment) {
            ((android.support.v4.app.Fragment) sender).startActivityForResult(galleryIntent, requestCode);
        } else if (sender instanceof Activity) {
            ((Activity) sender).startActivityForResult(galleryIntent, requestCode);
        }
    }

    /**
     * Takes the picker's result Intent, resolves the file path from its DATA column, copies the
     * file into MediaStore, and starts a crop of that copy with the result going to requestCode.
     * Returns the temp path the crop will write to; any exception along the way is printed, shows
     * a short toast and yields null.
     */
    public static String handleGalleryResult(Activity activity, Object sender, Intent data, int requestCode) {
        try {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = activity.getContentResolver().query(data.getData(),
                    filePathColumn,
                    null, null, null);
            String picturePath;
            try {
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                picturePath = cursor.getString(columnIndex);
            } finally {
                cursor.close();
            }

            // insertImage returns the new content URI as a string, which is the URI handed to the
            // crop.
            String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), picturePath, "Title", null);


            String imagePath = createTempImagePath(activity);
            Uri outUri = FileProvider.getUriForFile(activity,
                    activity.getApplicationContext().getPackageName() + ".provider",
                    new File(imagePath));

            if (sender instanceof android.support.v4.app.Fragment) {
                ((android.support.v4.app.Fragment) sender).startActivityForResult(
                        createCropIntent(activity,
                                Uri.parse(path),
                                outUri
                        ),
                        requestCode);
            } else if (sender instanceof Activity) {
                ((Activity) sender).startActivityForResult(
                        createCropIntent(activity,
                                Uri.parse(path),
                                outUri
                        ),
                        requestCode);
            }
            return imagePath;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "خطا در بارگذاری تصویر", Toast.LENGTH_SHORT).show();
        }

        return null;
    }


    /**
     * Same crop step as handleGalleryResult, starting from a file path instead of a picker result;
     * path is reused to hold the MediaStore URI string.
     */
    public static String saveAndCrop(Activity activity, Object sender, String path, int requestCode) {
        try {
            path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), path, "Title", null);


            String imagePath = createTempImagePath(activity);
            Uri outUri = FileProvider.getUriForFile(activity,
                    activity.getApplicationContext().getPackageName() + ".provider",
                    new File(imagePath));

            if (sender instanceof android.support.v4.app.Fragment) {
                ((android.support.v4.app.Fragment) sender).startActivityForResult(
                        createCropIntent(activity,
                                Uri.parse(path),
                                outUri
                        ),
                        requestCode);
            } else if (sender instanceof Activity) {
                ((Activity) sender).startActivityForResult(
                        createCropIntent(activity,
                                Uri.parse(path),
                                outUri
                        ),
                        requestCode);
            }
            return imagePath;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "خطا در بارگذاری تصویر", Toast.LENGTH_SHORT).show();
        }

        return null;
    }



}
