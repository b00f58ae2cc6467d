/*
 * Shows a camera's title and an image loaded by its id in a bottom sheet, and centers the map on
 * the camera. onCreateView binds views, applies fonts, hides the host menu, then reads the id,
 * title and x/y from arguments, centers the map and starts the image load. showCamera reuses the
 * same sheet for another camera by swapping these values, blanking the old image and loading
 * again.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.BaseBottomSheetFragment;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.tools.net.ImageLoaders;
import org.zenvevex.neshan.util.DimenUtils;
import org.zenvevex.neshan.util.FontManager;
import org.zenvevex.neshan.widget.TouchImageView;
import org.talsario.core.MapPos;

public class CameraDetailFragment extends BaseBottomSheetFragment {

	/**
	 * Sheet height in dp used for centering. FIRST_PEEK_HEIGHT copies it once when the class is
	 * initialized, so later changes to defaultSize don't reach it.
	 */
	public static int defaultSize = 339;
	public static final float FIRST_PEEK_HEIGHT = defaultSize;

	private TextView titleView;
	private TouchImageView imageView;
	private ProgressBar progressBar;
	private View.OnLayoutChangeListener imageLayoutListener;

	private MapPos position;
	private int cameraId;

	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
		View root = inf.inflate(R.layout.fragment_detail_camera, container, false);

		bindViews(root);

		initMenu(root);

		loadArguments();

		// Clears the host's detailRequestPending flag only when the host is MainActivity2.
		if (getActivity() != null && getActivity() instanceof MainActivity2)
			((MainActivity2) getActivity()).detailRequestPending = false;

		return root;
	}

	private void loadArguments() {
		// The id defaults to 0 and the title to an empty string. x and y default to 0.0 when they
		// are missing from the Bundle.
		cameraId = getArguments().getInt("cam_id", 0);
		final String title = getArguments().getString("title", "");
		position = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));

		titleView.setText(title);
		updatePosition();

		loadImage();
	}

	private void loadImage() {
		progressBar.setVisibility(View.VISIBLE);

		ImageLoaders.getLowMemoryCache(getContext()).load(buildImageUrl(cameraId)).into(imageView);

		// Removes the previous listener before adding a new one, so repeated loads keep a single
		// listener.
		imageView.removeOnLayoutChangeListener(imageLayoutListener);
		imageView.addOnLayoutChangeListener(imageLayoutListener = new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
				// Layout passes may happen before the image arrives, so the progress bar stays
				// until the view holds a drawable.
				if (imageView.getDrawable() != null) {
					imageView.setBackgroundColor(getResources().getColor(R.color.gray));
					progressBar.setVisibility(View.GONE);
				}
			}
		});
	}

	public int getCameraId() {
		return cameraId;
	}

	public void showCamera(int cameraId, String title, MapPos position) {
		this.cameraId = cameraId;
		this.position = position;
		titleView.setText(title);

		// Blanks the old image so the listener doesn't hide the progress bar on the previous
		// camera's drawable. The white background shows until it switches to gray.
		imageView.setImageDrawable(null);
		imageView.setBackgroundColor(getResources().getColor(R.color.white));

		updatePosition();
		loadImage();
	}

	/**
	 * Locale.US keeps the formatted id in ASCII digits whatever the device locale is.
	 */
	private String buildImageUrl(int cid) {
		return String.format(Locale.US, "%scontroller.php?module=NativeV6&method=getCameraImage&id=%d",
				"http://maps.example/", cid);
	}

	private void initMenu(View root) {
		FontManager.applyFontToViews(getActivity(), (ViewGroup) root);

		// hide menu
		((MainActivity2) getActivity()).handleIntent(new Intent("HIDE_MENU"));
	}

	private void bindViews(View root) {
		titleView = (TextView) root.findViewById(R.id.tvTitle);
		imageView = (TouchImageView) root.findViewById(R.id.ivImage);
		progressBar = (ProgressBar) root.findViewById(R.id.pBar);
	}

	/**
	 * Leaves room for the sheet: 339 - 56 gives an offset of 283 dp.
	 */
	public void updatePosition() {
		centerMapAboveSheet(position, DimenUtils.dpToPx(getContext(), defaultSize - 56), false);
	}
}
