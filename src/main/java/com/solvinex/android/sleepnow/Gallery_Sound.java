/*
 * A gallery of sound images that drives a MediaSwitcher, where the gallery position also serves as
 * the sound id. initGallery must be called after construction to attach the switcher and the
 * description text. It selects the current sound, and the selection callback that follows updates
 * the text and starts the sound. The first three positions can always be played; the rest play
 * only when all sounds are available, and otherwise a download message is shown.
 */
package com.solvinex.android.sleepnow;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Gallery for all available sounds
 *
 */
public class Gallery_Sound extends Gallery {

	private Context mContext;
	private CharSequence[] mImageDesc;
	private MediaSwitcher mMediaSwitcher;
	private TextView mwText;
	private boolean mAllSoundsAvailable;
	private boolean mShowSwipeHint;
	private boolean mHintSwitchTrackDisplayed;
	private boolean mInitializing; // controls if at startup first sound is switched on at initialization or
	                               // if sound is displayed only

	public Gallery_Sound(Context context) {
		super(context);
		init(context);
	}

	public Gallery_Sound(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public Gallery_Sound(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		// Descriptions are indexed by gallery position, so the sounds array needs an entry for
		// every image in ImageAdapter.
		mImageDesc = this.getResources().getTextArray(R.array.sounds);
		mInitializing = true;

		setFocusableInTouchMode(true);
		setAdapter(new ImageAdapter(context));

		// This click listener only moves focus; initGallery replaces it with the hint listener.
		this.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (Gallery_Sound.this.isEnabled()) {
					view.requestFocus();
				}
			}
		});
	}

	public void initGallery(MediaSwitcher mediaSwitcher, TextView descText, Long sound, boolean allSoundsAvailable,
			boolean showSwipeHint) {
		if (Log._DEBUG) {
			Log.d(this.getClass(), "initGallery id=" + (sound == null ? "null" : Integer.valueOf(sound.intValue())));
		}
		mShowSwipeHint = showSwipeHint;
		mAllSoundsAvailable = allSoundsAvailable;
		mMediaSwitcher = mediaSwitcher;
		if (sound != null) {
			// A given sound replaces the switcher's current sound before that value is used as the
			// starting position.
			mMediaSwitcher.setCurrentSound(sound.intValue());
		}
		// The sound id is used directly as the gallery position. This selection triggers
		// onItemSelected while mInitializing is still true.
		setSelection((int) mediaSwitcher.getCurrentSound());
		mwText = descText;

		this.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// show hint only if not used earlier. for hint only. this does not influence selection
				if (!mInitializing && !mHintSwitchTrackDisplayed) {
					if (mShowSwipeHint) {
						ToastManager.displayHint(mContext, ToastManager.Hint.H_SWITCH_GALLERY);
					}
					// Set even when hints are off, so the hint check passes at most once for each
					// gallery.
					mHintSwitchTrackDisplayed = true;
				}
			}
		});

		this.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (Log._DEBUG) {
					Log.d(Gallery_Sound.class, "onImageSelected " + position);
				}
				if (isEnabled()) {
					// Example: with mAllSoundsAvailable false, position 2 plays, while position 3
					// shows the download message and leaves the current sound unchanged.
					if (position < ImageAdapter.FREE_SOUNDS || mAllSoundsAvailable) {
						mwText.setText(mImageDesc[position]);
						// On the first selection, a sound that is already playing is kept rather
						// than restarted. After that, every enabled selection switches the sound.
						if (!mInitializing || !mMediaSwitcher.isPlaying()) {
							mMediaSwitcher.newSound(position);
						}
					} else {
						mwText.setText(R.string.msg_available_download);
					}
				}
				// Cleared after the first selection event, even when the gallery is disabled, so
				// only that event counts as initialization.
				mInitializing = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	public void selectPrev() {
		int cur = this.getSelectedItemPosition();
		// Wraps around: with 12 items, position 0 goes to 11.
		this.setSelection(cur == 0 ? this.getAdapter().getCount()-1 : cur-1);		
	}

	public void selectNext() {
		int cur = this.getSelectedItemPosition();
		// Wraps around: the last position, 11 of 12, goes to 0.
		this.setSelection(cur == this.getAdapter().getCount()-1 ? 0: cur+1);		
	}

	private class ImageAdapter extends BaseAdapter {
		/**
		 * Positions below this count can be played without mAllSoundsAvailable.
		 */
		public static final int FREE_SOUNDS = 3;

		int mGalleryItemBackground;
		private Context mContext;

		private Integer[] mImageIds = {	R.drawable.snd_0, 
				R.drawable.snd_1, 
				R.drawable.snd_2, 
				R.drawable.snd_3,
				R.drawable.snd_4, 
				R.drawable.snd_5, 
				R.drawable.snd_6, 
				R.drawable.snd_7,
				R.drawable.snd_8, 
				R.drawable.snd_9, 
				R.drawable.snd_10, 
				R.drawable.snd_11 };

		public ImageAdapter(Context c) {
			mContext = c;
			TypedArray a = c.obtainStyledAttributes(R.styleable.SoundGallery);
			// The styled background is read once and the TypedArray is recycled straight away,
			// since it must not be used after recycling.
			mGalleryItemBackground = a.getResourceId(R.styleable.SoundGallery_android_galleryItemBackground, 0);
			a.recycle();
		}

		public int getCount() {
			return mImageIds.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is built on every call; convertView is never reused.
			ImageView i = new ImageView(mContext);

			if (position >= 0 && position < mImageIds.length) {
				i.setImageResource(mImageIds[position]);
				// The size is 80 by 66 scaled by App.mDensity; for example, a density of 1.5 gives
				// 120 by 99 pixels.
				i.setLayoutParams(new Gallery.LayoutParams((int)(80*App.mDensity), (int)(66*App.mDensity)));
				i.setScaleType(ImageView.ScaleType.FIT_XY);
				i.setBackgroundResource(mGalleryItemBackground);
			} else {
				// A position out of range gets an empty ImageView and a warning rather than an
				// exception.
				if (Log._WARN) {
					Log.w(this.getClass(), "getView position=" + position);
				}
			}
			return i;
		}
	}

}
