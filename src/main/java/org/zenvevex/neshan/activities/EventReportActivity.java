/*
 * Collects a report about an event at a map position: free text, an optional picture from camera
 * or gallery, and an optional voice clip of up to 180 seconds. It then queues them with
 * JobManager.addEventJob and closes. The BaseActivity hooks split setup: initComponents sets the
 * layout and binds the views that initViews and initListeners then use, and initData reads the x
 * and y extras into location. One ImageButton both stops a recording and starts or stops playback,
 * driven by the isRecording and isPlaying flags, while timeText shows the time for both.
 */
package org.zenvevex.neshan.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.acra.ACRA;
import org.zenvevex.neshan.adapter.popup.ImageSelectionAdapter;
import org.zenvevex.neshan.core.BaseActivity;
import org.zenvevex.neshan.data.sender.JobManager;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.model.TextCount;
import org.zenvevex.neshan.util.BitmapUtils2;
import org.zenvevex.neshan.util.StringUtils;
import org.talsario.core.MapPos;

public class EventReportActivity extends BaseActivity {

    private MapPos location;
    private EditText descriptionInput;
    private ImageView imageView;
    private ImageButton audioButton;
    private TextView timeText;
    private TextView sendText;
    private TextView addText;

    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    private boolean isRecording = false;
    private boolean isPlaying = false;
    private int remainingSeconds;
    /**
     * Both attachments default to empty strings and are sent that way when the user attaches
     * nothing.
     */
    private String encodedImage = "";
    private String audioPath = "";
    private final Handler tickHandler = new Handler();
    /**
     * Kept as one instance so stopRecording can cancel the pending tick with removeCallbacks.
     */
    private final Runnable recordingTick = () -> tickRecording();

