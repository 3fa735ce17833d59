package com.syrodex.sdk.ui.mediator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.syrodex.network.RFMNetworkConnector;
import com.syrodex.network.RFMUrlConnection;
import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.AdState;
import com.syrodex.sdk.RFMConstants;
import com.syrodex.util.GenericAsyncTask;
import com.syrodex.util.RFMAsyncTask;
import com.syrodex.util.RFMExecutorService;
import com.syrodex.util.RFMLog;
import com.syrodex.util.TaskResponseHandler;
import com.syrodex.util.image.ImageUtils;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The creative view of MRAID ads: an RFMCreativeView whose page gets the MRAID script
 * (rfm_mraid.js) before the creative. The script sends its commands as mraid://command?params
 * URLs; the view carries them out, tells its MRDCreativeViewListener and answers the page with
 * mraid._update(values, event, args). A two-part expand loads its URL into a second
 * MRDCreativeView, which reports back through MRDSecondpartListener.
 */
public class MRDCreativeView extends RFMCreativeView implements MRDSecondpartListener {

	private static final String LOG_TAG = "MRDCreativeView";

	/**
	 * The prefix that marks a URL as an MRAID command rather than a navigation; MRDWebViewClient
	 * tests it with startsWith.
	 */
	private static final String MRAID_SCHEME = "mraid://";

	/** The smallest resize MRAID allows, in dp. */
	private static final int RESIZE_MIN_SIZE = 50;

	/**
	 * Script text shared by all instances, read once under the class lock in getMraidScript and
	 * never reset.
	 */
	private static String mraidScript;

	/**
	 * Kept next to the base class listener so that the MRAID-only callbacks (resize, store
	 * picture) need no cast.
	 */
	private MRDCreativeViewListener mrdListener;

	/** The context for dialogs; setContext replaces it. */
	private Context context;

	/**
	 * Set by setReady on the first onPageFinished; until then update() drops every message,
	 * because the page has no mraid object yet.
	 */
	private boolean ready = false;

	/**
	 * Holds the MRAID state names sent to the page; the code uses loading, default, resized,
	 * expanded and hidden.
	 */
	private String state = "loading";

	/**
	 * Kept so that a close control created later in showExpanded gets the same visibility the ad
	 * asked for earlier.
	 */
	private boolean useCustomClose = false;

	/**
	 * The last viewability sent to the page; updateViewable compares isShown() against it so that
	 * only changes are sent.
	 */
	private boolean viewable = false;

	/** The ad's default and current place in pixels: left, top, and width and height in right and bottom. */
	private final Rect position = new Rect();
	/**
	 * The live rect, laid out like position; setCurrentPosition compares its right and bottom to
	 * detect a size change.
	 */
	private final Rect current = new Rect();

	/**
	 * Saved before a resize or an expand, so that close can restore the layout params and put a
	 * moved view back at the same index in its parent.
	 */
	private ViewGroup.LayoutParams defaultLayoutParams;
	private ViewGroup defaultParent;
	private int defaultIndex;

	/**
	 * The full-screen dialog that hosts the expanded view; it is non-null only while this view is
	 * expanded.
	 */
	private Dialog expandDialog;

	/**
	 * The view of a two-part expand; the load callback compares against it by identity, so a
	 * download that finishes for a dropped part is ignored.
	 */
	private MRDCreativeView secondPart;

	/** Set on the second part of a two-part expand: the first part, which shows and closes it. */
	private MRDSecondpartListener firstPart;

	public MRDCreativeView(Context context, AttributeSet attrs, MRDCreativeViewListener listener,
			AdState.AdStateRO adState, RFMAdForensicsTouchGesture touchGesture) {
		super(context, attrs, listener, adState, touchGesture);
		this.context = context;
		mrdListener = listener;
		setmHTMLAdWebViewClient(new MRDWebViewClient());
	}

	public void setMrdCreativeViewListener(MRDCreativeViewListener listener) {
		// Both fields are updated, so the MRAID callbacks and the base callbacks go to the same
		// listener.
		mrdListener = listener;
		setCreativeViewListener(listener);
	}

