package com.elmeren.overunity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, an example and not a test: it runs the launcher activity in the host and does
 * the device's part, printing each screen as text. Its steps come from -Dtaps: a number taps that
 * list row, "next" and "back" press the page buttons, "pictures N" taps row N's pictures link.
 * The tests join the activities through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Activity screen = settle(Robolectric.buildActivity(overunity.class).setup().get());
		System.out.println(screen(screen));
		String[] taps = System.getProperty("taps", "").trim().split("\\s+");
		for (int t = 0; t < taps.length; t++) {
			if (taps[t].isEmpty()) {
				continue;
			}
			System.out.println("> " + taps[t]);
			if (taps[t].equals("next")) {
				screen = press(screen, R.id.Button_next);
			} else if (taps[t].equals("back")) {
				screen = press(screen, R.id.Button_back);
			} else if (taps[t].equals("pictures")) {
				screen = pictures(screen, Integer.parseInt(taps[++t]));
			} else {
				screen = tap(screen, Integer.parseInt(taps[t]));
			}
			System.out.println(screen(screen));
		}
	}

	/** Runs the main looper until the latest progress dialog is gone, 20 seconds at most. */
	static Activity settle(Activity screen) {
		long end = System.currentTimeMillis() + 20000;
		Dialog dialog = ShadowDialog.getLatestDialog();
		while (dialog != null && dialog.isShowing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The activity that the screen started, opened with its intent as Android does, or the screen. */
	static Activity opened(Activity screen) {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		if (intent == null) {
			return settle(screen);
		}
		return open(intent);
	}

	static Activity open(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return settle(Robolectric.buildActivity(type, intent).setup().get());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static View row(Activity screen, int n) {
		ListActivity list = (ListActivity) screen;
		return list.getListAdapter().getView(n, null, list.getListView());
	}

	static Activity tap(Activity screen, int n) {
		((ListActivity) screen).getListView().performItemClick(row(screen, n), n, n);
		return opened(screen);
	}

	static Activity press(Activity screen, int button) {
		screen.findViewById(button).performClick();
		return opened(screen);
	}

	/**
	 * Presses a page button and, once the download has refilled the page's rows to the given size,
	 * scrolls the list down by its height, as a fling still running would, before the page is shown.
	 */
	static Activity pressAndScroll(Activity screen, int button, List<String> rows, int size) {
		screen.findViewById(button).performClick();
		long end = System.currentTimeMillis() + 20000;
		while (rows.size() != size && System.currentTimeMillis() < end) {
			sleep();
		}
		ListView list = ((ListActivity) screen).getListView();
		list.scrollListBy(list.getHeight());
		return settle(screen);
	}

	static Activity pictures(Activity screen, int n) {
		row(screen, n).findViewById(R.id.rowaffiche_attach).performClick();
		return opened(screen);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Each row as text: a title, or a post's author | date | body [| pictures], or "N: WxH". */
	static List<String> rows(Activity screen) {
		List<String> rows = new ArrayList<>();
		if (screen instanceof attach) {
			ViewGroup linear = ((attach) screen).linear;
			for (int c = 0; c + 1 < linear.getChildCount(); c += 2) {
				BitmapDrawable picture = (BitmapDrawable) ((ImageView) linear.getChildAt(c + 1)).getDrawable();
				rows.add(((TextView) linear.getChildAt(c)).getText() + ": " + picture.getBitmap().getWidth() + "x"
						+ picture.getBitmap().getHeight());
			}
			return rows;
		}
		ListActivity list = (ListActivity) screen;
		for (int n = 0; list.getListAdapter() != null && n < list.getListAdapter().getCount(); n++) {
			View row = row(screen, n);
			if (screen instanceof affichepost) {
				WebView body = row.findViewById(R.id.rowaffiche_text2);
				rows.add(text(row, R.id.rowaffiche_pseudo) + " | " + text(row, R.id.rowaffiche_date) + " | "
						+ shadowOf(body).getLastLoadDataWithBaseURL().data
						+ (row.findViewById(R.id.rowaffiche_attach).getVisibility() == View.VISIBLE ? " | pictures" : ""));
			} else {
				rows.add(text(row, R.id.row_titre));
			}
		}
		return rows;
	}

	/** The page label where the page buttons show, else null. */
	static String page(Activity screen) {
		View buttons = screen.findViewById(R.id.layout_boutons);
		return buttons != null && buttons.getVisibility() == View.VISIBLE ? text(screen.getWindow().getDecorView(), R.id.tv_page) : null;
	}

	static String screen(Activity screen) {
		StringBuilder text = new StringBuilder("== " + screen.getClass().getSimpleName());
		if (!(screen instanceof attach)) {
			text.append(": ").append(text(screen.getWindow().getDecorView(), R.id.tv));
		}
		if (page(screen) != null) {
			text.append("  [page ").append(page(screen)).append("]");
		}
		List<String> rows = rows(screen);
		for (int n = 0; n < rows.size(); n++) {
			text.append("\n  ").append(n).append(". ").append(rows.get(n));
		}
		return text.toString();
	}
}
