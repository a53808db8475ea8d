/*
 * Exercises page navigation, page preloading, list pages and the page cache through the feature
 * binder, the same entry point that page scripts use. Each test starts the app without signing in,
 * so addaccount is the active page at the start. The call helper invokes a feature method as the
 * active page and then drains the main looper, so the result is visible at once. List work that
 * finishes later is polled with AppRun.waitFor.
 */
package com.quadaza.mowbly.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanrera.reliancemf.AppRun;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.feature.FeatureBinder;
import com.quadaza.mowbly.android.tasks.EnterprisePagesPreloadTask;
import com.quadaza.mowbly.android.util.LRUCacheImpl;
import com.quadaza.mowbly.enterprise.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    private PageActivity activity;
    private FeatureBinder binder;

    @Before
    public void startApp() throws Exception {
        activity = AppRun.start();
        binder = Mowbly.getFeatureBinder();
    }

    /**
     * Params is a JSON array string. The page name is read from the active fragment on every call,
     * so calls made after an open act as the newly opened page; the last argument is always null.
     */
    private void call(String feature, String method, String params) {
        binder.invoke(feature, activity.getActiveFragment().getPage().getName(), method, params, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pagesOpenAboveTheCallerAndCloseBackToIt() {
        // Arguments are page name, URL, data as a JSON string, and a null config; the opened page
        // records the caller as its parent.
        call("page", "open", "[\"accounts\", \"/system/pages/accounts.html\", \"{\\\"from\\\":1}\", null]");
        PageFragment opened = activity.getActiveFragment();
        assertEquals("accounts", opened.getPage().getName());
        assertEquals("addaccount", opened.getPage().getParent());
        assertEquals("{\"from\":1}", opened.getPage().getData());
        assertTrue(shadowOf(opened.getPageView()).getLastLoadedUrl().endsWith("/system/pages/accounts.html"));

        // Closing returns to the parent page.
        call("page", "close", "[]");
        assertEquals("addaccount", activity.getActiveFragment().getPage().getName());
    }

    @Test
    public void preloadingStartsForInstalledPagesOnly() throws Exception {
        // Two pages to preload: one whose URL points at an installed page and one whose file does
        // not exist; only the first may start preloading.
        call("page", "preloadPages", "[[{\"name\":\"later\",\"url\":\"/system/pages/pin.html\"},"
                + "{\"name\":\"missing\",\"url\":\"/system/pages/none.html\"}]]");
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return EnterprisePagesPreloadTask.getInstance().isPagePreloading("later");
            }
        });
        assertTrue(!EnterprisePagesPreloadTask.getInstance().isPagePreloading("missing"));
    }

    @Test
    public void aListPageShowsItsQueryRowsWithSearchAndIndex() throws Exception {
        // A small SQLite table with three funds, which the list page will query.
        File db = new File(RuntimeEnvironment.getApplication().getFilesDir(), "funds.db");
        SQLiteDatabase funds = SQLiteDatabase.openOrCreateDatabase(db, null);
        funds.execSQL("CREATE TABLE funds (name TEXT, category TEXT)");
        for (String[] row : new String[][] {{"Alpha Growth", "Equity"}, {"Apex Bond", "Debt"}, {"Balanced Plus", "Hybrid"}}) {
            funds.execSQL("INSERT INTO funds VALUES (?, ?)", row);
        }
        funds.close();
        // The list config names the database, a query ordered by name, and the columns used as
        // title and subtitle; leftImage is left empty.
        String config = "{\"type\":\"mowbly_list\",\"list_config\":{\"dbPath\":\"" + db.getPath()
                + "\",\"dbQuery\":\"SELECT name, category FROM funds ORDER BY name\",\"leftImage\":\"\","
                + "\"titles\":[\"name\"],\"subtitles\":[\"category\"]}}";
        call("page", "open", "[\"funds\", \"/system/pages/home.html\", null, " + config + "]");
        final MowblyListFragment list = (MowblyListFragment) activity.getActiveFragment();

        // Five items are expected: the three funds plus one section header per starting letter, A
        // for Alpha Growth and Apex Bond and B for Balanced Plus. That gives 2 sections and a side
        // index with 2 entries.
        call("framework", "refreshList", "[]");
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((EnterprisePageActivity) activity).getMowblyListAdapterFromCache("funds").getCount() == 5;
            }
        });
        MowblyListAdapter adapter = ((EnterprisePageActivity) activity).getMowblyListAdapterFromCache("funds");
        // The first adapter item is a section header, ahead of the rows.
        assertTrue(adapter.getItem(0) instanceof MowblyListAdapter.Section);
        View root = list.getView();
        assertEquals(2, ((LinearLayout) root.findViewById(R.id.sideIndex)).getChildCount());

        // Invoked through the binder with page name funds rather than the call helper, so the
        // looper is not drained and visibility is polled instead.
        binder.invoke("framework", "funds", "toggleSearch", "[]", null);
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getView().findViewById(R.id.searchEditText).getVisibility() == View.VISIBLE;
            }
        });
        ((EditText) root.findViewById(R.id.searchEditText)).setText("bond");
        // Typing bond leaves only Apex Bond; a count of 1 means the filtered adapter holds that
        // single row with no section header.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((EnterprisePageActivity) activity).getMowblyListAdapterFromCache("funds").getCount() == 1;
            }
        });

        // Lower-case titles: touching the side index goes to their section.
        call("page", "open", "[\"lower\", \"/system/pages/home.html\", null, " + config.replace("SELECT name", "SELECT lower(name) AS name") + "]");
        final MowblyListFragment lower = (MowblyListFragment) activity.getActiveFragment();
        // The same data with lower-cased names is again expected to give 5 items; the null check
        // covers the case where the adapter for this page is not yet cached.
        binder.invoke("framework", "lower", "refreshList", "[]", null);
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MowblyListAdapter rows = ((EnterprisePageActivity) activity).getMowblyListAdapterFromCache("lower");
                return rows != null && rows.getCount() == 5;
            }
        });
        // A touch at the top-left of the side index should select the first section, at position
        // 0.
        lower.getView().findViewById(R.id.sideIndex).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(0, ((ListView) lower.getView().findViewById(R.id.clist)).getSelectedItemPosition());
    }

    @Test
    public void theCacheDropsTheLeastRecentlyUsedPage() {
        // Capacity 2: after home is read, funds is the least recently used entry, so adding
        // profile evicts funds and keeps home.
        LRUCacheImpl cache = new LRUCacheImpl(2, 0.75f);
        cache.put("home", null);
        cache.put("funds", null);
        cache.get("home");
        cache.put("profile", null);
        assertTrue(cache.containsKey("home") && !cache.containsKey("funds"));
    }
}