	public void setContext(Context context) {
		// Dialogs, screen metrics, the package manager lookup and the Activity check in
		// showExpanded all use this context, so it must be an Activity before an expand.
		this.context = context;
	}

	/** Loads the creative after the MRAID script; width and height (dp) give the default size until the ad view reports its place. */
	public void loadAdWithSize(AdResponse adResponse, String baseUrl, float width, float height) throws IOException {
		// Example: 320x50 dp at density 2 gives position (0,0,640,100). A size that is zero or
		// negative leaves both rects unchanged until activityAdPositionChanged reports one.
		if (width > 0 && height > 0) {
			float density = getResources().getDisplayMetrics().density;
			position.set(0, 0, (int) (width * density), (int) (height * density));
			current.set(position);
		}
		// Throws IOException when the script resource is missing, before anything is loaded.
		loadMraidPage(adResponse.getCreativeCode().toString(), baseUrl);
	}

	private void loadMraidPage(String html, String baseUrl) throws IOException {
		loadCreative("<script>" + getMraidScript() + "</script>" + html, baseUrl);
	}

	/**
	 * Synchronized and static, so concurrent first loads read the resource only once; if the
	 * resource is missing the cache stays null and the next call tries again.
	 */
	private static synchronized String getMraidScript() throws IOException {
		if (mraidScript == null) {
			InputStream in = MRDCreativeView.class.getClassLoader().getResourceAsStream(
					RFMMediatorConstants.RFM_MRAID_JAVASCRIPT_PATH);
			if (in == null) {
				throw new IOException("Missing " + RFMMediatorConstants.RFM_MRAID_JAVASCRIPT_PATH);
			}
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageUtils.CopyStream(in, out);
				// The resource is decoded as UTF-8 text.
				mraidScript = out.toString("UTF-8");
			} finally {
				// Closed in finally, so the stream is released even when the copy throws.
				in.close();
			}
		}
		return mraidScript;
	}

	/** Moves the default position; right and bottom carry the ad view's width and height. */
	public void activityAdPositionChanged(Rect rect) {
		// Rect.equals compares all four fields, so a repeated report sends nothing to the page.
		if (rect.equals(position)) {
			return;
		}
		position.set(rect);
		// Only the loading and default states follow the new place at once. A resized or expanded
		// ad keeps its current rect, but position is still updated, so close restores the new
		// default.
		if ("loading".equals(state) || "default".equals(state)) {
			setCurrentPosition(rect);
		}
	}

	@Override
	public void cleanUp() {
		// A dialog that is still open is dismissed and any second part is destroyed before the
		// base class releases this web view.
		if (expandDialog != null) {
			expandDialog.dismiss();
			expandDialog = null;
		}
		dropSecondPart();
		super.cleanUp();
	}

	/** Both the interstitial's close control and the expanded ad's lead to the MRAID close. */
	@Override
	protected void closeInterstitial() {
		close();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Visibility changes of both the view and its window end up in updateViewable.
		updateViewable();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		updateViewable();
	}

	private void updateViewable() {
		// Only after ready, and only on a change. Example: when the view is hidden while viewable
		// is true, the page gets viewable:false with a viewableChange event and the argument
		// false.
		if (ready && isShown() != viewable) {
			viewable = !viewable;
			update("viewable:" + viewable, "viewableChange", String.valueOf(viewable));
		}
	}

	/** Gives the page its state, placement, sizes and features, and fires ready. */
	private void setReady() {
		ready = true;
		// The first viewability is taken without an event; it reaches the page in the ready
		// payload below.
		viewable = isShown();
		// A second part keeps the "expanded" state that expand gave it, so its ready payload
		// reports expanded.
		if (firstPart == null) {
			state = "default";
		}
		ScreenDisplayMetrics metrics = new ScreenDisplayMetrics(context);
		boolean telephony = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		// Inline video is claimed only when hardware acceleration is on and the layer is not a
		// software layer.
		boolean inlineVideo = isHardwareAccelerated() && getLayerType() != View.LAYER_TYPE_SOFTWARE;
		// calendar is not claimed: the script has no createCalendarEvent
		String supports = RFMMediatorConstants.FEATURE_SMS + ":" + telephony + ","
				+ RFMMediatorConstants.FEATURE_TEL + ":" + telephony + ","
				+ RFMMediatorConstants.FEATURE_STOREPICTURE + ":" + canStorePicture() + ","
				+ RFMMediatorConstants.FEATURE_INLINEVIDEO + ":" + inlineVideo;
		String placement = adStateRO.isAdInterstitial() ? "interstitial" : "inline";
		// One update carries every initial property and fires ready. maxSize uses the content
		// height where screenSize uses the full screen height, and both positions are sent in dp.
		update("state:'" + state + "',placementType:'" + placement + "',viewable:" + viewable
				+ ",supports:{" + supports + "}"
				+ ",screenSize:" + size(metrics.getScreenWidthDp(), metrics.getScreenHeightDp())
				+ ",maxSize:" + size(metrics.getScreenWidthDp(), metrics.getContentHeightDp())
				+ ",defaultPosition:" + dp(position) + ",currentPosition:" + dp(current), "ready", "");
	}

	private void handleCommand(Uri command) {
		String name = command.getHost();
		if (RFMLog.canLogVerbose()) {
			RFMLog.v(LOG_TAG, "mraid", "MRAID command " + command);
		}
		if ("close".equalsIgnoreCase(name)) {
			close();
		} else if ("expand".equalsIgnoreCase(name)) {
			// Boolean.parseBoolean returns false for a missing parameter. The flag is stored
			// before expanding, and showExpanded then applies it to the new close control.
			useCustomClose(Boolean.parseBoolean(command.getQueryParameter("useCustomClose")));
			expand(command.getQueryParameter("url"));
		} else if ("resize".equalsIgnoreCase(name)) {
			resize(command);
		} else if ("useCustomClose".equalsIgnoreCase(name)) {
			useCustomClose(Boolean.parseBoolean(command.getQueryParameter("useCustomClose")));
		} else if ("storePicture".equalsIgnoreCase(name)) {
			storePicture(command.getQueryParameter("url"));
		}
	}

	private void useCustomClose(boolean custom) {
		useCustomClose = custom;
		// With no close control yet, only the flag is stored.
		if (closeButton != null) {
			// The control is hidden rather than removed, so a later call with false shows it
			// again.
			closeButton.setVisibility(custom ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/** Expands a banner in its default or resized state; an interstitial or an expanded ad ignores it. */
	private void expand(String url) {
		boolean canExpand = "default".equals(state) || "resized".equals(state);
		// A second part has a firstPart, so a second part never expands again.
		if (!canExpand || firstPart != null || adStateRO.isAdInterstitial()) {
			if (RFMLog.canLogDebug()) {
				RFMLog.d(LOG_TAG, "mraid", "expand ignored in state " + state);
			}
			return;
		}
		// With no URL this is a one-part expand: this view itself moves into the dialog.
		if (url == null || url.length() == 0) {
			showExpanded(this);
			return;
		}
		// The second part shares the listener, the ad state and the touch gesture, and it uses the
		// current context.
		secondPart = new MRDCreativeView(context, null, mrdListener, adStateRO, touchGesture);
		secondPart.firstPart = this;
		// Its state and full-screen rect are set before its page loads, so its ready payload
		// already reports them.
		secondPart.state = "expanded";
		secondPart.current.set(fullScreen());
		final MRDCreativeView part = secondPart;
		GenericAsyncTask task = new GenericAsyncTask(new TaskResponseHandler() {
			@Override
			public void onTaskCompleted(String pageUrl, Object response, String errorMessage) {
				// If the part was dropped or replaced in the meantime, secondPart no longer
				// matches and the late result is discarded.
				if (part != secondPart) {
					return;
				}
				try {
					// A null or empty response is a failure carrying the task's error message.
					if (response == null || response.toString().length() == 0) {
						throw new IOException(errorMessage);
					}
					// The downloaded HTML is loaded with the script into the second part; its
					// onPageFinished then calls onSecondPartLoaded on this view.
					part.loadMraidPage(response.toString(), pageUrl);
				} catch (Exception e) {
					onSecondPartLoadFailed(RFMConstants.EXPANDURL_FAILURE);
				}
			}
		});
		try {
			// The download runs off the main thread; if the task can't start, the same expand
			// error is reported.
			RFMAsyncTask.executeOnExecutor(task, url);
		} catch (Exception e) {
			onSecondPartLoadFailed(RFMConstants.EXPANDURL_FAILURE);
		}
	}

	/** Shows the view over the whole screen, with the close control unless the ad draws its own. */
	private void showExpanded(MRDCreativeView view) {
		// The full-screen Dialog needs an Activity context. Without one, the page gets an error
		// event and any second part is dropped.
		if (!(context instanceof Activity)) {
			fail("Expand needs an Activity context", "expand");
			dropSecondPart();
			return;
		}
		if (mrdListener != null) {
			mrdListener.onFullScreenAdWillDisplay(false);
		}
		// The layout params are saved only from the default state, so a resized ad that expands
		// keeps the params it had before the resize.
		if ("default".equals(state)) {
			defaultLayoutParams = getLayoutParams();
		} else {
			// expanding a resized ad ends the resize
			setLayoutParams(defaultLayoutParams);
		}
		// Only a one-part expand takes this view out of its parent; a second part is a new view
		// that has no parent.
		if (view == this && getParent() != null) {
			defaultParent = (ViewGroup) getParent();
			defaultIndex = defaultParent.indexOfChild(this);
			defaultParent.removeView(this);
		}
		// The close control's click calls closeInterstitial, which leads to close(); on a second
		// part, close() is routed to firstPart.
		view.addCloseControl();
		view.useCustomClose(useCustomClose);
		expandDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		expandDialog.setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Back or cancel goes through close, so the layout and the state are restored exactly as
		// with the close control.
		expandDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				close();
			}
		});
		expandDialog.show();
		// The current position is changed before the state, so the page gets the full-screen
		// geometry (and sizeChange) before the stateChange to expanded.
		setCurrentPosition(fullScreen());
		setState("expanded");
		if (mrdListener != null) {
			mrdListener.onFullScreenAdDisplayed(false);
		}
	}

	/** Gives the banner the size of the resize properties, placed at their offset from the default position. */
	private void resize(Uri command) {
		int width, height, offsetX, offsetY;
		try {
			// Each value is parsed as a float and cut to an int, so "320.7" becomes 320. A missing
			// parameter makes parseFloat throw, which counts as invalid.
			width = (int) Float.parseFloat(command.getQueryParameter("width"));
			height = (int) Float.parseFloat(command.getQueryParameter("height"));
			offsetX = (int) Float.parseFloat(command.getQueryParameter("offsetX"));
			offsetY = (int) Float.parseFloat(command.getQueryParameter("offsetY"));
		} catch (Exception e) {
			resizeFailed(RFMConstants.RESIZE_AD_INVALID);
			return;
		}
		ScreenDisplayMetrics metrics = new ScreenDisplayMetrics(context);
		// The checks run in this order: state, then the minimum size, then the maximum size; the
		// first failure is the only one reported.
		if (adStateRO.isAdInterstitial() || !("default".equals(state) || "resized".equals(state))) {
			resizeFailed(RFMConstants.RESIZE_AD_INVALID);
		} else if (width < RESIZE_MIN_SIZE || height < RESIZE_MIN_SIZE) {
			resizeFailed(RFMConstants.RESIZE_AD_TOOSMALL);
		} else if (width > metrics.getScreenWidthDp() || height > metrics.getContentHeightDp()) {
			resizeFailed(RFMConstants.RESIZE_AD_TOOBIG);
		} else {
			float density = metrics.getDensity();
			if ("default".equals(state)) {
				defaultLayoutParams = getLayoutParams();
			}
			// Example: 300x250 dp with offsets 10 and 20 at density 2 gives a 600x500 px view with
			// margins of 20 and 40 px.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (width * density),
					(int) (height * density), Gravity.LEFT | Gravity.TOP);
			params.leftMargin = (int) (offsetX * density);
			params.topMargin = (int) (offsetY * density);
			setLayoutParams(params);
			// The offsets are added to the default place, so a position with left 0 and top 100
			// gives current (20,140,600,500); right and bottom hold the width and height.
			setCurrentPosition(new Rect(position.left + params.leftMargin, position.top + params.topMargin,
					params.width, params.height));
			setState("resized");
			if (mrdListener != null) {
				mrdListener.onAdResized(params.width, params.height);
			}
		}
	}

	/**
	 * The page gets the error event with action "resize", then the listener is told.
	 */
	private void resizeFailed(String message) {
		fail(message, "resize");
		if (mrdListener != null) {
			mrdListener.onAdResizeFailed(message);
		}
	}

	/** Closes the expanded or resized ad back to its default state, or dismisses an interstitial. */
	private void close() {
		// On a second part, close is delegated; the first part's close does all the work,
		// including dropping this part.
		if (firstPart != null) {
			firstPart.onSecondPartClosed();
		} else if ("expanded".equals(state)) {
			if (mrdListener != null) {
				mrdListener.onFullScreenAdWillDismiss(false);
			}
			expandDialog.dismiss();
			expandDialog = null;
			// Two-part expand: the second part is destroyed and this view never left its parent.
			// One-part expand: the close control is removed, the view is detached from the dialog
			// and put back at its saved index with the saved params.
			if (secondPart != null) {
				dropSecondPart();
			} else {
				// The button's parent is the RelativeLayout that addCloseControl added to this
				// view.
				removeView((View) closeButton.getParent());
				closeButton = null;
				((ViewGroup) getParent()).removeView(this);
				if (defaultParent != null) {
					defaultParent.addView(this, defaultIndex, defaultLayoutParams);
				}
			}
			// Restoring position fires sizeChange, since the full-screen size differs from the
			// default size.
			setCurrentPosition(position);
			setState("default");
			if (mrdListener != null) {
				mrdListener.onFullScreenAdDismissed(false);
			}
		} else if ("resized".equals(state)) {
			// Puts back the params that resize saved when it left the default state.
			setLayoutParams(defaultLayoutParams);
			setCurrentPosition(position);
			setState("default");
			if (mrdListener != null) {
				mrdListener.onResizedAdDismissed();
			}
		} else if (adStateRO.isAdInterstitial() && !"hidden".equals(state)) {
			super.closeInterstitial();
			setState("hidden");
		}
	}

	/** Asks the user, then saves the image under the Pictures folder. */
	private void storePicture(final String url) {
		// Checked here to give a distinct "not supported" message; canStorePicture checks it again
		// along with the permission.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			storePictureStatus(false, RFMConstants.STOREPICTURE_NOT_SUPPORTED);
			return;
		}
		if (!canStorePicture()) {
			storePictureStatus(false, RFMConstants.STOREPICTURE_MISSING_PERMISSION);
			return;
		}
		try {
			// The dialog is not cancelable, so one of its two buttons always reports a result. If
			// show() throws, for example with a context that can't show dialogs, a failure is
			// reported instead.
			new AlertDialog.Builder(context)
					.setTitle(RFMConstants.STOREPICTURE_TITLE)
					.setMessage(RFMConstants.STOREPICTURE_MESSAGE)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							savePicture(url);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							storePictureStatus(false, RFMConstants.STOREPICTURE_DENIED);
						}
					})
					.setCancelable(false)
					.show();
		} catch (Exception e) {
			storePictureStatus(false, RFMConstants.STOREPICTURE_FAILURE);
		}
	}

	private boolean canStorePicture() {
		// From Android Q on, inserting into the media store needs no write permission; earlier
		// versions need WRITE_EXTERNAL_STORAGE.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || context.checkCallingOrSelfPermission(
						Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
	}

	private void savePicture(final String url) {
		// The result is posted to the main thread because storePictureStatus ends in loadUrl on
		// the WebView.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		RFMExecutorService.instance().getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				// The download and the media store write run on the shared executor thread.
				final boolean saved = downloadPicture(url);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// On success, STOREPICTURE_MESSAGE is passed as the status message.
						storePictureStatus(saved, saved ? RFMConstants.STOREPICTURE_MESSAGE : RFMConstants.STOREPICTURE_FAILURE);
					}
				});
			}
		});
	}

	/** Downloads the image and writes it to the media store under Pictures; false when it is no image or can't be saved. */
	private boolean downloadPicture(String url) {
		RFMUrlConnection connection = new RFMUrlConnection(null);
		OutputStream out = null;
		try {
			// The whole body is buffered in memory, so it can be decoded for its bounds and then
			// written from the same bytes.
			InputStream in = connection.getResponseAsStream(url, RFMNetworkConnector.HTTPMETHOD.GET, null, null);
			ByteArrayOutputStream image = new ByteArrayOutputStream();
			ImageUtils.CopyStream(in, image);
			byte[] bytes = image.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode reads the header without allocating a bitmap; outWidth and
			// outMimeType show whether the bytes are an image.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, options);
			if (options.outWidth <= 0 || options.outMimeType == null) {
				throw new IOException("Not an image: " + url);
			}
			// The extension is the MIME subtype, so image/png gives rfm_<millis>.png.
			String name = "rfm_" + System.currentTimeMillis() + "." + options.outMimeType.substring(options.outMimeType.indexOf('/') + 1);
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
			values.put(MediaStore.Images.Media.MIME_TYPE, options.outMimeType);
			// Android Q and later take a path relative to the shared storage; older versions take
			// an absolute DATA path in the public directory, created first if needed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.Images.Media.RELATIVE_PATH, RFMMediatorConstants.PICTURES_DIR);
			} else {
				File pictures = Environment.getExternalStoragePublicDirectory(RFMMediatorConstants.PICTURES_DIR);
				pictures.mkdirs();
				values.put(MediaStore.Images.Media.DATA, new File(pictures, name).getPath());
			}
			ContentResolver resolver = context.getContentResolver();
			// insert returns the Uri of the new row, and the bytes are written through a stream
			// opened on it.
			out = resolver.openOutputStream(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
			out.write(bytes);
			return true;
		} catch (Exception e) {
			if (RFMLog.canLogErr()) {
				RFMLog.e(LOG_TAG, "error", "Failed to store picture " + url + ", " + e.toString());
			}
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				// nothing left to do
			}
			// The connection is closed on every path, success or failure.
			connection.close();
		}
	}

	private void storePictureStatus(boolean stored, String message) {
		// A failure also reaches the page as an error event with action "storePicture".
		if (!stored) {
			fail(message, "storePicture");
		}
		if (mrdListener != null) {
			mrdListener.storeImageToGalleryStatus(stored, message);
		}
	}

	@Override
	public void onSecondPartLoaded() {
		if (secondPart != null) {
			showExpanded(secondPart);
		}
	}

	@Override
	public void onSecondPartLoadFailed(String msg) {
		// The part is dropped before the page gets the expand error.
		dropSecondPart();
		fail(msg, "expand");
	}

	@Override
	public void onSecondPartClosed() {
		close();
	}

	private void dropSecondPart() {
		if (secondPart != null) {
			// cleanUp dismisses any dialog the part holds and releases it; destroy then frees the
			// web view.
			secondPart.cleanUp();
			secondPart.destroy();
			secondPart = null;
		}
	}

	private void setState(String newState) {
		state = newState;
		// The page gets the new state and a stateChange event with the state as its one argument.
		update("state:'" + newState + "'", "stateChange", "'" + newState + "'");
	}

	/** Gives the page the current position, and fires sizeChange when the size changed. */
	private void setCurrentPosition(Rect rect) {
		// Only a change of width or height fires sizeChange; a move alone sends currentPosition
		// without an event.
		boolean sizeChanged = rect.right != current.right || rect.bottom != current.bottom;
		current.set(rect);
		String values = "currentPosition:" + dp(current);
		// defaultPosition is sent again only in the default state, that is after
		// activityAdPositionChanged or close.
		if ("default".equals(state)) {
			values += ",defaultPosition:" + dp(position);
		}
		Rect size = dpRect(current);
		// A null event means values only. The arguments are the new size in dp, so 600x500 px at
		// density 2 gives "300,250".
		update(values, sizeChanged ? "sizeChange" : null, size.right + "," + size.bottom);
	}

	private void fail(String message, String action) {
		// JSONObject.quote turns the message into an escaped string literal; no property values
		// are sent.
		update("", "error", JSONObject.quote(message) + ",'" + action + "'");
	}

	/** Runs mraid._update in the page once the script is ready; event may be null. */
	private void update(String values, String event, String args) {
		if (!ready) {
			return;
		}
		// Example: update("state:'default'", "stateChange", "'default'") runs
		// mraid._update({state:'default'},'stateChange',['default']).
		String script = "mraid._update({" + values + "}" + (event == null ? "" : ",'" + event + "',[" + args + "]") + ")";
		try {
			loadUrl("javascript:" + script);
		} catch (Exception e) {
			if (RFMLog.canLogErr()) {
				RFMLog.e(LOG_TAG, "error", "Failed to update MRAID, " + e.toString());
			}
		}
	}

	private Rect fullScreen() {
		ScreenDisplayMetrics metrics = new ScreenDisplayMetrics(context);
		// Full screen in pixels: origin 0,0, the screen width, and the content height rather than
		// the screen height.
		return new Rect(0, 0, metrics.getScreenWidth(), metrics.getContentHeight());
	}

	private Rect dpRect(Rect rect) {
		float density = getResources().getDisplayMetrics().density;
		// The division truncates, so 641 px at density 2 becomes 320 dp.
		return new Rect((int) (rect.left / density), (int) (rect.top / density),
				(int) (rect.right / density), (int) (rect.bottom / density));
	}

	private String dp(Rect rect) {
		Rect d = dpRect(rect);
		// right and bottom are written out as width and height, following the rect convention of
		// this class.
		return "{x:" + d.left + ",y:" + d.top + ",width:" + d.right + ",height:" + d.bottom + "}";
	}

	private static String size(int width, int height) {
		return "{width:" + width + ",height:" + height + "}";
	}

	/** Takes the mraid:// commands before the link handling of RFMCreativeView; open(url) goes through it. */
	private class MRDWebViewClient extends RFMWebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Non-MRAID URLs go through the base auto-redirect block and link handling.
			if (url == null || !url.startsWith(MRAID_SCHEME)) {
				return super.shouldOverrideUrlLoading(view, url);
			}
			Uri command = Uri.parse(url);
			// The open target goes through the base handling, so an open() before any user touch
			// is blocked as an auto redirect.
			if ("open".equalsIgnoreCase(command.getHost())) {
				super.shouldOverrideUrlLoading(view, command.getQueryParameter("url"));
			} else {
				handleCommand(command);
			}
			return true;
		}

		/** The second part reports its load to the first part, not to the listener. */
		@Override
		public void onPageFinished(WebView view, String url) {
			// Only the first finished page makes the view ready; later page loads don't send ready
			// again.
			boolean firstLoad = !ready;
			if (firstLoad) {
				setReady();
			}
			if (firstPart == null) {
				// The first part lets the base class report the load to the listener.
				super.onPageFinished(view, url);
			} else if (firstLoad) {
				firstPart.onSecondPartLoaded();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (firstPart == null) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}
	}

	/**
	 * Adds the resize and store-picture callbacks to the base listener; they are called on the
	 * main thread by the code in this class.
	 */
	public interface MRDCreativeViewListener extends RFMCreativeViewListener {
		public void onAdResized(int width, int height);

		public void onResizedAdDismissed();

		public void onAdResizeFailed(String error);

		public void storeImageToGalleryStatus(boolean stored, String message);
	}
}
