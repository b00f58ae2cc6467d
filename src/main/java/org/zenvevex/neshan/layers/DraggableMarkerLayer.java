/*
 * Lets the user drag one of this layer's markers by touch, and tracks two positions named point A
 * and point B. On a press it hit-tests the markers, removes the one hit, and shows its bitmap in a
 * floating view added next to the map view; each move repositions that view. On release the screen
 * point is turned back into a map position, the marker is added again there, and its point is
 * updated. selectedElement and the touch offsets carry state from press to release, so the events
 * must arrive in that order.
 */
package org.zenvevex.neshan.layers;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.model.LatLng;
import org.zenvevex.map.overlay.MapTouchListener;
import org.zenvevex.map.overlay.MarkerDataSource;
import org.zenvevex.map.overlay.MarkerItem;
import org.talsario.core.MapPos;
import org.talsario.core.ScreenPos;
import org.talsario.projections.Projection;
import org.talsario.vectorelements.Marker;

@Deprecated
public class DraggableMarkerLayer extends MarkerDataSource implements MapTouchListener {
	private MapPos pointA = null;
	private MapPos pointB = null;

	/**
	 * Non-null only between a press that hits a marker and the matching release.
	 */
	private MarkerItem selectedElement = null;
	private FrameLayout dragContainer;
	private ImageView dragImage;
	/**
	 * The distance from the touch to the marker's screen anchor, kept so the marker doesn't jump
	 * to the finger.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	private boolean enabled = true;

	public DraggableMarkerLayer(
			Projection proj) {
		super(proj);
	}


	@Override
	public boolean onTouch(MotionEvent event, MapView view) {

		if (enabled) {
			int action = event.getAction();
			int x = (int) event.getX();// horizontal
			int y = (int) event.getY();// vertical
			// Created on the first touch and added to the map view's parent, so that parent must
			// be a ViewGroup for the cast.
			if (dragContainer == null) {
				dragContainer = new FrameLayout(view.getContext());
				dragImage = new ImageView(view.getContext());
				dragContainer.addView(dragImage);
				dragImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				ViewGroup parent = (ViewGroup) view
						.getParent();
				parent.addView(dragContainer);
			}
			float scaleValue = view
					.getContext().getResources().getDisplayMetrics().density;
			if (action == MotionEvent.ACTION_DOWN && selectedElement == null) {
				// Every element must be a Marker for the cast, and the first one in index order
				// whose hit area holds the touch wins.
				for (int i = 0; i < getCount(); i++) {

					MarkerItem mp = new MarkerItem(
							(Marker) getElement(i));
					ScreenPos screenPos = view.mapToScreen(mp.getPos());

					BitmapDrawable drawable = new BitmapDrawable(
							mp.getBitmap());

					boolean contains = containsPoint(drawable, x, screenPos.getX(), y,
							screenPos.getY());
					if (contains) {

						this.selectedElement = mp;
						// Removed while dragging so that only the floating copy shows; it is added
						// again on release.
						removeItem(selectedElement);
						notifyChanged();
						dragImage.setImageDrawable(drawable);
						// Zeroed so that the first layout puts the image's bottom centre on the
						// marker; the real offsets are set after that.
						offsetX = 0;
						offsetY = 0;

						int marginLeft=(int) screenPos.getX();
						int marginTop=(int) screenPos.getY();

						updateContainerLayout(marginLeft,marginTop,scaleValue);

						dragContainer.setVisibility(View.VISIBLE);

						// For example, a touch at (105, 190) on a marker at (100, 200) gives
						// offsets (5, -10).
						offsetX = x - (int) screenPos.getX();
						offsetY = y - (int) screenPos.getY();

						return true;
					}
				}
				return false;
			} else if (action == MotionEvent.ACTION_MOVE
					&& selectedElement != null) {
				updateContainerLayout(x,y,scaleValue);

			} else if (action == MotionEvent.ACTION_UP && selectedElement != null) {
				dragContainer.setVisibility(View.GONE);
				// Subtracting the offset turns the finger position back into the marker anchor: a
				// release at (205, 290) with offsets (5, -10) drops the marker at (200, 300).
				x -=  offsetX;
				y -=  offsetY;
				LatLng mapPos = new LatLng(
						view.screenToMap(new ScreenPos(x, y)));
				selectedElement.setPos(mapPos);
				addItem(selectedElement);
				setPoint(selectedElement, mapPos);

				// Trims the layer to its first two items, removing from the end so the indices
				// stay valid.
				for (int i=getCount()-1;i>=2;i--)
					removeItem(getItem(i));

				notifyChanged();
				selectedElement = null;
				return true;
			} else {
				return false;
			}

			// Reached only by ACTION_MOVE during a drag.
			return true;
		}

		return false;
	}

	// The hit area spans the bitmap width centred on the marker and its height above it
	protected boolean containsPoint(Drawable drawable, int x,double markerX, int y,double markerY) {

		Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
		int left = (int) markerX - bmp.getWidth() / 2;
		int top = ((int) markerY) - bmp.getHeight();
		// For example, a 40x60 bitmap at marker (100, 200) gives left 80, top 140, right 120 and
		// bottom 200; Rect.contains excludes the right and bottom edges.
		Rect r =
				new Rect(left, top, (int) markerX + bmp.getWidth() / 2, (int) markerY);

		return r.contains(x, y);
	}

	/**
	 * The left margin is x minus offsetX minus half the container width, and the top margin is y
	 * minus offsetY minus the container height; the cast needs RelativeLayout.LayoutParams on the
	 * container.
	 */
	private void updateContainerLayout(int x,int y,float scaleValue){
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) dragContainer
				.getLayoutParams();
		int marginLeft = (int) (x - offsetX - 0 - (dragContainer
				.getWidth() / 2) + (0 * scaleValue));
		int marginTop = (int) (y - offsetY - 0 - dragContainer
				.getHeight() + (0 * scaleValue));

		layout.setMargins(marginLeft, marginTop, 0, 0);
		layout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		ViewGroup.LayoutParams layoutParams2 = dragImage
				.getLayoutParams();
		layoutParams2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		layoutParams2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		dragImage.setLayoutParams(layoutParams2);

		dragContainer.setLayoutParams(layout);
	}

	@Override
	public void addItem(MarkerItem markerItem) {
		super.addItem(markerItem);
		// Every item added also sets point A or point B from its current position.
		setPoint(markerItem, markerItem.getPos());
	}

	// Items whose "AB" value is 1 set point A, all others set point B
	public void setPoint(MarkerItem item, MapPos pos) {
		if (item.getMetaInt("AB")== 1)
			this.pointA = pos;
		else
			this.pointB = pos;
	}

	public MapPos getPointA() {
		return pointA;
	}

}