    @Override
    protected void initListeners() {
        findViewById(R.id.tvBack).setOnClickListener(v -> onBackClicked(v));
        sendText.setOnClickListener(v -> submitReport(v));
        addText.setOnClickListener(v -> showAttachMenu(v));
        audioButton.setOnClickListener(v -> onAudioButtonClick(v));
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void submitReport(View v) {
        // A recording in progress is stopped first, so the recorder is finished with the file
        // before its path is queued.
        if (isRecording) stopRecording();
        JobManager.getInstance(this)
                .addEventJob(location, descriptionInput.getText().toString(), encodedImage, audioPath);
        Toast.makeText(this, R.string.review_tnx_for_taking_part, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void showAttachMenu(View v) {
        ListPopupWindow popup = new ListPopupWindow(this);
        ImageSelectionAdapter adapter = new ImageSelectionAdapter(this);
        adapter.add(new TextCount(getString(R.string.image_from_camera), R.drawable.ic_camera_white_24dp));
        adapter.add(new TextCount(getString(R.string.image_from_gallery), R.drawable.ic_insert_photo_white_24dp));
        adapter.add(new TextCount(getString(R.string.record_audio), R.drawable.ic_mic_white_24dp));

        popup.setAdapter(adapter);
        popup.setAnchorView(addText);
        popup.setModal(true);
        popup.setOnItemClickListener((parent, view, position, id) -> onAttachOptionSelected(popup, parent, view, position, id));
        popup.show();
    }

    /**
     * Positions follow the order the items were added in showAttachMenu: camera, gallery, voice.
     * The camera and gallery request codes are matched again in onActivityResult.
     */
    private void onAttachOptionSelected(ListPopupWindow popup, AdapterView parent, View view, int position, long id) {
        switch (position) {
            case 0:
                cameraOutputPath = BitmapUtils2.openCamera(this, this, 6001);
                break;
            case 1:
                BitmapUtils2.openGallery(this, this, 6002);
                break;
            case 2:
                requestRecordPermissionOrStart();
                break;
        }
        popup.dismiss();
    }

    /**
     * While recording, the button stops the recording. Otherwise it toggles playback, and playback
     * with no clip yet starts a recording instead.
     */
    private void onAudioButtonClick(View v) {
        if (isRecording) {
            stopRecording();
        } else {
            if (!isPlaying) {
                startPlayback();
            } else {
                stopPlayback();
            }
        }
    }

    private void requestRecordPermissionOrStart() {
        // From API 23 the microphone is a runtime permission. When it must be requested, recording
        // begins in onRequestPermissionsResult under request code 1000.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1000);
            } else {
                startRecording();
            }
        } else {
            startRecording();
        }
    }

    private void startPlayback() {
        if (StringUtils.isEmpty(audioPath)) {
            startRecording();
            return;
        }

        isPlaying = true;
        audioButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop_white_48dp));
        player = new MediaPlayer();
        try {
            player.setDataSource(audioPath);
            player.prepare();
            player.start();
            player.setOnCompletionListener(mediaPlayer -> onPlaybackComplete(mediaPlayer));
            // Remaining milliseconds become whole seconds by integer division, e.g. 65400 ms left
            // shows 01 : 05.
            showTime((player.getDuration() - player.getCurrentPosition()) / 1000);
            schedulePlaybackTick();
        } catch (IOException e) {
            Log.e(ACRA.LOG_TAG, "prepare() failed");
            player.release();
            player = null;
            isPlaying = false;
            audioButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_48dp));
        }
    }

    private void onPlaybackComplete(MediaPlayer mediaPlayer) {
        stopPlayback();
    }

    @SuppressLint("DefaultLocale")
    private void showTime(int seconds) {
        int minutes = seconds / 60;
        seconds = seconds % 60;
        timeText.setText(String.format("%02d : %02d", minutes, seconds));
    }

    private void schedulePlaybackTick() {
        // Each tick posts on a new Handler for the current thread's looper. The chain ends once
        // player is null or playback reaches its duration.
        new Handler().postDelayed(() -> updatePlaybackTime(), 1000);
    }

    private void updatePlaybackTime() {
        if (player == null) return;
        if (player.getCurrentPosition() < player.getDuration()) {
            showTime((player.getDuration() - player.getCurrentPosition()) / 1000);
            schedulePlaybackTick();
        }
    }

    private void stopPlayback() {
        isPlaying = false;
        audioButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_48dp));
        showTime((player.getDuration() - player.getCurrentPosition()) / 1000);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void startRecording() {
        // The cache-file name is made once and reused, so a new recording replaces the previous
        // clip after the old file is deleted. The recorder writes a 3GPP container with AMR
        // narrowband audio whatever the extension says.
        if (StringUtils.isEmpty(audioPath))
            audioPath = getCacheDir() + "/" + StringUtils.randomString(24) + ".mp3";

        File file = new File(audioPath);
        if (file.exists()) file.delete();

        if (isRecording) stopRecording();

        audioButton.setVisibility(View.VISIBLE);
        timeText.setVisibility(View.VISIBLE);
        audioButton.getBackground().mutate().setColorFilter(
                getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP
        );
        audioButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop_white_48dp));
        isRecording = true;
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(audioPath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e(ACRA.LOG_TAG, "prepare() failed");
            recorder.release();
            recorder = null;
            audioPath = "";
            stopRecording();
            return;
        }
        recorder.start();

        // Recording is capped at 180 seconds: the countdown starts here, and tickRecording stops
        // the recorder when it reaches 0.
        remainingSeconds = 180;
        showTime(remainingSeconds);
        scheduleRecordingTick();
    }

    private void scheduleRecordingTick() {
        tickHandler.postDelayed(recordingTick, 1000);
    }

    private void tickRecording() {
        // A negative value means recording has already stopped (stopRecording sets -1), so a late
        // tick then does nothing.
        remainingSeconds--;
        if (remainingSeconds == 0) {
            stopRecording();
        } else if (remainingSeconds > 0) {
            showTime(remainingSeconds);
            scheduleRecordingTick();
        }
    }

    private void stopRecording() {
        audioButton.getBackground().mutate().setColorFilter(
                getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP
        );
        audioButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_48dp));
        isRecording = false;
        // Shows elapsed time: stopping with 130 seconds left shows 00 : 50, and a run to the limit
        // shows 03 : 00.
        int remaining = 180 - remainingSeconds;
        remainingSeconds = -1;
        tickHandler.removeCallbacks(recordingTick);
        showTime(remaining);
        if (recorder != null) {
            // A failing stop() is logged, and the recorder is still released afterwards.
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e(ACRA.LOG_TAG, "stop() failed");
            }
            recorder.release();
            recorder = null;
        }
    }

    @Override
    protected void initData() {
        // The intent must carry extras; a missing x or y key reads as 0.0.
        location = new MapPos
                (getIntent().getExtras().getDouble("x"), getIntent().getExtras().getDouble("y"));
    }

    @Override
    protected void initViews() {
        // Uses sendText, so initComponents must already have bound it. mutate() keeps the tint off
        // other users of the same drawable.
        sendText.getCompoundDrawables()[0].mutate().setColorFilter
                (getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected void initComponents() {
        setContentView(R.layout.activity_event_report);
        descriptionInput = (EditText) findViewById(R.id.etText);
        imageView = (ImageView) findViewById(R.id.ivImage);
        audioButton = (ImageButton) findViewById(R.id.ibAudio);
        timeText = (TextView) findViewById(R.id.tvTime);
        sendText = (TextView) findViewById(R.id.tvSend);
        addText = (TextView) findViewById(R.id.tvAdd);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The recording the user asked for starts once the microphone is granted.
        if (requestCode == 1000 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startRecording();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Recording is stopped whenever the activity is no longer visible, so the recorder is
        // released.
        if (isRecording) stopRecording();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }
    }


    // attachments
    String cameraOutputPath = null;
    String imagePath = null;
    /**
     * Images arrive in two steps. Camera (6001) and gallery (6002) results go to BitmapUtils2, and
     * the path it returns is kept in imagePath. The 6003 result then decodes that file, shows it,
     * and stores the saveToCache result as encodedImage. Results other than RESULT_OK are ignored.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;

        if (requestCode == 6002 && data != null) {
            imagePath = BitmapUtils2.handleGalleryResult(this, this, data, 6003);
        } else if (requestCode == 6001) {
            imagePath = BitmapUtils2.saveAndCrop(this, this, cameraOutputPath, 6003);
        } else if (requestCode == 6003) {
            Bitmap bitmap =  BitmapFactory.decodeFile(imagePath);
            if (bitmap != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bitmap);
                encodedImage = BitmapUtils2.saveToCache(this, bitmap);
            }

            // cameraOutputPath is null when the image came from the gallery, and new File(null)
            // throws; this catch absorbs that.
            try {
                new File(cameraOutputPath).delete();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
