/*
 * Checks the Audio66051 track list and its phone-dependent context menu, AspectRatioImageView's
 * measuring rules, and that Glide finds GlideConfiguration through the manifest. Each test starts
 * from Host.reset; the 360x1000 dp qualifier sets the screen the list lays out on.
 */
package com.mivorio.dev442089.app465876;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio66051 list and its context menu, AspectRatioImageView's measuring, the Glide module.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ScreenTest {

	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void audioScreenListsTracksAndLongPressOpensContextMenu() throws Exception {
		Host.bind(AudioCacheService.class);
		Host.bindAudio();
		// setup() runs the activity through create, start and resume. Host.runServices then runs
		// the services it started.
		Activity screen = Robolectric.buildActivity(Audio66051.class).setup().get();
		Host.runServices();

		String[] titles = screen.getResources().getStringArray(R.array.Audio66051_track_titles);
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Reads the laid-out rows. Matching the titles array requires every track's row to be laid
		// out as a child.
		String[] shown = new String[list.getChildCount()];
		for (int i = 0; i < shown.length; i++) {
			shown[i] = ((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString();
		}
		assertArrayEquals(titles, shown);

		TelephonyManager telephony = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
		// A GSM phone type adds Ringtone to the menu; PHONE_TYPE_NONE below removes it.
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		assertEquals(Arrays.asList("Track info", "Ringtone", "Notification sound", "Alarm sound", "Share", "Play"),
				longPress(list.getChildAt(1)));
		// The menu dialog is titled with the pressed row's track title.
		assertEquals(titles[1], shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());

		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals(Arrays.asList("Track info", "Notification sound", "Alarm sound", "Share", "Play"),
				longPress(list.getChildAt(1)));
	}

	/** Long-presses the row and returns the entries of the context menu the window shows. */
	private static List<String> longPress(View row) {
		assertTrue(row.performLongClick());
		// The context menu is shown as a list dialog, so its entries come from the list adapter.
		ListAdapter menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < menu.getCount(); i++) entries.add(String.valueOf(menu.getItem(i)));
		// Dismisses the menu so the next long press's dialog is the latest one.
		ShadowDialog.getLatestDialog().dismiss();
		return entries;
	}

	@Test
	public void aspectRatioImageViewTakesHeightFromWidth() {
		// With these flags, the exact 300 px width is kept and the height follows the drawable's
		// 2:1 ratio: 300 × 100 / 200 = 150.
		AspectRatioImageView view = aspectView(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectFlags, "1").build());
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void aspectRatioImageViewIsCappedByItsParentsShare() {
		// parentId names the outer frame, two levels up, not the direct parent. The inner frame
		// shows the ancestor is found by id, not by position.
		AspectRatioImageView view = aspectView(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectFlags, "3")
				.addAttribute(R.attr.parentId, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5").build());
		FrameLayout outer = new FrameLayout(view.getContext());
		outer.setId(R.id.recycler);
		outer.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		FrameLayout inner = new FrameLayout(view.getContext());
		outer.addView(inner);
		inner.addView(view);
		// half the 400 px ancestor caps the 300 px offered: the 200x100 drawable fits at scale 1
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	private static AspectRatioImageView aspectView(android.util.AttributeSet attrs) {
		AspectRatioImageView view = new AspectRatioImageView(Host.app(), attrs);
		// A 200x100 drawable gives the view a 2:1 ratio to measure against.
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	@Test
	public void glideFindsAndAppliesGlideConfiguration() {
		// ManifestParser collects GlideModules declared in the manifest's metadata; exactly one,
		// GlideConfiguration, must be found.
		List<GlideModule> modules = new ManifestParser(Host.app()).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);
		final DecodeFormat[] applied = new DecodeFormat[1];
		// The builder subclass captures the decode format the module sets, then passes it on.
		modules.get(0).applyOptions(Host.app(), new GlideBuilder(Host.app()) {
			@Override
			public GlideBuilder setDecodeFormat(DecodeFormat format) {
				applied[0] = format;
				return super.setDecodeFormat(format);
			}
		});
		assertEquals(DecodeFormat.PREFER_ARGB_8888, applied[0]);
		// Building the Glide singleton with the module in place must succeed.
		assertNotNull(Glide.get(Host.app()));
	}
}
