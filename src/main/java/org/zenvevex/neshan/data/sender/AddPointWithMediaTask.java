package org.zenvevex.neshan.data.sender;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.talsario.core.MapPos;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.BitmapUtils2;
import org.zenvevex.neshan.util.FileUtils;
import org.zenvevex.neshan.util.StringUtils;

/**
 * Queued job that uploads a user event with an optional image and audio file. Both files are read
 * at submit time and deleted only after a reply with a non-null body(), so they must stay on disk
 * until then.
 */
class AddPointWithMediaTask extends RemoteJob {

    private MapPos position;
    private String description;
    private String imagePath;
    private String audioPath;

    AddPointWithMediaTask(Context context, int requestId, MapPos position,
                          String description,
                          String imagePath,
                          String audioPath
                          ) {
        super(context, requestId);
        this.position = position;
        this.description = description;
        this.imagePath = imagePath;
        this.audioPath = audioPath;
    }

    /**
     * restoreState reads the keys back by these names (the media paths may be absent), so the key
     * names here must match it.
     */
    @Override
    public String saveState() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("x", position.getX());
        jsonObject.put("y", position.getY());
        jsonObject.put("description", description);
        jsonObject.put("imagePath", imagePath);
        jsonObject.put("audioPath", audioPath);

        return jsonObject.toString();
    }

    @Override
    public void restoreState(String content) throws JSONException {
        JSONObject jsonObject = new JSONObject(content);
        position = new MapPos(jsonObject.getDouble("x"), jsonObject.getDouble("y"));
        description = jsonObject.getString("description");
        imagePath = jsonObject.optString("imagePath", null);
        audioPath = jsonObject.optString("audioPath", null);
    }

    @Override
    protected void submit(final JobCallback callback) {
        // Empty strings, not null, are sent when no media is attached.
        String strImage = "";
        String strAudio = "";
        if (StringUtils.isNotEmpty(imagePath))
            strImage = BitmapUtils2.toBase64(BitmapUtils2.loadBitmap(context, Uri.parse(imagePath)));

        if (StringUtils.isNotEmpty(audioPath))
            strAudio = FileUtils.encodeFileBase64(new File(audioPath));

        // The login token is sent as the uuid field, and 18 fills the avn path segment.
        ServiceFactory.getNeshanService().setUserEvent(18,
                AppHelper.getLoginToken(context), position.getX(), position.getY(), description, strImage, strAudio)
                .enqueue(new Callback<Boolean>() {
                    @Override
                    public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                        // Only when response.body() is non-null are the media files deleted and the
                        // job reported done. Otherwise the callback is not called.
                        if (response != null && response.body() != null) {
                            if (StringUtils.isNotEmpty(imagePath)){
                                File imageFile = new File(imagePath);
                                FileUtils.deleteFile(imageFile);
                            }

                            if (StringUtils.isNotEmpty(audioPath)){
                                File audioFile = new File(audioPath);
                                FileUtils.deleteFile(audioFile);
                            }


                            callback.onJobDone(getRequestId());
                        }
                    }

                    @Override
                    public void onFailure(Call<Boolean> call, Throwable t) {
                        t.printStackTrace();
                    }
                });

    }
}
