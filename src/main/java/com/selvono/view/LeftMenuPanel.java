/*
 * Inflates the left_fragment layout into a side-menu view showing the signed-in user's avatar,
 * name and post, two badge views and six clickable rows. The constructor inflates the layout,
 * binds the views and then makes this object the click handler for those six rows. onClick maps
 * each row's id to a fixed index and forwards it to the single OnLeftLinstenner set by the host:
 * test 0, calendar 1, approval 2, contacts 3, exit 4, header 5. The host places the menu by taking
 * getView.
 */
package com.selvono.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.widget.CircleImageView;
import com.selvono.xsimple.crm.formal.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

public class LeftMenuPanel implements View.OnClickListener {
	private RelativeLayout mInformation;
	private LinearLayout test_layout,calendar_layout,approval_layout,contacts_layout;
	private TextView leftconut_new;
	private TextView leftconut_approval_new;
	private LinearLayout workspace_layout;
	private LinearLayout linkman_layout;
	private LinearLayout setting_layout;
	private LinearLayout exit_linear;
	private RelativeLayout left_fragment_gone;
	private CircleImageView mAvatar;
	private TextView mName;
	private View mDesktop;
	private Context mContext;
	private TextView desktop_top_job;
	private OnLeftLinstenner mOnLeftLinstenner;
	public LeftMenuPanel(Context context) {
		mContext = context;
		// Inflated with a null parent; whoever calls getView attaches the result.
		mDesktop = LayoutInflater.from(context).inflate(R.layout.left_fragment, null);
		// findViewById must run before setListener, which dereferences the fields it fills.
		findViewById();
		setListener();
	}
	@SuppressLint("NewApi") private void findViewById() {
		mInformation = (RelativeLayout) mDesktop.findViewById(R.id.desktop_top_layout);
		test_layout = (LinearLayout) mDesktop.findViewById(R.id.test_layout);
		calendar_layout = (LinearLayout) mDesktop.findViewById(R.id.calendar_layout);
		approval_layout = (LinearLayout) mDesktop.findViewById(R.id.approval_layout);
		contacts_layout = (LinearLayout) mDesktop.findViewById(R.id.contacts_layout);
		leftconut_new = (TextView) mDesktop.findViewById(R.id.leftconut_new);
		leftconut_approval_new = (TextView) mDesktop.findViewById(R.id.leftconut_approval_new);
		mAvatar = (CircleImageView) mDesktop.findViewById(R.id.desktop_top_avatar);
		mName = (TextView) mDesktop.findViewById(R.id.desktop_top_name);
		desktop_top_job = (TextView) mDesktop.findViewById(R.id.desktop_top_job);
		exit_linear = (LinearLayout) mDesktop.findViewById(R.id.exit_linear);
		// The avatar loads before the name and post are read, so a failure in the block below
		// still leaves the avatar set.
		initMyIcon();
		// Any exception while reading the name or post is swallowed, leaving the layout's own text
		// in place.
		try {
			mName.setText(AppContext.getInstance().getUserName());
			String post = AppContext.getInstance().getUserCRM_post();
			// A null post hides the job line; an empty string still shows it, just blank.
			if(post!=null){
				desktop_top_job.setText(post);
			}else{
				desktop_top_job.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}
	private void setListener() {
		mInformation.setOnClickListener(this);
		exit_linear.setOnClickListener(this);
		test_layout.setOnClickListener(this);
		calendar_layout.setOnClickListener(this);
		approval_layout.setOnClickListener(this);
		contacts_layout.setOnClickListener(this);
	}

	public View getView() {
		return mDesktop;
	}

	public void setViewStatus(boolean isOpen) {
	}
	/**
	 * Only toggles the badge: a count above zero shows it and zero or a negative count hides it.
	 * The number itself is not written to the view here.
	 */
	public void showCount(int count) {
		if (count > 0) {
			leftconut_new.setVisibility(View.VISIBLE);
			}else {
				leftconut_new.setVisibility(View.GONE);
			}
	}
	/**
	 * Same rule as showCount, applied to the approval badge.
	 */
	public void showCount_approval(int count) {
		if (count > 0) {
			leftconut_approval_new.setVisibility(View.VISIBLE);
			}else {
				leftconut_approval_new.setVisibility(View.GONE);
			}
	}

	/**
	 * Clicks are dropped while no listener has been set.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.desktop_top_layout:
			if (mOnLeftLinstenner != null) {
				mOnLeftLinstenner.onClick(5);
			}
			break;
			case R.id.test_layout:
				if (mOnLeftLinstenner != null) {
					mOnLeftLinstenner.onClick(0);
				}
				break;
				case R.id.calendar_layout:
					if (mOnLeftLinstenner != null) {
						mOnLeftLinstenner.onClick(1);
					}
					break;
					case R.id.approval_layout:
						if (mOnLeftLinstenner != null) {
							mOnLeftLinstenner.onClick(2);
						}
						break;
						case R.id.contacts_layout:
							if (mOnLeftLinstenner != null) {
								mOnLeftLinstenner.onClick(3);
							}
							break;
		case R.id.exit_linear:
			if (mOnLeftLinstenner != null) {
				mOnLeftLinstenner.onClick(4);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * An icon value containing "http" anywhere is used as the full URL. Otherwise it is appended
	 * to the app host with "?t=" plus the current millisecond time, so each call builds a
	 * different URL. An empty or null value loads nothing, and the avatar keeps its layout image.
	 */
	public void initMyIcon() {
		String addressImg = AppContext.getInstance().getUserIconImage();
		if (!TextUtils.isEmpty(addressImg)) {
			String imagePath;
			if (addressImg.indexOf("http") != -1) {
				imagePath = addressImg;
			} else {
				imagePath = (AppContext.getInstance().getAppHost() + addressImg + "?t=" + System.currentTimeMillis());
			}
			// Evicting the URL from both the memory and the disk cache makes the loader fetch it
			// again instead of showing a cached copy.
			MemoryCacheUtils.removeFromCache(imagePath, ImageLoader.getInstance().getMemoryCache());
			DiskCacheUtils.removeFromCache(imagePath, ImageLoader.getInstance().getDiskCache());
			ImageLoader.getInstance().displayImage(imagePath, mAvatar, AppContext.getInstance().getOptions(R.drawable.ic_home_left_user_default));
		}
	}

	/**
	 * Turns click handling on or off for the same six views setListener wired; with false, their
	 * clicks no longer reach onClick.
	 */
	public void setFocus(boolean isFocus) {
		mInformation.setClickable(isFocus);
		test_layout.setClickable(isFocus);
		calendar_layout.setClickable(isFocus);
		approval_layout.setClickable(isFocus);
		contacts_layout.setClickable(isFocus);
		exit_linear.setClickable(isFocus);
	}

	public void setOnLeftLinstenner(OnLeftLinstenner leftLinstenner) {
		this.mOnLeftLinstenner = leftLinstenner;
	}

	/**
	 * index runs from 0 to 5, as assigned in onClick.
	 */
	public interface OnLeftLinstenner {
		public void onClick(int index);
	}

}
