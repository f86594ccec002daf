/*
 * Keeps a media-type filter as a one-letter code plus a display name in mFilterData, and shows it
 * through four radio buttons. dataToView and viewToData convert between the code and the checked
 * button. A click on any of the buttons applies the filter at once. getFilter turns the code into
 * an MTYPE condition and appends the base clause after it.
 */
package main.java.com.selvavia._new_ui.filters;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;

public class Filters_Media extends Filters_Common {

	public RadioButton rbFilterMediaAll;
	public RadioButton rbFilterMediaPhotos;
	public RadioButton rbFilterMediaVideos;
	public RadioButton rbFilterMediaMusic;
	public LinearLayout llFilterMedia;

	public Filters_Media(ActivityEx context) {
		super(context);
	}

	@Override
	public void resetFilter() {
		super.resetFilter();
		init();
	}

	@Override
	public void attach() {

		llFilterMedia = mContext.findViewById(R.id.llFilterMedia);
		rbFilterMediaAll = mContext.findViewById(R.id.rbFilterMediaAll);
		rbFilterMediaPhotos = mContext.findViewById(R.id.rbFilterMediaPhotos);
		rbFilterMediaVideos = mContext.findViewById(R.id.rbFilterMediaVideos);
		rbFilterMediaMusic = mContext.findViewById(R.id.rbFilterMediaMusic);

		dataToView();

		// Attach Event
		rbFilterMediaAll.setOnClickListener(this);
		rbFilterMediaPhotos.setOnClickListener(this);
		rbFilterMediaVideos.setOnClickListener(this);
		rbFilterMediaMusic.setOnClickListener(this);

		super.attach();
	}

	public void init() {

		// The empty ID is the all-media state, which hasFilter treats as inactive.
		mFilterData.putString("MEDIA_TYPE_ID", "");
		mFilterData.putString("MEDIA_TYPE_NAME", Lang.getString(mContext, R.string.label_all));

		super.init();
		return;
	}

	@Override
	public void dataToView() {

		// Only llFilterMedia is checked for null. The four radio buttons are expected to have been
		// found together with it in attach.
		if (llFilterMedia != null) {

			String mType = mFilterData.getString("MEDIA_TYPE_ID", "");

			switch (mType) {
				case "I":
					rbFilterMediaPhotos.setChecked(true);
					break;
				case "A":
					rbFilterMediaMusic.setChecked(true);
					break;
				case "V":
					rbFilterMediaVideos.setChecked(true);
					break;
				default:
					rbFilterMediaAll.setChecked(true);
					break;
			}
		}

		super.dataToView();
		return;
	}

	public void viewToData() {

		if (llFilterMedia != null) {

			// The buttons are checked in the order photos, videos, music. If none of them is
			// checked, the ID becomes empty and the name is taken from the All button's label.
			if (rbFilterMediaPhotos.isChecked()) {

				mFilterData.putString("MEDIA_TYPE_ID", "I");
				mFilterData.putString("MEDIA_TYPE_NAME", rbFilterMediaPhotos.getText().toString());

			} else if (rbFilterMediaVideos.isChecked()) {

				mFilterData.putString("MEDIA_TYPE_ID", "V");
				mFilterData.putString("MEDIA_TYPE_NAME", rbFilterMediaVideos.getText().toString());

			} else if (rbFilterMediaMusic.isChecked()) {

				mFilterData.putString("MEDIA_TYPE_ID", "A");
				mFilterData.putString("MEDIA_TYPE_NAME", rbFilterMediaMusic.getText().toString());
			} else {

				mFilterData.putString("MEDIA_TYPE_ID", "");
				mFilterData.putString("MEDIA_TYPE_NAME", rbFilterMediaAll.getText().toString());
			}
		}

		super.viewToData();
		return;
	}

	@Override
	public void onClick(View v) {

		try {
			switch (v.getId()) {

			// Any of the four buttons applies the filter immediately.
			case R.id.rbFilterMediaAll:
			case R.id.rbFilterMediaPhotos:
			case R.id.rbFilterMediaMusic:
			case R.id.rbFilterMediaVideos:

				applyFilter();
				break;
			default:
				super.onClick(v);
				break;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return;
	}

	public boolean hasFilter() {
		return (super.hasFilter() || !mFilterData.getString("MEDIA_TYPE_ID", "").isEmpty());
	}

	@Override
	public String getFilter(int filter_type) {

		String WhereClause = "";

		if (hasFilter()) {

			String mType = mFilterData.getString("MEDIA_TYPE_ID", "");

			// Each code adds one MTYPE condition that starts with AND, so it can follow an
			// existing condition. For example, A gives " AND MTYPE='audio' " followed by the base
			// clause. An empty code adds nothing, even when the base filter is active.
			switch (mType) {
				case "I":
					WhereClause += " AND MTYPE='image' ";
					break;
				case "A":
					WhereClause += " AND MTYPE='audio' ";
					break;
				case "V":
					WhereClause += " AND MTYPE='video' ";
					break;
				default:
					break;
			}
		}

		// The base clause always comes after the type condition.
		WhereClause += super.getFilter(filter_type);

		return WhereClause;
	}

	@Override
	public String getFilter() {

		// The default filter type is 60.
		return getFilter(60);
	}
}
