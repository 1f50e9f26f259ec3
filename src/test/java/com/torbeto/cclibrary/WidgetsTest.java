/*
 * Robolectric tests that drive the reader widgets from start to finish. Each test saves books and
 * marks them as opened by the reader app, then binds a widget in the shadow AppWidgetManager and
 * hands its provider an update broadcast. It then checks what the widget shows through its config
 * activity, its RemoteViewsFactory, its rendered views and the activity started by a tap. The
 * helpers share the context, the shadow widget manager and the id counter, so every widget a test
 * places gets an id of its own.
 */
package com.torbeto.cclibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.AbsListView;
import android.widget.AdapterViewAnimator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.Widgets.ReaderBooklistWidgetProvider;
import com.torbeto.cclibrary.Widgets.ReaderBooklistWidgetService;
import com.torbeto.cclibrary.Widgets.ReaderGridWidgetProvider;
import com.torbeto.cclibrary.Widgets.ReaderListWidgetConfigActivity;
import com.torbeto.cclibrary.Widgets.ReaderListWidgetProvider;
import com.torbeto.cclibrary.Widgets.ReaderListWidgetService;
import com.torbeto.cclibrary.Widgets.ReaderStackWidgetConfigActivity;
import com.torbeto.cclibrary.Widgets.ReaderStackWidgetProvider;
import com.torbeto.cclibrary.Widgets.ReaderStackWidgetService;
import com.torbeto.cclibrary.Widgets.WidgetUpdater;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	/**
	 * Action and extra key that a test broadcasts to the list provider to act as a tap on an item
	 * that carries a book key.
	 */
	private static final String READ = "com.torbeto.cclibrary.ReaderLaunchAppWidgetProvider.read";
	private static final String ITEM = "com.torbeto.cclibrary.ReaderLaunchAppWidgetProvider.EXTRA_ITEM";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the app's AppWidgetManager: widgets are bound through it, and the views a provider
	 * renders for an id are read back from it.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
	/**
	 * Counter for widget ids. JUnit makes a new instance per test, so it starts at 0 each time and
	 * the first widget placed gets id 1.
	 */
	private int lastId;

	@Before
	public void newProcess() throws Exception {
		AppRunner.newProcess();
	}

	/**
	 * Saves a book by "Ann Author" in series "Saga" at index 1 and returns its primary key, found
	 * again by its lpath. The lpath given to the book and the one looked up must match, or the
	 * lookup does not find this book.
	 */
	private long save(String title) throws Exception {
		JSONObject book = AppRunner.book(title, "Ann Author", "Ann Author/" + title + ".epub");
		book.put("series", "Saga").put("series_index", 1);
		AppRunner.save(book);
		return BookDatabase.peekInstance().getBookByLpath("Ann Author/" + title + ".epub").getPrimaryKey();
	}

	/** Saves the books and has them opened by the reader app in this order; returns their keys. */
	private long[] opened(String... titles) throws Exception {
		// Keys come back in the order of the titles. Each book is saved and recorded as opened
		// before the next one, so the opened order follows the arguments.
		long[] keys = new long[titles.length];
		for (int i = 0; i < titles.length; i++) {
			keys[i] = save(titles[i]);
			AppSettings.addOpenedByReaderApp(context, keys[i]);
		}
		return keys;
	}

	/**
	 * Binds a widget of the given provider under a new id, with the layout as its initial one. It
	 * then delivers APPWIDGET_UPDATE straight to a new provider instance, so that provider renders
	 * views for that id, and returns the id.
	 */
	private int place(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(context, provider);
		info.initialLayout = layout;
		// Pre-increment, so ids run 1, 2, 3 and none is reused within a test.
		int id = ++lastId;
		widgets.addBoundWidget(id, info);
		// EXTRA_APPWIDGET_IDS names only the new id, so only this widget is rendered.
		provider.newInstance().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(info.provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		return id;
	}

	/**
	 * Builds the service and asks it for the factory of one widget id. It then calls onCreate, as
	 * a host does before it asks for the count or for views.
	 */
	private RemoteViewsService.RemoteViewsFactory factory(Class<? extends RemoteViewsService> service, int widgetId) {
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(service)
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		factory.onCreate();
		return factory;
	}

	/**
	 * Opens the config activity for the widget, types the count and presses OK. The list and stack
	 * configs use the same readerGridWidget ids. Idling the main looper afterwards lets posted
	 * work such as toasts and the result run before the caller asserts.
	 */
	private Activity configure(Class<? extends Activity> config, int widgetId, String count) {
		Activity activity = Robolectric.buildActivity(config,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
		((EditText) activity.findViewById(R.id.readerGridWidgetCount)).setText(count);
		activity.findViewById(R.id.readerGridWidgetOk).performClick();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/**
	 * Fails unless the started activity is OpenBookActivity, then returns the book key from the
	 * "<package>.prikey" extra, or -1 if it is absent.
	 */
	private static long tappedBook(Intent started) {
		assertEquals(OpenBookActivity.class.getName(), started.getComponent().getClassName());
		return started.getLongExtra(RuntimeEnvironment.getApplication().getPackageName() + ".prikey", -1);
	}

	@Test
	public void aBookReadFromTheAppShowsInAPlacedListWidgetAndOpensFromIt() throws Exception {
		ReaderTest.registerReader(context, "org.example.reader");
		save("Alpha Book");
		BookDetails details = BookDetailsTest.openDetails(AppRunner.start(), 0);
		shadowOf(details).clickMenuItem(R.id.menu_openBook);
		// Confirms the dialog that the open-book menu item shows.
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		long key = BookDatabase.peekInstance().getBookByLpath("Ann Author/Alpha Book.epub").getPrimaryKey();

		int id = place(ReaderListWidgetProvider.class, R.layout.reader_list_widget_layout);
		Activity config = configure(ReaderListWidgetConfigActivity.class, id, "5");
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		// The count typed in the config is stored under this widget's id.
		assertEquals(Integer.valueOf(5), AppSettings.getWidgetCountInfo(context).get(id));
		assertNotNull(((AbsListView) widgets.getViewFor(id).findViewById(R.id.readerWidgetView)).getEmptyView());

		RemoteViewsService.RemoteViewsFactory items = factory(ReaderListWidgetService.class, id);
		assertEquals(1, items.getCount());
		// Each item is applied into a throwaway FrameLayout so its cover ImageView can be
		// inspected.
		ImageView cover = items.getViewAt(0).apply(context, new FrameLayout(context)).findViewById(R.id.readerWidgetItem);
		assertNotNull(cover.getDrawable());

		// Broadcasting READ with the key acts as a tap on the item; the started activity must
		// carry the same key.
		context.sendBroadcast(new Intent(context, ReaderListWidgetProvider.class).setAction(READ).putExtra(ITEM, key));
		ShadowLooper.idleMainLooper();
		assertEquals(key, tappedBook(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
	}

	@Test
	public void configRefusesCountsOutsideItsRangeAndItemsStopAtTheCount() throws Exception {
		AppRunner.start();
		for (int i = 0; i < 5; i++) {
			AppSettings.addOpenedByReaderApp(context, save("Book " + i));
		}
		int id = place(ReaderListWidgetProvider.class, R.layout.reader_list_widget_layout);
		Activity config = configure(ReaderListWidgetConfigActivity.class, id, "2");
		// A count of 2 is refused: the activity stays open, and the toast names the allowed range
		// of 3 to 50.
		assertTrue(!config.isFinishing());
		assertEquals(AppUtils.formatString(context.getString(R.string.widgetCoverCountToast), 3, 50), ShadowToast.getTextOfLatestToast());
		configure(ReaderListWidgetConfigActivity.class, id, "3");
		assertEquals(3, factory(ReaderListWidgetService.class, id).getCount());
		// id + 1 was never configured, so no count is stored for it and the stack factory returns
		// all 5 books.
		assertEquals(5, factory(ReaderStackWidgetService.class, id + 1).getCount());
	}

	@Test
	public void booklistRowsShowTitleSeriesAndAuthorsAndDeletedBooksShowAsGone() throws Exception {
		AppRunner.start();
		opened("Kept Book", "Gone Book");
		int id = place(ReaderBooklistWidgetProvider.class, R.layout.reader_booklist_widget_layout);
		RemoteViewsService.RemoteViewsFactory items = factory(ReaderBooklistWidgetService.class, id);
		// The book is deleted after the factory was created, so the factory's list still holds
		// both keys until it is reloaded.
		BookDatabase.peekInstance().deleteBook("Ann Author/Gone Book.epub", false);
		RemoteViews goneRow = items.getViewAt(0);
		assertEquals(R.layout.reader_widget_item_no_book, goneRow.getLayoutId());
		android.view.View row = items.getViewAt(1).apply(context, new FrameLayout(context));
		assertEquals("Kept Book", ((TextView) row.findViewById(R.id.reader_booklist_row_text)).getText().toString());
		// The second line joins series and index, here "Saga" and 1, as "Saga [1]".
		assertEquals("Saga [1]", ((TextView) row.findViewById(R.id.reader_booklist_row_text2)).getText().toString());
		assertEquals("Ann Author", ((TextView) row.findViewById(R.id.reader_booklist_row_text3)).getText().toString());
		// Reloading the data drops the deleted book, which leaves 1 item.
		items.onDataSetChanged();
		assertEquals(1, items.getCount());
	}

	@Test
	public void gridWidgetShowsCoversThatOpenTheirBookWhenTapped() throws Exception {
		AppRunner.start();
		// "Second Book" is opened last, so image 1 holds it and image 2 holds "First Book", whose
		// key is kept here.
		long first = opened("First Book", "Second Book")[0];
		int id = place(ReaderGridWidgetProvider.class, R.layout.reader_grid_widget_layout);
		ImageView image = widgets.getViewFor(id).findViewById(R.id.readerGridImage2);
		assertTrue(image.getDrawable() instanceof BitmapDrawable);
		image.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(first, tappedBook(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
	}

	@Test
	public void updatingAllWidgetsRefreshesThePlacedOnes() throws Exception {
		AppRunner.start();
		int id = place(ReaderGridWidgetProvider.class, R.layout.reader_grid_widget_layout);
		// With no books opened, the grid's first image has no click listener.
		assertTrue(!widgets.getViewFor(id).findViewById(R.id.readerGridImage1).hasOnClickListeners());
		AppSettings.addOpenedByReaderApp(context, save("New Book"));
		WidgetUpdater.updateAllWidgets(context);
		// For each recorded broadcast aimed at the grid provider, the test checks that it names
		// the placed widget and then hands it to a provider instance so the widget is rendered
		// again.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (sent.getComponent() != null && ReaderGridWidgetProvider.class.getName().equals(sent.getComponent().getClassName())) {
				assertEquals(id, sent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
				new ReaderGridWidgetProvider().onReceive(context, sent);
			}
		}
		// After the refresh, the first image holds the new book and responds to taps.
		assertTrue(widgets.getViewFor(id).findViewById(R.id.readerGridImage1).hasOnClickListeners());
	}

	@Test
	public void stackConfigWithLoopingMakesTheStackLoop() throws Exception {
		AppRunner.start();
		AppSettings.addOpenedByReaderApp(context, save("Alpha Book"));
		int id = place(ReaderStackWidgetProvider.class, R.layout.reader_stack_widget_layout);
		Activity config = Robolectric.buildActivity(ReaderStackWidgetConfigActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		// The stack config shows the loop option, which the list config is not tested for.
		assertEquals(android.view.View.VISIBLE, config.findViewById(R.id.readerStackViewLoopLayout).getVisibility());
		((CheckBox) config.findViewById(R.id.readerStackWidgetLoopBox)).setChecked(true);
		config.findViewById(R.id.readerGridWidgetOk).performClick();
		// The loop setting is read from AdapterViewAnimator's private mLoopViews field by
		// reflection.
		java.lang.reflect.Field loop = AdapterViewAnimator.class.getDeclaredField("mLoopViews");
		loop.setAccessible(true);
		assertTrue(loop.getBoolean(widgets.getViewFor(id).findViewById(R.id.readerWidgetView)));
		assertEquals(1, factory(ReaderStackWidgetService.class, id).getCount());
	}

	@Test
	public void theColourChosenInTheConfigBecomesTheWidgetBackground() throws Exception {
		AppRunner.start();
		int id = place(ReaderListWidgetProvider.class, R.layout.reader_list_widget_layout);
		Activity config = Robolectric.buildActivity(ReaderListWidgetConfigActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		config.findViewById(R.id.readerWidgetChooseBackgroundColorButton).performClick();
		android.app.Dialog picker = ShadowDialog.getLatestDialog();
		int[] boxes = {R.id.ambilwarna_alphaBox, R.id.ambilwarna_redBox, R.id.ambilwarna_greenBox, R.id.ambilwarna_blueBox};
		// Hex for alpha, red, green and blue: FF, 80, 00 and 10 make the ARGB colour 0xFF800010.
		String[] values = {"FF", "80", "00", "10"};
		for (int i = 0; i < boxes.length; i++) {
			((EditText) picker.findViewById(boxes[i])).setText(values[i]);
		}
		// Applies the typed values to the picker before its positive button closes it with that
		// colour.
		picker.findViewById(R.id.ambilwarna_updateRGB).performClick();
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		config.findViewById(R.id.readerGridWidgetOk).performClick();
		// The colour is stored under the widget id and also becomes the ColorDrawable background
		// of the rendered view.
		assertEquals(Integer.valueOf(0xFF800010), AppSettings.getWidgetColorInfo(context).get(id));
		ColorDrawable background = (ColorDrawable) widgets.getViewFor(id).findViewById(R.id.readerWidgetView).getBackground();
		assertEquals(0xFF800010, background.getColor());
	}
}
