/*
 * Hosts a photo editor that places one picked image inside a decorative frame over a blurred,
 * square backdrop, adds filters, stickers and text on top, and writes the result as a JPEG. The
 * intent supplies the image path and a size limit. onCreate loads that image, derives the blurred
 * backdrop, builds the frame list and adds a PipView that draws everything from shared bitmap and
 * matrix fields. Selecting a frame reloads the frame and mask bitmaps and rebuilds the matrices;
 * replacing an image goes through the system chooser and the picker callback; filters rewrite
 * working copies of the image and backdrop. Saving renders the same drawing plus overlays into an
 * off-screen bitmap, then runs a media scan and, depending on the mode, shares the file, opens the
 * save screen or finishes.
 */
package com.jallera.snappicsquarephoto.pipcameralib;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.kj.photo.editing.lab.R;
import com.lyrebirdstudio.hdrlightlib.HdrLightHelper;
import com.lyrebirdstudio.lyrebirdlibrary.EffectFragment;
import com.lyrebirdstudio.lyrebirdlibrary.FilterAdapter;
import com.lyrebirdstudio.lyrebirdlibrary.FilterResources;
import com.jallera.snappicsquarephoto.canvastext.BaseData;
import com.jallera.snappicsquarephoto.canvastext.TextData;
import com.jallera.snappicsquarephoto.canvastext.TextStickerHelper;
import com.jallera.snappicsquarephoto.canvastext.TextViewItem;
import com.jallera.snappicsquarephoto.canvastext.TouchUpDecorView;
import com.jallera.snappicsquarephoto.collagelib.Utility;
import com.jallera.snappicsquarephoto.common_libs.AdsHelper;
import com.jallera.snappicsquarephoto.common_libs.MyAsyncTask;
import com.jallera.snappicsquarephoto.imagesavelib.ImagePicker;
import com.jallera.snappicsquarephoto.imagesavelib.ImageUtils;
import com.jallera.snappicsquarephoto.imagesavelib.SaveImageActivity;
import com.jallera.snappicsquarephoto.pipserver.PipServerView;
import com.jallera.snappicsquarephoto.sticker.StickerData;
import com.jallera.snappicsquarephoto.sticker.StickerManager;
import com.jallera.snappicsquarephoto.sticker.StickerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class PipActivity extends FragmentActivity {
	protected final static String TAG = PipActivity.class.getSimpleName();
	/**
	 * The picked image, the frame's alpha mask, the square blurred backdrop and the frame artwork;
	 * onDestroy recycles all four, and PipView checks isRecycled before drawing each.
	 */
	Bitmap originalBitmap, fgBitmap,  blurBitmap, thumbBitmap;
	
	private RecyclerView.LayoutManager layoutManager;
	private RecyclerView recyclerView;
	/**
	 * Frame list shown in the strip; index 0 is treated as no frame by selectPip, PipView and
	 * saveImage, and downloaded frames are inserted from index 1.
	 */
	ArrayList<PipItem> pipItems;
	
	/**
	 * Screen-space transforms rebuilt by PipView.setupMatrices: thumbMatrix places the frame
	 * artwork, bgMatrix the mask, blurMatrix the backdrop and imageMatrix the picked image, which
	 * touch and pinch then move and scale.
	 */
	Matrix thumbMatrix, bgMatrix, imageMatrix, blurMatrix;
	RelativeLayout mainLayout;
	/**
	 * Longest side, in pixels, for loading the starting image; onCreate replaces it with the
	 * MAX_SIZE extra.
	 */
	int maxSize = 600;
	/**
	 * Request code for the save screen; its result triggers the interstitial in onActivityResult.
	 */
	private final int REQUEST_SAVE_AD = 357;
	/**
	 * Values passed to SaveImageTask to choose what follows a successful write: finish, share to
	 * one app, or open the save screen.
	 */
	int SAVE_MODE_SAVE = 4;
	int SAVE_MODE_INSTAGRAM = 5;
	int SAVE_MODE_OPEN = 3;
	PipView canvasView;
	
	/**
	 * Request codes for the chooser, copied into pendingRequest so the picker callback knows which
	 * bitmap to replace.
	 */
	private final int REQUEST_BACKGROUND = 221;
	private final int REQUEST_FOREGROUND = 443;
	
	/**
	 * overlayMode picks where the filter shows: 0 image only, 1 backdrop only, 2 both, as read in
	 * drawContent; it starts at 2.
	 */
	int screenHeight, screenWidth, overlayMode = 2, effectIntensity;
	/**
	 * Pixel heights of header and footer, from 92 and 140 density units; at density 3 they are 276
	 * and 420.
	 */
	float topOffset, bottomOffset;

	AdView adView;

	ViewFlipper viewFlipper;
	
	/**
	 * Slide animations assigned to the flipper before each page change in showPage.
	 */
	private Animation inLeftAnim, outLeftAnim, inRightAnim, outRightAnim;
	
	/**
	 * Lazily filled button arrays used only to swap backgrounds for the highlighted item.
	 */
	View[] fxButtons;
	View[] footerButtons;
	
	private PipAdapter pipAdapter;
	/**
	 * Created fresh for each chooser launch; its callback reads selectedPath once the image is
	 * ready.
	 */
	ImagePicker imagePicker;
	FragmentActivity host = this;
	Context context = this;
	/**
	 * Runs after the picker resolves a chosen image and branches on pendingRequest, which
	 * onActivityResult sets first.
	 */
	ImagePicker.ImagePickerCallback imageCallback = new ImagePicker.ImagePickerCallback() {

		@Override
		public void onImageReady() {
			int size = Utility.maxSizeForDimension(context, 1, 600);
			String path = imagePicker.selectedPath;
			if (pendingRequest == REQUEST_FOREGROUND) {
				Bitmap loadedBitmap = ImageUtils.loadScaledBitmap(path, size);
				// A failed load leaves the current image in place and clears the pending request.
				if (loadedBitmap == null) {
					pendingRequest = -1;
					return;
				}
				if (originalBitmap != null) {
					originalBitmap.recycle();
				}
				originalBitmap = loadedBitmap;

				// The filtered copy belongs to the old image, so it is dropped; drawContent then
				// falls back to originalBitmap until a filter pick makes a new copy.
				if (effectBitmap != null) {
					effectBitmap.recycle();
				}
				effectBitmap = null;
				if (canvasView != null) {
					canvasView.setupMatrices();
					canvasView.invalidate();
				}
				pendingRequest = -1;
			}

			// Background replacement loads and blurs into blurBitmap; the matrices are rebuilt
			// below for both cases.
			if (pendingRequest == REQUEST_BACKGROUND) {
				loadBlurBackground(path, size);
			}

			if (canvasView != null) {
				canvasView.setupMatrices();
				canvasView.invalidate();
			}
			// Reset so a later callback without a request replaces nothing.
			pendingRequest = -1;
		}

	};

	/**
	 * Wraps the base context with the font library's wrapper so inflated text views get its fonts.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	/**
	 * Must run before the chooser starts so the callback is registered when onActivityResult hands
	 * the intent to the picker.
	 */
	void openImagePicker() {
		imagePicker = new ImagePicker(this);
		imagePicker.setImagePickerCallback(imageCallback);
	}
	
	/**
	 * Switches the flipper to page 0 (frames), 1 (filters) or 2 (overlay tools), choosing slide
	 * directions by the page being left; footer highlights are updated even when the page is
	 * already shown, and page 2 clears them.
	 */
	void showPage(int pageIndex){
		if(viewFlipper != null){
			int currentChild = viewFlipper.getDisplayedChild();
			
			if(pageIndex == 0){
				updateFooterButtons(0);
				if(currentChild == 0){
					// already given page
					return;
				}
				
				// Page 0 is the leftmost, so it always slides in from the left.
				viewFlipper.setInAnimation(inLeftAnim);
				viewFlipper.setOutAnimation(outRightAnim);
				viewFlipper.setDisplayedChild(0);
			} 
			
			if(pageIndex == 1){
				updateFooterButtons(1);
				if(currentChild == 1){
					// already given page
					return;
				}
				
				// From page 0 the filter page enters from the right; from page 2 it enters from
				// the left.
				if(currentChild == 0){
					viewFlipper.setInAnimation(inRightAnim);
					viewFlipper.setOutAnimation(outLeftAnim);
				} else {
					viewFlipper.setInAnimation(inLeftAnim);
					viewFlipper.setOutAnimation(outRightAnim);
				}
				
				viewFlipper.setDisplayedChild(1);
			}

			if(pageIndex == 2){
				updateFooterButtons(-1);
				if(currentChild == 2){
					// already given page
					return;
				}
				
				// Page 2 is the rightmost, so it always enters from the right.
				viewFlipper.setInAnimation(inRightAnim);
				viewFlipper.setOutAnimation(outLeftAnim);
				
				viewFlipper.setDisplayedChild(2);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before setContentView, so these come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pip);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Reserved header and footer heights; PipView uses them to place the frame and fit the
		// image between them.
		topOffset = metrics.density * 92;
		bottomOffset = metrics.density * 140;
		//header 92, footer = 140

		Bundle bundle = this.getIntent().getExtras();
		// Both extras are read without a null check on the bundle, so the launching intent must
		// carry them.
		String imagePath = bundle.getString("selectedImagePath");
		maxSize = bundle.getInt("MAX_SIZE");
		originalBitmap = ImageUtils.loadScaledBitmap(imagePath, maxSize);
		// Without an image nothing can be drawn, so the activity reports the error and finishes;
		// the return keeps the blur step from running on null.
		if(originalBitmap == null){
			Toast toast = Toast.makeText(context, getString(R.string.save_image_lib_loading_error_message),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();
			finish();
			return;
		}
		// Builds blurBitmap from the starting image; setupMatrices returns early while any of the
		// image, mask or backdrop is null.
		prepareBlurBackground(originalBitmap);

		WindowManager wm = getWindowManager();
		// getSize fills a Point on newer APIs; older ones read the deprecated width and height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			wm.getDefaultDisplay().getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		} else {
			Display d = wm.getDefaultDisplay();
			screenWidth = d.getWidth();
			screenHeight = d.getHeight();
		}
		
		recyclerView = findViewById(R.id.pip_recyler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(layoutManager);

		// Copies the built-in registry so downloaded frames can be inserted without changing the
		// shared list.
		pipItems = new ArrayList<PipItem>();
		for (PipItem pipItem : PipItemRegistry.items) {
			pipItems.add(pipItem);
		}
		loadPipItems(pipItems);

		pipAdapter = new PipAdapter(pipItems);
		pipAdapter.setPipAdapterListener(new PipAdapter.PipAdapterListener() {

			@Override
			public void onPipSelected(int index, boolean force) {
				// Re-selecting the current frame only reloads when forced.
				if(selectedIndex != index || force){
					selectPip(index);	
				}
									
			}

		});
		// Loads the frame and mask for the starting index before PipView exists; the PipView
		// constructor reads thumbBitmap, so this call has to come first.
		selectPip(selectedIndex);
		
		recyclerView.setAdapter(pipAdapter);
		// Marks item 1 in the strip to match the starting selectedIndex of 1.
		pipAdapter.selectItem(1, false);
		
		mainLayout = findViewById(R.id.layout_pip_main);

		// PipView sizes itself from screenWidth and screenHeight, which are set above.
		canvasView = new PipView(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mainLayout.addView(canvasView, params);
		
		// Creates the working copies and the filter adapter before it is attached to the filter
		// list below.
		setupEffectPicker();
		
		RecyclerView filterRecycler = findViewById(R.id.pip_filter_recycler_view);
		LinearLayoutManager manager = new LinearLayoutManager(context);
		manager.setOrientation(LinearLayoutManager.HORIZONTAL);
		filterRecycler.setLayoutManager(manager);
		filterRecycler.setAdapter(effectPicker);
		filterRecycler.setItemAnimator(new DefaultItemAnimator());

		viewFlipper = findViewById(R.id.pip_view_flipper);
		inLeftAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		outLeftAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
		inRightAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		outRightAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		
		showPage(0); // start from first page
		
		// **** AD SETTINGS****//
		if(AdsHelper.isAdsRemoved(context)){
			// When ads are removed the banner view is only hidden and interstitialAd stays null.
			adView = findViewById(R.id.pip_editor_id);
			adView.setVisibility(View.GONE);
		} else {
			adView = findViewById(R.id.pip_editor_id);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			// The interstitial is only created when the resource flag allows it; onActivityResult
			// and openSaveScreen check the same flag.
			if (context.getResources().getBoolean(R.bool.showInterstitialAds)) {
				interstitialAd = new InterstitialAd(context);
				interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_ad_id));
				AdRequest adRequestInter = new AdRequest.Builder().build();
				interstitialAd.loadAd(adRequestInter);
			}
		}
		// **** END OF AD SETTINGS****//
		
		stickerContainer = findViewById(R.id.sticker_view_container);
		// Sticker and text views are added to this container; raising it keeps them above the
		// PipView added earlier.
		stickerContainer.bringToFront();
		// Every view added to the container is cast to TouchUpDecorView, so only such views may be
		// added.
		stickerContainer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewRemoved(View parent, View child) {
			}

			@Override
			public void onChildViewAdded(View parent, View child) {
				((TouchUpDecorView) child).setOnDecorateViewTouchUp(new TouchUpDecorView.OnTouchUpListener() {
					@Override
					public void onTouchUp(BaseData baseData) {
						// On each touch up the overlay's data receives the matrix from
						// getOverlayMatrix, which holds the image matrix.
						baseData.applyMatrix(getOverlayMatrix());
					}
				});
				
			}
		});
		
		// Raises the flipper, footer, header and the two fragment containers so they draw above
		// the editing area within their parents.
		viewFlipper.bringToFront();
		findViewById(R.id.pip_footer).bringToFront();
		findViewById(R.id.pip_header).bringToFront();
		findViewById(textContainerId).bringToFront();
		textManager = new TextStickerHelper();

		findViewById(stickerContainerId).bringToFront();
		stickerManager = new StickerManager();
		
		// After recreation the text and sticker views are rebuilt into the container from the
		// saved state.
		if(savedInstanceState != null){
			if(textManager != null) {
				textManager.restoreTexts(host, stickerContainer, textContainerId);
			}
			
			if(stickerManager != null){
				stickerManager.restoreStickers(host, stickerContainer);
			}
		}
	}

	
	/**
	 * Dispatches every button in the layout by view id; each branch switches a page, changes
	 * overlayMode, opens a chooser or dialog, or starts a save.
	 */
	public void myClickHandler(View view) {
		final int id = view.getId();

		if (id == R.id.button_pip_replace) {
			// The third choice, cancel, matches no branch and simply closes the dialog.
			final CharSequence[] choices = { getString(R.string.pip_lib_foreground),
					getString(R.string.pip_lib_background), getString(android.R.string.cancel) };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.pip_lib_select_image));
			builder.setItems(choices, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						// The picker is recreated before each launch, and the request code tells
						// the callback which bitmap to replace.
						openImagePicker();
						startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_FOREGROUND);
					}

					if (which == 1) {
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						openImagePicker();
						startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_BACKGROUND);
					}
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else if (id == R.id.button_pip_sticker) {
			// Overlay tools live on page 2; showing it also clears the footer highlight.
			showPage(2);
			if(stickerManager != null) {
				stickerManager.showStickerPanel(host, stickerContainer, stickerContainerId);
			}
		}else if (id == R.id.button_pip_text) {
			showPage(2);
			if(textManager != null){
				textManager.showTextPanel(host, stickerContainer, textContainerId);
			}
			
		}else if (id == R.id.button_pip_adj) {
			showPage(1);
			// Rebuilds the filter adapter and restores the working copies if an image or
			// background replacement released them.
			setupEffectPicker();
		} else if (id == R.id.button_pip) {
			showPage(0);
		} else if (id == R.id.button_pip_fx_fg) {
			// Each mode button sets where the filter applies and redraws; the button index equals
			// the mode value, so updateFxButtons highlights the matching one.
			overlayMode = 0;
			updateFxButtons(overlayMode);
			canvasView.invalidate();
			
		}  else if (id == R.id.button_pip_fx_bg) {
			overlayMode = 1;
			updateFxButtons(overlayMode);
			canvasView.invalidate();
			
		}  else if (id == R.id.button_pip_fx_both) {
			overlayMode = 2;
			updateFxButtons(overlayMode);
			canvasView.invalidate();
			
		} else if (id == R.id.button_save_pip_image) {
			// Saves and then opens the save screen with the written file.
			new SaveImageTask().execute(SAVE_MODE_OPEN);
		} else if (id == R.id.button_cancel_pip_image) {
			showSaveDialog();
		} else if (id == R.id.pip_online_open_lib) {
			// The server view is created once with the downloaded frame folders, then made visible
			// and reloaded on every open.
			if(isOnline()){
				if(pipServerView==null){
					pipServerView = new PipServerView(context, pipPaths);
					mainLayout.addView(pipServerView);
				}
				
				if(view.getParent() == null){
					mainLayout.addView(pipServerView);
				}
				
				pipServerView.setVisibility(View.VISIBLE);
				pipServerView.setPipOnlineListener(createServerListener());
				
				pipServerView.load();
			} else {
				// With no connection a dialog fragment explains the failure instead.
				NoNetworkDialogFragment.newInstance(R.string.no_network_dialog_title,
						getString(R.string.pip_lib_connection_error))
                        .show(getSupportFragmentManager(), "dialog");
			}
			
		} else if (id == R.id.button_cancel_collage_image) {
			// The positive button saves and finishes, the neutral one finishes without saving, and
			// cancel leaves the editor open.
			AlertDialog.Builder builder = new AlertDialog.Builder(PipActivity.this);
			builder.setMessage("Would you like to save image ?").setCancelable(true)
					.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							new SaveImageTask().execute(SAVE_MODE_SAVE);
						}
					}).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setNeutralButton(getString(R.string.collage_lib_save_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			dialog = builder.create();
			dialog.show();
		}
	}
	PipServerView pipServerView;
	
	/**
	 * A missing active network counts as offline.
	 */
	private boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnected();
	}
	
	/**
	 * The returned listener overrides nothing.
	 */
	private PipServerView.PipServerListener createServerListener(){
		return new PipServerView.PipServerListener(){};
	}
	
	/**
	 * Resets all three mode buttons to the default background, then highlights the given one; the
	 * index must be 0 to 2, and a negative one leaves none highlighted.
	 */
	private void updateFxButtons(int selectedIndex){
		if(fxButtons == null){
			fxButtons = new View[3];
			fxButtons[0] = findViewById(R.id.button_pip_fx_fg);
			fxButtons[1] = findViewById(R.id.button_pip_fx_bg);
			fxButtons[2] = findViewById(R.id.button_pip_fx_both);
		}

		for (View b : fxButtons) {
			b.setBackgroundResource(R.drawable.collage_footer_button);
		}

		if (selectedIndex >= 0) {
			fxButtons[selectedIndex].setBackgroundResource(R.color.grey_400);
		}
	}
	/**
	 * Same scheme for the two footer tabs; showPage passes -1 for the overlay page so neither tab
	 * is highlighted.
	 */
	private void updateFooterButtons(int selectedIndex){
		if(footerButtons == null){
			footerButtons = new View[2];
			footerButtons[0] = findViewById(R.id.button_pip);
			footerButtons[1] = findViewById(R.id.button_pip_adj);
		}

		for (View b : footerButtons) {
			b.setBackgroundResource(R.drawable.collage_footer_button);
		}

		if (selectedIndex >= 0) {
			footerButtons[selectedIndex].setBackgroundResource(R.color.grey_400);
		}
	}
	/**
	 * Releases pixel memory of the four main bitmaps; the fields are nulled so drawContent's null
	 * checks skip them.
	 */
	@Override
	public void onDestroy() {
		if (blurBitmap != null) {
			blurBitmap.recycle();
		}
		blurBitmap = null;

		if (fgBitmap != null) {
			fgBitmap.recycle();
		}
		fgBitmap = null;

		if (thumbBitmap != null) {
			thumbBitmap.recycle();
		}
		thumbBitmap = null;

		if (originalBitmap != null) {
			originalBitmap.recycle();
		}
		originalBitmap = null;

		super.onDestroy();
	}

	/**
	 * Makes the square blurred backdrop from the starting image: a centered square is cut and
	 * shrunk by BLUR_RATIO, then blurred in place with a radius that grows with image width.
	 */
	public void prepareBlurBackground(Bitmap bitmap) {
		// The radius scales with width over 1000 px: width 2000 gives ratio 2 and radius 18, width
		// 500 gives 0.5 and 5, and width 100 gives 0.1, which rounds to 1 and is raised to the
		// floor of 2.
		float ratio = (bitmap.getWidth() * bitmap.getWidth()) / (1000f * 1000f);
		ratio = (float) Math.sqrt(ratio);
		int radius = Math.round(9 * ratio);
		if (radius < 2) {
			radius = 2;
		}

		Bitmap cropped = null;
		// The shorter side sets the square size; the offset centers it along the longer side.
		if (bitmap.getWidth() > bitmap.getHeight()) {
			cropped = scaleCropBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(),
					bitmap.getHeight(), false);
		} else {
			cropped = scaleCropBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(),
					bitmap.getWidth(), false);
		}

		EffectFragment.functionToBlur(cropped, radius);
		blurBitmap = cropped;
	}
	
	/**
	 * Cuts the region at the given source offsets and sizes and returns it shrunk by BLUR_RATIO in
	 * one draw. For a 1000x600 source the landscape branch passes left 200 and size 600, so the
	 * matrix scales by 0.4, shifts by -80, and the result is 240x240. A size that truncates to
	 * zero becomes 1 so createBitmap gets a valid size.
	 */
	public static Bitmap scaleCropBitmap(Bitmap source, int sourceCropLeft, int sourceCropTop,
			int targetCropWidth, int targetCropHeight, boolean filter) {
		Matrix m = new Matrix();
		m.setScale(BLUR_RATIO, BLUR_RATIO);
		m.postTranslate(-sourceCropLeft * BLUR_RATIO, -sourceCropTop * BLUR_RATIO);

		Bitmap bitmap = Bitmap.createBitmap((int) (BLUR_RATIO * targetCropWidth) <= 0 ? 1
				: (int) (BLUR_RATIO * targetCropWidth), (int) (BLUR_RATIO * targetCropHeight) > 0 ? (int) (BLUR_RATIO
				* targetCropHeight) : 1, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setFilterBitmap(filter);
		canvas.drawBitmap(source, m, paint);
		return bitmap;
	}
	
	/**
	 * Shrink factor for the backdrop; blurring a smaller bitmap costs less, and blurMatrix scales
	 * it back up to the frame size.
	 */
	static final float BLUR_RATIO = 0.4f;
	/**
	 * Filtered copy of blurBitmap, drawn instead of it when overlayMode is 1 or 2.
	 */
	Bitmap blurredCopy;

	/**
	 * Replaces the backdrop with a chosen image loaded at half the given size, center-cropped to a
	 * square and blurred; a failed load keeps the current backdrop.
	 */
	private void loadBlurBackground(String path, int maxSize) {
		int loadingSize = maxSize / 2;
		Bitmap loadedBitmap = ImageUtils.loadScaledBitmap(path, loadingSize);
		if (loadedBitmap == null) {
			return;
		}
		if (blurBitmap != null) {
			blurBitmap.recycle();
		}

		blurBitmap = loadedBitmap;
		Bitmap cropped = null;
		// Only non-square images are cropped; a square one leaves cropped null and is blurred as
		// loaded.
		if (blurBitmap.getWidth() > blurBitmap.getHeight()) {
			cropped = cropBitmap(blurBitmap, blurBitmap.getWidth() / 2 - blurBitmap.getHeight() / 2, 0,
					blurBitmap.getHeight(), blurBitmap.getHeight(), false);
		} else if (blurBitmap.getWidth() < blurBitmap.getHeight()) {
			cropped = cropBitmap(blurBitmap, 0, blurBitmap.getHeight() / 2 - blurBitmap.getWidth() / 2,
					blurBitmap.getWidth(), blurBitmap.getWidth(), false);
		}

		if (cropped != null) {
			// The uncropped load is released once the square crop replaces it.
			if (blurBitmap != cropped) {
				if (blurBitmap != null) {
					blurBitmap.recycle();
				}
				blurBitmap = cropped;
			}
		}
		
		// The old filtered backdrop no longer matches, so it is dropped; drawContent shows the
		// plain blur until setupEffectPicker or a filter pick makes a new copy.
		if(blurredCopy != null){
			blurredCopy.recycle();
		}
		blurredCopy = null;
		
		// Here the radius is relative to 400 px: width 400 gives 9, width 800 gives 18, and width
		// 100 gives round(2.25) = 2.
		int minBlurSize = 400;
		float ratio = (blurBitmap.getWidth() * blurBitmap.getWidth()) / ((float) minBlurSize * minBlurSize);
		ratio = (float) Math.sqrt(ratio);
		int radius = Math.round(9 * ratio);
		if (radius < 2) {
			radius = 2;
		}

		EffectFragment.functionToBlur(blurBitmap, radius);
	}

	/**
	 * Copies a region at full scale: the source is drawn shifted by minus the offsets so the
	 * region lands at the origin of a new bitmap of the target size. For an 800x600 source the
	 * landscape branch gives left 100 and a 600x600 result.
	 */
	public static Bitmap cropBitmap(Bitmap source, int sourceCropLeft, int sourceCropTop, int targetCropWidth,
			int targetCropHeight, boolean filter) {
		Bitmap bitmap = Bitmap.createBitmap(targetCropWidth, targetCropHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setFilterBitmap(filter);
		canvas.drawBitmap(source, -sourceCropLeft, -sourceCropTop, paint);
		return bitmap;
	}

	/**
	 * Which chooser request the picker callback should serve; -1 means none.
	 */
	private int pendingRequest = -1;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Coming back from the save screen shows the interstitial, under the same ads-removed and
		// resource-flag checks used when it was loaded.
		if (requestCode == REQUEST_SAVE_AD) {
			if (!AdsHelper.isAdsRemoved(context) && context.getResources().getBoolean(R.bool.showInterstitialAds)) {
				ImageUtils.showInterstitial(interstitialAd, this, ImageUtils.adPlacement, "COLOR_SPLASH_PIP");
			}
		}
		
		if (resultCode == RESULT_OK) {
			if (imagePicker == null) {
				openImagePicker();
			}
			// pendingRequest must be set before handleIntent, because the picker callback branches
			// on it. The picker is recreated if the activity lost it while the chooser was open.
			if (requestCode == REQUEST_FOREGROUND) {
				pendingRequest = REQUEST_FOREGROUND;
				imagePicker.handleIntent(intent);
			}

			if (requestCode == REQUEST_BACKGROUND) {
				pendingRequest = REQUEST_BACKGROUND;
				imagePicker.handleIntent(intent);
			}

		}

	}

	/**
	 * Draws the composition and handles drag and pinch on the framed image; the bitmaps and most
	 * matrices are activity fields, so a change to them needs setupMatrices and invalidate here.
	 */
	class PipView extends View {
		int saveMaxSize = 1280;
		RectF imageRect = new RectF();

		public PipView(Context context) {
			super(context);
			// SRC_IN keeps the image only where the mask already drawn in the same layer has
			// alpha, which cuts the image to the frame's opening.
			maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			frameSize = screenWidth;
			computeViewSize();
			setupMatrices();
			scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		}

		/**
		 * The drawing area is the full screen width and the screen height minus the footer.
		 */
		void computeViewSize() {
			float screenRatio = (float) screenWidth / (float) thumbBitmap.getWidth();
			float heightRatio = (float) (screenHeight - bottomOffset) / (float) thumbBitmap.getHeight();
			screenRatio = Math.min(screenRatio, heightRatio);
			viewWidth = screenWidth;
			viewHeight = screenHeight - bottomOffset;
		}

		/**
		 * Rebuilds every screen-space matrix for the current frame and images; it does nothing
		 * while the image, mask or backdrop is null, so callers can run it before everything is
		 * loaded.
		 */
		public void setupMatrices() {
			if (fgBitmap == null || originalBitmap == null || blurBitmap == null) {
				return;
			}

			computeViewSize();

			// viewWidth equals screenWidth, so offsetX is 0; offsetY centers a screenWidth square
			// between header and footer. At 1080x1920 with density 3, offsetY = 276 + (1920 - 420
			// - 1080) / 2 = 486.
			offsetX = (int) ((screenWidth - viewWidth) / 2);

			offsetY = (int) (topOffset + (screenHeight - bottomOffset - screenWidth) / 2);

			frameSize = screenWidth;
			float imageWidth = fgBitmap.getWidth();
			float imageHeight = fgBitmap.getHeight();

			float originalWidth = originalBitmap.getWidth();
			float originalHeight = originalBitmap.getHeight();

			// imageRatio scales the picked image to cover the mask in mask pixels. For a 400x300
			// mask and a 600x400 image the ratios are 0.667 and 0.75, so the image becomes 450x300
			// and overhangs the mask only sideways.
			float widthRatio = imageWidth / originalWidth;
			float heightRatio = imageHeight / originalHeight;
			float imageRatio = Math.max(widthRatio, heightRatio);
			// Without a frame the image is fitted inside the drawing area and centered below the
			// header: a 600x400 image in 1080x1500 gets scale 1.8, size 1080x720 and a y shift of
			// 276 + 390 = 666.
			if (selectedIndex == 0) {

				float originalViewRatio = Math.min(viewWidth / originalWidth, viewHeight / originalHeight);

				if (imageMatrix == null) {
					imageMatrix = new Matrix();
				}
				imageMatrix.reset();
				imageMatrix.postScale(originalViewRatio, originalViewRatio);
				imageMatrix.postTranslate((viewWidth - originalViewRatio * originalWidth) / 2,
						topOffset + (viewHeight - originalViewRatio * originalHeight) / 2);
			} else {
				// After the multiplication by scale below, this is the smallest on-screen scale at
				// which the image still covers the mask; the pinch handler never zooms under it.
				minScale = imageRatio;

				if (imageMatrix == null) {
					imageMatrix = new Matrix();
				}
				imageMatrix.reset();
				imageMatrix.postScale(imageRatio, imageRatio);
			}

			// Centers the scaled image over the mask; in the example above imgTransX is -(450 -
			// 400) / 2 = -25 and imgTransY is 0.
			float imgTransX = -(imageRatio * originalWidth - imageWidth) / 2;
			float imgTransY = -(imageRatio * originalHeight - imageHeight) / 2;

			// Frame artwork is stretched to frameSize across; its pixel space is also the space of
			// the item's mask offsets.
			float scale = frameSize / thumbBitmap.getWidth();

			thumbMatrix = new Matrix();
			thumbMatrix.reset();
			thumbMatrix.postScale(scale, scale);
			thumbMatrix.postTranslate(offsetX, offsetY);

			// The small blurred square is stretched to the same frameSize square behind the frame.
			float imageScale = frameSize / blurBitmap.getWidth();

			blurMatrix = new Matrix();
			blurMatrix.reset();
			blurMatrix.postScale(imageScale, imageScale);
			blurMatrix.postTranslate(offsetX, offsetY);

			bgMatrix = new Matrix();
			bgMatrix.reset();
			minScale = minScale * scale;
			bgMatrix.postScale(scale, scale);
			if (selectedIndex != 0) {
				imageMatrix.postScale(scale, scale);
			}

			// The item's offsets are in frame-artwork pixels, so they are scaled by the same ratio
			// before placing the mask; the image gets the same translation plus its centering.
			float ratio = frameSize / thumbBitmap.getWidth();
			float transX = offsetX + pipItems.get(selectedIndex).offsetX * ratio;
			float transY = offsetY + pipItems.get(selectedIndex).offsetY * ratio;
			bgMatrix.postTranslate(transX, transY);
			if (selectedIndex != 0) {
				imageMatrix.postTranslate(imgTransX * scale + transX, imgTransY * scale + transY);
			}

			// maskRect is the mask's on-screen rectangle, used for the drag hit test and by
			// clampImage.
			maskRect.set(0, 0, fgBitmap.getWidth(), fgBitmap.getHeight());
			bgMatrix.mapRect(maskRect);
		}

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		float frameSize;
		float offsetX, offsetY;
		float viewHeight, viewWidth;
		private final String LOG_TAG = PipView.class.getSimpleName();
		private int activePointer = -1;
		float lastX, lastY;
		float[] centerPoint = new float[2];
		RectF maskRect = new RectF();
		private ScaleGestureDetector scaleDetector;

		@Override
		public void onDraw(Canvas canvas) {
			drawContent(canvas);
		}

		RectF layerRect = new RectF();
		float minScale = 1;

		/**
		 * Draws back to front: backdrop, then the image cut to the mask inside its own layer, then
		 * the frame artwork; without a frame only the image is drawn. saveImage calls this too,
		 * with a canvas whose matrix maps the screen into the output bitmap.
		 */
		private void drawContent(Canvas canvas) {
			if (selectedIndex != 0) {
				// frame selected: blurred background, masked image, frame on top
				if (blurBitmap != null && !blurBitmap.isRecycled()) {
					// The filtered backdrop is used only when it exists and overlayMode includes
					// the backdrop.
					if(blurredCopy != null && !blurredCopy.isRecycled() 
							&& (overlayMode == 1 || overlayMode == 2 )){
						canvas.drawBitmap(blurredCopy, blurMatrix, paint);	
					} else {
						canvas.drawBitmap(blurBitmap, blurMatrix, paint);	
					}
					
				}

				// The layer bounds cover the whole screen.
				layerRect.set(0, 0, screenWidth, screenHeight);

				// fgBitmap !=null
				if (fgBitmap != null && !fgBitmap.isRecycled()) {
					// The offscreen layer keeps SRC_IN from blending with the backdrop already
					// drawn; mask and image meet only inside it, and restoreToCount composites the
					// cut-out result.
					int saveLayer = canvas.saveLayer(layerRect, null, Canvas.MATRIX_SAVE_FLAG |
                            Canvas.CLIP_SAVE_FLAG |
                            Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                            Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                            Canvas.CLIP_TO_LAYER_SAVE_FLAG
                    );

					canvas.drawBitmap(fgBitmap, bgMatrix, paint);
					if (originalBitmap != null && !originalBitmap.isRecycled()) {
						
						// The filtered image is used only when it exists and overlayMode includes
						// the image, mode 0 or 2.
						if(effectBitmap != null && !effectBitmap.isRecycled() 
								&& (overlayMode == 0 || overlayMode == 2 )){
							canvas.drawBitmap(effectBitmap, imageMatrix, maskPaint);		
						} else {
							canvas.drawBitmap(originalBitmap, imageMatrix, maskPaint);	
						}		

					}

					canvas.restoreToCount(saveLayer);
				}

				// Drawn last so the frame artwork covers the cut edges of the image.
				if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
					canvas.drawBitmap(thumbBitmap, thumbMatrix, paint);
				}

			} else {
				// no frame: only the image
				if (originalBitmap != null && !originalBitmap.isRecycled()) {
					// Same filter rule as above; without a frame no mask or layer is needed.
					if(effectBitmap != null && !effectBitmap.isRecycled()
							&& (overlayMode == 0 || overlayMode == 2)){
						
						canvas.drawBitmap(effectBitmap, imageMatrix, paint);	
					} else {
						canvas.drawBitmap(originalBitmap, imageMatrix, paint);	
					}
					
				}
			}
		}

		/**
		 * Drags the framed image with one pointer and leaves pinch handling to scaleDetector; with
		 * no frame selected it returns false so nothing is consumed.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			boolean shouldHandle = false;
			// The detector sees every event, including those of the no-frame case that return
			// below.
			scaleDetector.onTouchEvent(ev);
			final int action = ev.getAction();
			if (selectedIndex == 0) {
				return false;
			}

			shouldHandle = true;
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				final float x = ev.getX();
				final float y = ev.getY();

				// Remember where we started
				lastX = x;
				lastY = y;
				activePointer = ev.getPointerId(0);

				// A drag only starts when the first touch lands inside the mask; otherwise moves
				// are ignored until the next down.
				if (x >= maskRect.left && x <= maskRect.right && y >= maskRect.top && y <= maskRect.bottom) {
					ignoreDrag = false;
				} else {
					ignoreDrag = true;
				}

				break;
			}

			case MotionEvent.ACTION_MOVE: {
				if (ignoreDrag) {
					return false;
				}

				// Follows the pointer recorded at down, so a second finger does not move the
				// image.
				final int pointerIndex = ev.findPointerIndex(activePointer);
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);
				// Calculate the distance moved
				final float dx = x - lastX;
				final float dy = y - lastY;

				imageMatrix.postTranslate(dx, dy);
				// Keeps the mask covered after every step.
				clampImage();

				// Remember this x, y for the next iteration
				lastX = x;
				lastY = y;

				// Invalidate to request a redraw
				invalidate();
				break;
			}

			case MotionEvent.ACTION_UP: {
				activePointer = -1;
				break;
			}

			case MotionEvent.ACTION_CANCEL: {
				activePointer = -1;
				break;
			}

			case MotionEvent.ACTION_POINTER_UP: {
				// Extracts which pointer was lifted from the packed action value.
				final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == activePointer) {
					// This was our active pointer going up. Choose a new
					// active pointer and adjust accordingly.
					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
					// With the tracked finger lifted, the other of the first two pointers takes
					// over and its position becomes the base for the next move, so the image does
					// not jump.
					lastX = ev.getX(newPointerIndex);
					lastY = ev.getY(newPointerIndex);
					activePointer = ev.getPointerId(newPointerIndex);
				}
				break;
			}
			}

			return shouldHandle;
		}

		boolean ignoreDrag = true;
		float[] matrixValues = new float[9];

		/**
		 * Zooms the image around the mask center, limited per event and by minScale.
		 */
		private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float f = detector.getScaleFactor();

				float[] point;
				float newScale = 1;
				if (detector.isInProgress()) {
					point = getMaskCenter();
					// Each event's factor is bounded to 0.1 to 5 before it is applied around the
					// mask center.
					f = Math.max(0.1f, Math.min(f, 5.0f));
					imageMatrix.postScale(f, f, point[0], point[1]);
					imageMatrix.getValues(matrixValues);
					// imageMatrix only holds scale and translation, so MSCALE_X is its current
					// scale.
					newScale = matrixValues[Matrix.MSCALE_X];
				} else {
					point = getMaskCenter();
					f = Math.max(0.1f, Math.min(f, 5.0f));
					imageMatrix.postScale(f, f, point[0], point[1]);
					imageMatrix.getValues(matrixValues);
					newScale = matrixValues[Matrix.MSCALE_X];
				}

				// Under the floor the matrix is scaled back up to exactly minScale: at 0.5 with
				// minScale 0.6 it is scaled again by 1.2 about the same point.
				if (newScale < minScale) {
					imageMatrix.postScale(minScale / newScale, minScale / newScale, point[0], point[1]);
				}

				clampImage();
				invalidate();
				return true;
			}

		}

		/**
		 * Returns the mask center on screen in the shared centerPoint array, which the next call
		 * overwrites.
		 */
		float[] getMaskCenter() {
			centerPoint[0] = fgBitmap.getWidth() / 2f;
			centerPoint[1] = fgBitmap.getHeight() / 2f;
			bgMatrix.mapPoints(centerPoint);

			return centerPoint;
		}

		/**
		 * Shifts the image so its screen rectangle covers maskRect, pushing any edge that moved
		 * inside the mask back out. With mask left 100 and image left 120, postX is -20. When the
		 * image is narrower than the mask both horizontal checks match and the right edge wins;
		 * the vertical pair behaves the same.
		 */
		private void clampImage() {
			imageRect.set(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
			imageMatrix.mapRect(imageRect);

			float postX = 0;
			float postY = 0;
			// clamp left edge
			if (imageRect.left > maskRect.left) {
				postX = maskRect.left - imageRect.left;
			}
			if (imageRect.top > maskRect.top) {
				postY = maskRect.top - imageRect.top;
			}

			if (imageRect.right < maskRect.right) {
				postX = maskRect.right - imageRect.right;
			}

			if (imageRect.bottom < maskRect.bottom) {
				postY = maskRect.bottom - imageRect.bottom;
			}
			imageMatrix.postTranslate(postX, postY);
		}

		/**
		 * Renders the composition and overlays into a new bitmap whose longer side is targetMax
		 * and writes it as JPEG; returns the path, or null when writing fails.
		 */
		private String saveImage() {
			int targetMax = Utility.maxSizeForSave(context, saveMaxSize);
			float scale;
			
			Bitmap resultBitmap = null;
			Canvas canvas = null;
			Matrix matrix = null;
			float startX = 0;
			float startY = 0;
			// The output covers the fitted image rectangle from setupMatrices: a 1080x720 area
			// with targetMax 1280 gives scale about 1.185 and a 1280x853 bitmap.
			if (selectedIndex == 0) {// no background

				float imageWidth = originalBitmap.getWidth();
				float imageHeight = originalBitmap.getHeight();
				float finalScale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);

				startX = (viewWidth - imageWidth * finalScale) / 2;
				startY = topOffset + (viewHeight - imageHeight * finalScale) / 2;
				int btmWidth = (int) (imageWidth * finalScale);
				int btmHeight = (int) (imageHeight * finalScale);

				scale = targetMax / (float) Math.max(btmWidth, btmHeight);
				int newBtmWidth = (int) (btmWidth * scale);
				int newBtmHeight = (int) (btmHeight * scale);
				// A size that truncates to zero keeps the unscaled size.
				if (newBtmWidth <= 0) {
					newBtmWidth = btmWidth;
					Log.e(LOG_TAG, "newBtmWidth");
				}
				if (newBtmHeight <= 0) {
					newBtmHeight = btmHeight;
					Log.e(LOG_TAG, "newBtmHeight");
				}

				resultBitmap = Bitmap.createBitmap(newBtmWidth, newBtmHeight, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(resultBitmap);

				// Translate then scale maps screen coordinates inside the crop area to output
				// pixels, so drawContent can draw with its screen matrices unchanged.
				matrix = new Matrix();
				matrix.reset();
				matrix.postTranslate(-startX, -startY);
				matrix.postScale(scale, scale);
				canvas.setMatrix(matrix);
			} else { // there is background
				
				// With a frame the output is the screenWidth square at offsetX, offsetY; width
				// 1080 with targetMax 1280 yields 1280x1280.
				startX = offsetX;
				startY = offsetY;
				float imageWidth = screenWidth;
				float imageHeight = screenWidth;
				int btmWidth = (int) imageWidth;
				int btmHeight = (int) imageHeight;

				scale = targetMax / (float) Math.max(btmWidth, btmHeight);
				int newBtmWidth = (int) (btmHeight * scale);
				int newBtmHeight = (int) (btmWidth * scale);
				if (newBtmWidth <= 0) {
					newBtmWidth = btmHeight;
					Log.e(LOG_TAG, "newBtmWidth");
				}
				if (newBtmHeight <= 0) {
					newBtmHeight = btmWidth;
					Log.e(LOG_TAG, "newBtmHeight");
				}

				resultBitmap = Bitmap.createBitmap(newBtmWidth, newBtmHeight, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(resultBitmap);

				matrix = new Matrix();
				matrix.reset();
				matrix.postTranslate(-startX, -startY);
				matrix.postScale(scale, scale);
				canvas.setMatrix(matrix);
			}		
			drawContent(canvas);
			
			//Sticker Texts
			for(int childIndex = 0; childIndex<stickerContainer.getChildCount(); childIndex++){
				// Each overlay is drawn with its own matrix followed by the same screen-to-output
				// mapping; views that are neither stickers nor texts are skipped.
				matrix = new Matrix();
				View childAt = stickerContainer.getChildAt(childIndex);
				if(childAt instanceof StickerView){
					StickerView stickerView = (StickerView) childAt;
					StickerData stickerData = stickerView.getStickerData();
					matrix.set(stickerData.getMatrix());
					matrix.postTranslate(-startX, -startY);
					matrix.postScale(scale, scale);
					canvas.setMatrix(matrix);
					if(stickerView.stickerBitmap != null && stickerView.stickerBitmap.isRecycled() == false){
						canvas.drawBitmap(stickerView.stickerBitmap, stickerData.xPos, stickerData.yPos, stickerView.paint);
					}
				} else if(childAt instanceof TextViewItem){
					TextData textData = ((TextViewItem) childAt).getTextData();
					// Fixed texts keep the fresh identity matrix and are drawn at their stored
					// positions.
					if(textData.isFixed() == false){
						matrix.set(textData.getMatrix());	
					}
					
					matrix.postTranslate(-startX, -startY);
					matrix.postScale(scale, scale);
					canvas.setMatrix(matrix);
					TextStickerHelper.drawText(canvas, textData, screenWidth);
				}
				
			}
			// Sticker Texts end
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			// The file goes into a folder named after the app on external storage, with a
			// timestamp so saves in different seconds get different names.
			String fileName = Environment.getExternalStorageDirectory().toString() + "/"
					+ getString(R.string.app_name) + "/" + getString(R.string.app_name) + " " + timeStamp
					+ ".jpg";
			new File(fileName).getParentFile().mkdirs();
			// Save the bitmap to the file
			// A file that could not be written gives a null path.
			try (FileOutputStream fos = new FileOutputStream(fileName)) {
				// A false return from compress is turned into an IOException so both failure paths
				// null the path.
				if (!resultBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
					throw new IOException("could not write " + fileName);
				}
				fos.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				fileName = null;
			} catch (IOException e) {
				e.printStackTrace();
				fileName = null;
			}
			// Recycled on every path, since only the file is kept.
			resultBitmap.recycle();
			return fileName;
		}
	}

	/**
	 * Runs saveImage behind a progress dialog, then acts on the chosen mode with the returned
	 * path.
	 */
	private class SaveImageTask extends MyAsyncTask<Integer, Object, Object> {
		int mode = 0;
		ProgressDialog pd;
		String savedPath = null;

		@Override
		protected Object doInBackground(Integer... param) {
			if (param != null) {
				// A null parameter array leaves mode 0, which matches none of the modes, so only
				// the media scan follows a successful write.
				mode = param[0];
			}
			savedPath = canvasView.saveImage();
			return null;
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(PipActivity.this.context);
			pd.setMessage("Saving image ...");
			pd.show();
		}

		@Override
		protected void onPostExecute(Object result) {
			// Cancelling is guarded because the dialog's window may already be gone; any failure
			// here is ignored.
			try {
				if (pd != null && pd.isShowing()) {
					pd.cancel();
				}
			} catch (Exception e) {
			}
			// A null path means nothing was written, so no mode runs.
			if (savedPath == null) {
				Toast.makeText(PipActivity.this.context, R.string.imagesave_save_error, Toast.LENGTH_LONG).show();
				return;
			}
			if (mode == SAVE_MODE_SAVE) {
				super.onPostExecute(result);
				Toast toast = Toast.makeText(PipActivity.this.context, String.format(PipActivity.this.getString(R.string.save_image_lib_image_saved_message),
						PipActivity.this.getString(R.string.directory)), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
				toast.show();
				// The new file is handed to the media scanner so galleries can list it; the
				// activity then closes.
				new MediaScannerClient(getApplicationContext(), new File(savedPath), null);
				PipActivity.this.finish();
			} else if (mode == SAVE_MODE_INSTAGRAM) {
				try {
					// Shares the file to one app's package; if starting it fails, the user is told
					// and sent to the save screen instead.
					Intent shareIntent = new Intent("android.intent.action.SEND");
					shareIntent.setType("image/*");
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(savedPath)));
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.hashtag_twitter) + " ");
					shareIntent.setPackage("com.instagram.android");
					startActivity(shareIntent);
				} catch (Exception e) {
					Toast toast = Toast.makeText(PipActivity.this.context,
							getString(R.string.no_instagram_app), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();
					openSaveScreen(savedPath);
				}
			} else if (mode == SAVE_MODE_OPEN) {
				openSaveScreen(savedPath);
			}
			// Runs for every mode after a successful write.
			new MediaScannerClient(getApplicationContext(), new File(savedPath), null);
		}
	}

	/**
	 * Opens the save screen for a written file, with the sharing extras and whether ads should
	 * show; a null path opens nothing.
	 */
	void openSaveScreen(String path) {
		Intent intent = new Intent(context, SaveImageActivity.class);
		if (path != null) {
			intent.putExtra("imagePath", path);
			intent.putExtra("urlFacebookLike", getString(R.string.facebook_like_url));
			intent.putExtra("proVersionUrl", getString(R.string.pro_package));
			intent.putExtra("folder", getString(R.string.app_name));
			intent.putExtra("twitter_message", getString(R.string.hashtag_twitter) + " ");
			intent.putExtra("should_show_ads", !AdsHelper.isAdsRemoved(context));

			boolean shouldShowInterstitialAdd = true;
			if (AdsHelper.isAdsRemoved(context)) {
				shouldShowInterstitialAdd = false;
			}
			if (!context.getResources().getBoolean(R.bool.showInterstitialAds)) {
				shouldShowInterstitialAdd = false;
			}
			intent.putExtra("show_inter_ad", shouldShowInterstitialAdd);
			// Started for a result so the return leads to the interstitial in onActivityResult.
			startActivityForResult(intent, REQUEST_SAVE_AD);
		}
	}

	/**
	 * Working copy of originalBitmap that filters are applied to; null until setupEffectPicker or
	 * a filter pick copies it.
	 */
	Bitmap effectBitmap;
	
	/**
	 * Index into pipItems of the current frame; 0 means no frame.
	 */
	int selectedIndex = 1;
	
	/**
	 * Switches the frame: clamps the index, loads the artwork and its alpha mask, and rebuilds
	 * matrices. Index 0 only changes selectedIndex, so the previous frame's bitmaps stay loaded,
	 * and setupMatrices, which returns early on a null mask, still runs.
	 */
	private void selectPip(int index){
		if(index < 0){
			index = 0;
		}
		
		if(index == 0){
			selectedIndex = index;
			if (canvasView != null) {
				canvasView.setupMatrices();
				canvasView.invalidate();
			}
		} else {
			// Out-of-range indexes fall to the last item, so 9 with six items becomes 5.
			selectedIndex = index > pipItems.size() - 1 ? pipItems.size() - 1 : index;
			
			if (thumbBitmap != null) {
				thumbBitmap.recycle();
			}
			
			// Downloaded frames load from files, built-in ones from resources.
			if(pipItems.get(selectedIndex).isLocal){
				thumbBitmap = BitmapFactory.decodeFile(pipItems.get(selectedIndex).getFilePath(context));
			} else {
				thumbBitmap = BitmapFactory.decodeResource(getResources(), pipItems.get(selectedIndex).imageResId);	
			}
			
			if (fgBitmap != null) {
				fgBitmap.recycle();
			}
		
			if(pipItems.get(selectedIndex).isLocal){
				fgBitmap = loadAlphaFile(pipItems.get(selectedIndex).getAlphaPath(context));
			} else {
				fgBitmap = loadAlphaResource(pipItems.get(selectedIndex).alphaResId);	
			}
			if (canvasView != null) {
				canvasView.setupMatrices();
				canvasView.invalidate();
			}
			
			Utility.logFreeMemory(context);
		}
		
	}

	Bitmap loadAlphaResource(int resId){
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
		bitmap = toAlphaMask(bitmap);
		return bitmap;
	}
	
	Bitmap loadAlphaFile(String path){
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		bitmap = toAlphaMask(bitmap);
		return bitmap;
	}
	
	/**
	 * Copies only the alpha channel into an ALPHA_8 bitmap and recycles the decoded source, so
	 * each mask holds one byte per pixel.
	 */
	private Bitmap toAlphaMask(Bitmap bitmap){
		Bitmap out= Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ALPHA_8);
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(bitmap, 0f, 0f, null);
		bitmap.recycle();
		return out;
	}
	
	// -----------****AD SETTINGS****-------------------//
	private InterstitialAd interstitialAd;

	// -----------****END OF AD SETTINGS****-------------------//

	private void showSaveDialog(){
		// Save prompt: yes saves and finishes, the neutral button finishes without saving, and
		// cancel keeps editing.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(getString(R.string.save_image_lib_save_image_message)).setCancelable(true)
								.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										new SaveImageTask().execute(SAVE_MODE_SAVE);
									}
								}).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								}).setNeutralButton(getString(R.string.save_image_lib_save_no), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
		// Create the alert dialog using alert dialog builder
		dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Closes the topmost open item first: the online frame view, then the text panel, the text
	 * input and the sticker panel. Only when none of these closed anything and the container holds
	 * no text views does it change page or prompt.
	 */
	@Override
	public void onBackPressed() {
		// Managers are created if missing so the checks below can call them.
		if(stickerManager == null) {
			stickerManager = new StickerManager();
		}
		
		if(textManager == null) {
			textManager = new TextStickerHelper();
		}
		
		if(pipServerView != null && pipServerView.getVisibility() == View.VISIBLE){
			pipServerView.setVisibility(View.GONE);
			return;
		}
		
		if((textManager == null || !textManager.closeTextPanel(host))  //if there is text panel close it first
			&& (textManager == null || !textManager.closeTextInput(host)) 
			&& (stickerManager == null || !stickerManager.hideStickerPanel())
			&& (textManager == null || stickerContainer == null || !TextStickerHelper.hasTextViews(stickerContainer))){
			
			// From the frame or filter page, back goes to the overlay page; from there it opens
			// the save prompt.
			if(viewFlipper.getDisplayedChild() != 2){
				showPage(2);
			} else {
				showSaveDialog();
			}
		}			
	}
	
	AlertDialog dialog;
	private final static String ARG_TITLE = "title";
	private final static String ARG_MSG = "msg";


	/**
	 * Dialog fragment with a title resource and a message passed through arguments, so it can be
	 * rebuilt after recreation.
	 */
	public static class NoNetworkDialogFragment extends DialogFragment {

		public NoNetworkDialogFragment() {
		}

		public static NoNetworkDialogFragment newInstance(int title, String msg) {
			NoNetworkDialogFragment frag = new NoNetworkDialogFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_TITLE, title);
			args.putString(ARG_MSG, msg);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int title = getArguments().getInt(ARG_TITLE);
			String msg = getArguments().getString(ARG_MSG);

			// A null message falls back to the generic no-network text.
			if (msg == null) {
				msg = getString(R.string.pip_lib_no_network);
			}
			return new AlertDialog.Builder(getActivity()).setMessage(msg).setTitle(title)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
		}

		/**
		 * Adds the fragment with commit(), which throws IllegalStateException once the activity's
		 * state is saved; the dialog is then simply not shown.
		 */
		@Override
        public void show(FragmentManager manager, String tag) {
			try {
				FragmentTransaction ft = manager.beginTransaction();
				ft.add(this, tag);
				ft.commit();
			} catch (IllegalStateException e) {
			}
		}
	}
	
	
	
	/**
	 * Makes mutable copies of the image and backdrop if missing and builds the filter adapter
	 * whose pick handler rewrites them.
	 */
	public void setupEffectPicker(){
		if(effectBitmap == null){
			effectBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		if(blurredCopy == null){
			blurredCopy = blurBitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		
		if(EffectFragment.instance == null){
			EffectFragment.createInstance();
		}
		effectPicker = new FilterAdapter(FilterResources.filterItems, 
				new FilterAdapter.FilterSelectedListener() {
					@Override
					public void onFilterSelected(int ratio_percent) {
						// Each pick first restores the copies from the unfiltered bitmaps, so
						// effects replace each other instead of stacking.
						if (effectBitmap == null) {
							effectBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
						} else {
							Canvas canvas = new Canvas(effectBitmap);
							canvas.drawBitmap(originalBitmap, 0, 0, new Paint());
						}
						
						if (blurredCopy == null) {
							blurredCopy = blurBitmap.copy(Bitmap.Config.ARGB_8888, true);
						} else {
							Canvas canvas = new Canvas(blurredCopy);
							if (blurBitmap != null && !blurBitmap.isRecycled()) {
								canvas.drawBitmap(blurBitmap, 0, 0, new Paint());
							}
						}
						
						// Picks up to 33 go to EffectFragment with the value as given; higher ones
						// go to the HDR helper shifted down by 34, so 34 becomes 0 and 100 becomes
						// 66.
						if (ratio_percent <= 33) {
							EffectFragment.applyEffect(ratio_percent, effectBitmap);
							EffectFragment.applyEffect(ratio_percent, blurredCopy);
						} else {
							if (hdrHelper == null) {
								hdrHelper = new HdrLightHelper(context);
							}
							// Both copies are always processed; overlayMode only decides at draw
							// time which of them appear.
							hdrHelper.applyEffect(effectBitmap, ratio_percent - 34);
							hdrHelper.applyEffect(blurredCopy, ratio_percent - 34);
						}
				    	canvasView.invalidate();
					}

				}, R.color.lib_footer_second_bg, R.color.grey_400, 100, false);
		effectPicker.setPositionListener(new FilterAdapter.PositionListener() {
			
			@Override
			public void onPositionChanged(int position) {
				effectIntensity = position;
			}
		});
	}
	FilterAdapter effectPicker;
	HdrLightHelper hdrHelper;
	
	/**
	 * Folders of downloaded frames, collected by loadPipItems and handed to the online frame view.
	 */
	ArrayList<String> pipPaths = new ArrayList<String>();
	/**
	 * Adds downloaded frames from the frame directory after the list's first item. Only folders
	 * holding exactly four files are read, through their conf.json; since each is inserted at
	 * index 1, the last folder in the sorted order ends up first.
	 */
	void loadPipItems(ArrayList<PipItem> allItems){
		File pipDir = PipServerView.getPipDirectory(context, "");
		// A missing directory, parent or listing leaves the list unchanged.
		if (pipDir == null || pipDir.getParentFile().isDirectory() == false) {
			return;
		}
		File[] listFiles = pipDir.listFiles();
		if (listFiles == null || listFiles.length <= 0) {
			return;
		}
		PipServerView.sortFiles(listFiles);
		for (int index = 0; index < listFiles.length; index++) {
			File item = listFiles[index];
			File[] itemFiles = item.listFiles();
			if (itemFiles != null && itemFiles.length == 4) {
				PipItem pipItem = PipItem.fromConfig(item.getAbsolutePath() + "/conf.json", true);
				if(pipItem != null){
					allItems.add(1, pipItem);
					pipPaths.add(pipItem.folderPath);
				}
				
			}
		}
	}
	
	StickerManager stickerManager;
	TextStickerHelper textManager;
	
	FrameLayout stickerContainer;

	int stickerContainerId = R.id.sticker_grid_fragment_container;
	int textContainerId = R.id.pip_text_view_fragment_container;
	/**
	 * Text overlays are written into the bundle before the superclass saves its own state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(textManager != null){
			textManager.saveState(outState, stickerContainer, null);
		}
		
		super.onSaveInstanceState(outState);

	}

	/**
	 * Recreates the helpers and the container if needed, then restores texts from the bundle.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(textManager == null){
			textManager = new TextStickerHelper();
		}
		
		if(stickerManager == null){
			stickerManager = new StickerManager();
		}
		
		if(stickerContainer == null){
			stickerContainer = findViewById(R.id.sticker_view_container);
			stickerContainer.bringToFront();	
		}
		
		if(textManager != null){
			textManager.restoreState(host, savedInstanceState, stickerContainer, textContainerId, null);
		}
		
	}
	
	Matrix tempMatrix = new Matrix();
	Matrix concatMatrix = new Matrix();
	
	/**
	 * Returns the shared tempMatrix set to imageMatrix; concatMatrix is reset to identity, so the
	 * concat leaves it unchanged. Each call overwrites the same instance.
	 */
	Matrix getOverlayMatrix() {
		tempMatrix.reset();
		concatMatrix.reset();
		tempMatrix.set(imageMatrix);
		tempMatrix.postConcat(concatMatrix);
		return tempMatrix;
	}
	
	/**
	 * Scans one file: the constructor connects, the connected callback requests the scan, and
	 * completion disconnects.
	 */
	final class MediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
		private String filePath;
        private MediaScannerConnection scanner;
        private String mimeType;

		public MediaScannerClient(Context context, File file, String mimeType) {
			this.filePath = file.getAbsolutePath();
			scanner = new MediaScannerConnection(context, this);
			scanner.connect();
		}

		@Override
        public void onMediaScannerConnected() {
			scanner.scanFile(filePath, mimeType);
		}

		@Override
        public void onScanCompleted(String path, Uri uri) {
			scanner.disconnect();
		}

	}
}
