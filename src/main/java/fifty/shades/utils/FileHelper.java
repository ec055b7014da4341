package fifty.shades.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.provider.OpenableColumns;

import fifty.shades.application.ShadyApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import static fifty.shades.application.ShadyConstants.TYPE_IMAGE;

/**
 * Reads and readies the files that messages carry.
 */
public class FileHelper {

    /**
     * @return the bytes of the file or content that the uri names, or null if it can't be read
     */
    public static byte[] getByteArrayFromFile(Context context, Uri uri) {

        try {
            InputStream input = context.getContentResolver().openInputStream(uri);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for(int read; (read = input.read(buffer)) != -1; ) {

                output.write(buffer, 0, read);
            }
            input.close();
            return output.toByteArray();
        } catch(IOException exception) {

            exception.printStackTrace();
            return null;
        }
    }

    /**
     * @return the image scaled down to fit the screen when it is larger, as a JPEG
     */
    public static byte[] optimizeImage(byte[] imageData) {

        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        Point screenSize = ShadyApplication.getInstance().getScreenSize();
        float scale = Math.min((float) screenSize.x / bitmap.getWidth(), (float) screenSize.y / bitmap.getHeight());
        if(scale < 1) {

            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
        return output.toByteArray();
    }

    /**
     * @return a name that Parse accepts for the file, from the file's own name where the uri gives
     * one; an image's ends in .jpg, as optimizeImage makes a JPEG
     */
    public static String getFileName(Context context, Uri uri, String fileType) {

        String name = uri.getLastPathSegment();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if(cursor != null) {

            if(cursor.moveToFirst()) {

                name = cursor.getString(0);
            }
            cursor.close();
        }
        name = (name == null ? fileType : name).replaceAll("[^A-Za-z0-9._]", "_");
        return fileType.equals(TYPE_IMAGE) ? name.replaceFirst("\\.[^.]*$", "") + ".jpg" : name;
    }
}
