/*
 * Builds form fields for the profileAvatar API method and uses them to show player avatars.
 * buildParams has two modes: a lookup that names the player, or an upload that turns an image URI
 * into a circular 250×250 PNG sent as Base64 with a photoMD5 value from StringUtils.md5.
 * loadAvatar paints any URL cached in the CACHE preferences under avatar_url_<playerId>, then asks
 * the server for the current URL, stores it under the same key and loads it into the view.
 */
package org.zenvevex.neshan.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.tools.net.ApiClient;
import org.zenvevex.neshan.tools.net.ImageLoaders;

public class AvatarUploader {

    /**
     * imgUri is read only in upload mode, so the lookup path may pass null.
     */
    private static Map<String, String> buildParams(Context context, Uri imgUri, boolean getProfile, int playerId) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "profileAvatar");
        params.put("uuid", AppHelper.getLoginToken(context));

        params.put("resName", "res");

        if (getProfile) {
            // A playerId of -1 stands for the logged-in user, whose id comes from UserProfile.
            if(playerId != -1) {
                params.put("playerId", "" + playerId);
            } else {
                params.put("playerId", "" + UserProfile.getInstance(context).getPlayerId());
            }
        } else {
            Bitmap avatarBitmap = loadScaledBitmap(context, imgUri);

            String imgData;
            String md5Str;
            // An unreadable image still sends all three photo fields, with photo and photoMD5
            // empty.
            if (avatarBitmap == null) {
                imgData = "";
                md5Str = "";
            } else {
                imgData = BitmapUtils2.toBase64(avatarBitmap);
                md5Str = StringUtils.md5(imgData);
            }

            params.put("photo", imgData);
            params.put("photoMD5", md5Str);
            params.put("filetype", "png");
        }

        return params;
    }

    /**
     * Reads the image, undoes its EXIF rotation, cuts the centred square, masks it to a circle and
     * scales it; a 4000×3000 photo becomes a 3000×3000 crop and then a 250×250 circle. Returns
     * null when neither read path gives a bitmap.
     */
    private static Bitmap loadScaledBitmap(Context context, Uri imgUri) {
        Bitmap avatarBitmap;
        try {
            avatarBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imgUri);
        } catch (IOException e) {
            avatarBitmap = BitmapFactory.decodeFile(imgUri.getPath());
            // fallback
        }

        if (avatarBitmap == null) {
            return null;
        }

        avatarBitmap = BitmapUtils2.fixOrientation(context, avatarBitmap, imgUri);

        int minDim = Math.min(avatarBitmap.getWidth(), avatarBitmap.getHeight());
        // OPTIONS_RECYCLE_INPUT frees the uncropped bitmap, so only the returned square may be
        // used afterwards.
        avatarBitmap = BitmapUtils2.toCircle(ThumbnailUtils.extractThumbnail(avatarBitmap, minDim, minDim, ThumbnailUtils.OPTIONS_RECYCLE_INPUT));
        // With filter false the downscale samples pixels without smoothing.
        avatarBitmap = Bitmap.createScaledBitmap(avatarBitmap, 250, 250, false);
        return avatarBitmap;
    }

    /**
     * size is the square edge in pixels that both the cached and the fresh image are resized to.
     */
    public static void loadAvatar(Activity activity, ImageView imageView, int playerId, int size) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = activity.getSharedPreferences("CACHE", Context.MODE_PRIVATE);
                // The key uses playerId as passed, so a -1 caller caches under avatar_url_-1 while
                // the request itself resolves the real id.
                String cachedResp = pref.getString("avatar_url_" + playerId, null);
                if(cachedResp != null) {
                    ImageLoaders.getDiskCache(activity)
                            .load(cachedResp).resize(size, size).into(imageView);
                }
            }
        });

        Map<String, String> params = buildParams(activity, null, true, playerId);

        ApiClient.getJsonOnMain(activity, params, new ApiClient.ResponseListener() {
            @Override
            public void onResponse(Object obj) {
                handleResponse((JSONObject)obj);
            }

            public void handleResponse(JSONObject profileResp) {
                try {
                    // A missing res, data or pic key throws JSONException, which is printed and
                    // leaves the cached image showing.
                    String avatarUrl = profileResp.getJSONObject("res")
                            .getJSONObject("data")
                            .getString("pic");

                    SharedPreferences pref = activity.getSharedPreferences("CACHE", Context.MODE_PRIVATE);
                    pref.edit().putString("avatar_url_" + playerId, avatarUrl).apply();

                    ImageLoaders.getDiskCache(activity)
                            .load(avatarUrl).resize(size, size).into(imageView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

}
