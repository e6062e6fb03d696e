/*
 * Builds the app's main tabbed screen from the parsed XML configuration held in
 * Splash.configDocument, covering languages, per-language labels, editions, tab and menu
 * definitions and a camera setting. Fixed tabs from string-array resources go before and after the
 * configured tabs, and each tab is added to a ViewPager adapter with a listener that receives
 * search, refresh, photo, back and reset calls. Views, menu items, submenus and configured tabs
 * that show labels are registered against their label ids, so updateLanguage can retitle them in
 * one pass. The chosen language and edition are kept in SharedPreferences, and incoming intents
 * can switch edition, route a search or select a tab.
 */
package com.obnenix.general;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obnenix.Language;
import com.obnenix.general.camera.CameraUtil;
import com.obnenix.general.tabs.AbsoluteURLTabListener;
import com.obnenix.general.tabs.MyOnPageChangeListener;
import com.obnenix.general.tabs.MyTabListener;
import com.obnenix.general.tabs.RSSTabListener;
import com.obnenix.general.tabs.TabsAdapter;
import com.obnenix.general.tabs.URLTabListener;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Uses the ActionBarSherlock activity, so the bar, tabs and menu types below are that library's.
 */
public class Main extends SherlockFragmentActivity {
    
    public static interface TitleListener {
        public void onTitleChange(String title);
    }

    public static int photoMatchId = 0;
    /**
     * Intent action handled in onNewIntent as a newer edition becoming available; such an intent
     * must carry an int extra named editionId.
     */
    public static String NEW_EDITION = "NEW EDITION";
    /**
     * Preference keys; both values are stored as the decimal string of an integer id.
     */
    private static final String LANGUAGE = "language_id";
    private static final String EDITION = "edition_id";
    private ActionBar bar;
    public ViewPager viewPager;
    private TabsAdapter tabsAdapter;
    /**
     * These four elements are looked up in onCreate and read again by the menu, edition and
     * warning code.
     */
    private Element tabsElement;
    private Element editionsElement;
    private Element menusElement;
    private Element settingsElement;
    private Document document;
    public SharedPreferences prefs;
    /**
     * Taken from the languages element's default attribute and used when no stored language id
     * matches a known language.
     */
    int defaultLanguageId;
    private Dialog progressDialog;
    private Dialog uploadDialog;
    private List<View> tabContents = new ArrayList<View>();
    /**
     * Each entry pairs a text view with the label id it shows, so updateLanguage can set the text
     * again. Entries come from the two dialogs and the old-edition warning.
     */
    Map<TextView, String> texts = new HashMap<TextView, String>();
    Map<WebView, String> webViews = new HashMap<WebView, String>();
    /**
     * Rebuilt on every onCreateOptionsMenu call, so they only hold items of the current menu.
     */
    private Map<MenuItem, String> menuItems = new HashMap<MenuItem, String>();
    private Map<SubMenu, String> subMenus = new HashMap<SubMenu, String>();
    /**
     * Holds only configured tabs, not the fixed resource tabs, because those have literal titles
     * and no label id.
     */
    private Map<Tab, String> tabs = new LinkedHashMap<Tab, String>();
    /**
     * Maps a configured tab to its url attribute. That url's hashCode forms the last_page_
     * preference key, both here and in onCreate.
     */
    private Map<Tab, String> tabUrls = new LinkedHashMap<Tab, String>();
    /**
     * Code attribute to tab. If two tabs share a code, the later tab replaces the earlier one.
     */
    private Map<String, Tab> tabCodes = new LinkedHashMap<String, Tab>();
    private Map<Tab, MyTabListener<?>> tabListeners = new HashMap<Tab, MyTabListener<?>>();
    /**
     * Set back to 0 before every Refresh menu action.
     */
    public long lastAlert = 0;

    /**
     * Keyed by the same Language instances stored in languages, so lookups through getLanguage
     * find them whatever equality Language defines.
     */
    private Map<Language, Map<String, String>> labels = new HashMap<Language, Map<String, String>>();
    private Map<Integer, Language> languages = new HashMap<Integer, Language>();
    private int currentLanguageId;
    /**
     * True only when the Settings element has a camera entry whose text is exactly "true".
     */
    private boolean cameraEnabled;
    public static boolean tabSelected;
    private MenuItem searchItem;
    private MenuItem cameraItem;
    /**
     * Kept so that a menu created later gets the visibility that tabs requested before the items
     * existed.
     */
    private boolean showSearch;
    private boolean showCamera;
    /**
     * Static, so it reflects whichever Main instance was last resumed or paused.
     */
    private static boolean isInFront;
    private AsyncFacebookRunner fbRunner;
    public Facebook facebook;
    
    /**
     * Creates the dialog once and reuses it afterwards. In onCreate it is shown before document is
     * assigned, so the first text is the literal fallback.
     */
    void showProgress() {
        if (progressDialog == null) {
            progressDialog = new Dialog(Main.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog);
            TextView view = (TextView) progressDialog.findViewById(R.id.progressText);
            if (document != null) {
                view.setText(getLabel("Mobile.App.LoadingPage"));
            } else {
                view.setText("Loading");
            }
            // Registered even when the fallback text is shown, so a later language change replaces
            // it with the real label.
            texts.put(view, "Mobile.App.LoadingPage");
            Window window = progressDialog.getWindow();
            // NOT_TOUCH_MODAL passes touches outside the dialog on to the activity, and clearing
            // DIM_BEHIND leaves the screen undimmed while loading.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.CENTER_VERTICAL);
        }

        progressDialog.show();
    }

    /**
     * Cancels but keeps the dialog so showProgress can reuse it. Any exception from cancel is
     * swallowed.
     */
    public void hideProgress() {
        try {
            if (progressDialog != null)
                progressDialog.cancel();
        } catch (Exception ex) {
            // Ignore
        }
    }
    /**
     * Same lazy, reusable, non-modal dialog as showProgress, with an uploading label.
     */
    public void showUploadSpinner() {
        if (uploadDialog == null) {
            uploadDialog = new Dialog(Main.this);
            uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            uploadDialog.setContentView(R.layout.dialog);
            TextView view = (TextView) uploadDialog.findViewById(R.id.progressText);
            if (document != null) {
                view.setText(getLabel("Mobile.App.UploadingPhoto"));
            } else {
                view.setText("Uploading...");
            }
            texts.put(view, "Mobile.App.UploadingPhoto");
            Window window = uploadDialog.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.CENTER_VERTICAL);
        }

        uploadDialog.show();
    }

    public void hideUploadSpinner() {
        try {
            if (uploadDialog != null)
                uploadDialog.cancel();
        } catch (Exception ex) {
            // Ignore
        }
    }
    
    /**
     * Three cases are checked in order: a new edition notice, a search, and otherwise a tab code
     * in the extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (NEW_EDITION.equals(intent.getAction())) {
            int newEdition = intent.getExtras().getInt("editionId");
            // Writes the new id into the in-memory editions element first. updateEdition then
            // stores the same id, so isLatestEdition becomes true and the warning is hidden.
            editionsElement.setAttribute("latest", "" + newEdition);
            updateEdition(newEdition);
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // On Honeycomb and later the search item is handled by ModernUtil before the query
            // goes to the selected tab's listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ModernUtil.search(searchItem);
            }
            getTabListener(getSupportActionBar().getSelectedTab()).search(query);
        } else if (intent.getExtras().get("tabCode") != null) {
            Tab tab = tabCodes.get(intent.getExtras().get("tabCode"));
            if (tab != null) {
                // set latest visited url for this tab
                SharedPreferences.Editor editor = prefs.edit();
                // The key matches the one written in onCreate because tabUrls holds the same url
                // attribute. The tab's fragment can then read this url as the last visited page.
                editor.putString("last_page_" + tabUrls.get(tab).hashCode(),intent.getExtras().getString("url"));
                editor.commit();
                bar.selectTab(tab);
            }
        }
    }
    
    /**
     * Every result other than the Facebook login request code is treated as the camera's result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 32665 is the request code used by the Facebook login flow
        if (requestCode != 32665) {
            if (resultCode == RESULT_CANCELED) {
                // A cancelled capture drops the pending image file; any other result code saves
                // and uploads using the returned data.
                CameraUtil.removeImageFile(this);
            } else {
                CameraUtil.saveAndUpload(this, data);
            }
        } else {
            facebook.authorizeCallback(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        facebook = new Facebook(getString(R.string.facebook_app_id));
        fbRunner = new AsyncFacebookRunner(facebook);
        
        // With no parsed configuration yet, it is fetched through UrlLoader; a successful parse in
        // loadContent writes Splash.configDocument, which is read further down.
        if (Splash.configDocument == null) {
            reloadConfiguration();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            ModernUtil.registerGCM(this);
        }
        // These registries are recreated here, while tabCodes, tabUrls and tabListeners keep their
        // field initialisers.
        texts = new HashMap<TextView, String>();
        webViews = new HashMap<WebView, String>();
        menuItems = new HashMap<MenuItem, String>();
        subMenus = new HashMap<SubMenu, String>();
        tabs = new LinkedHashMap<Tab, String>();
        long start = System.currentTimeMillis();

        setContentView(R.layout.main);

        // set up action bar
        bar = getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // set up viewpager
        viewPager = (ViewPager) findViewById(R.id.pager);
        tabsAdapter = new TabsAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(tabsAdapter);
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener(this, bar));

        // The first decode reads only the image size. Before Ice Cream Sandwich, a background
        // taller than 48 px is subsampled; for example, a height of 100 gives ceil(100 / 48.0) =
        // 3.
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.bg, bmOptions);
        bmOptions.inJustDecodeBounds = false;
        if (bmOptions.outHeight > 48 && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            bmOptions.inSampleSize = (int) Math.ceil(bmOptions.outHeight / 48.0);
        }
        // Purgeable lets the system drop the decoded pixel memory and decode again when needed.
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg,
                    bmOptions);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);

        bar.setBackgroundDrawable(bitmapDrawable);
        bar.setTitle(getResources().getText(R.string.app_name));
        bar.setDisplayUseLogoEnabled(false);
        bar.setDisplayShowHomeEnabled(false);
        // setDisplayOptions replaces all display flags, so only the title is shown.
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        bar.addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
            
            @Override
            public void onMenuVisibilityChanged(boolean isVisible) {
            }
        });
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        showProgress();
        // Any failure while reading the configuration is wrapped in a RuntimeException, so
        // onCreate cannot finish with a half-read document.
        try {
            document = Splash.configDocument;
            
            Log.d("ObneNix", "Document set: " + (System.currentTimeMillis() - start));

            start = System.currentTimeMillis();
            // Languages must be loaded before labels, because loadLabels creates one map per known
            // language and resolves label language ids through languages.
            loadLanguages();

            Log.d("ObneNix", "loaded lang: " + (System.currentTimeMillis() - start));
            start = System.currentTimeMillis();
            loadLabels();

            Log.d("ObneNix", "loaded labels: " + (System.currentTimeMillis() - start));
            start = System.currentTimeMillis();

            editionsElement = document.getElementById("editions");
            tabsElement = document.getElementById("tabs");
            menusElement = document.getElementById("menu");
            // Only the first Settings element is read. If several children are named camera, the
            // last one decides cameraEnabled.
            settingsElement = (Element)document.getElementsByTagName("Settings").item(0);
            if (settingsElement != null) {
                NodeList nl = settingsElement.getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    Element setting = (Element) nl.item(i);
                    if ("camera".equals(setting.getAttribute("name")) && setting.getFirstChild() != null)
                        cameraEnabled = "true".equals(setting.getFirstChild().getNodeValue());
                }
            }
        } catch (Exception ex) {
            Log.d("ObneNix", "Failed loading dataurl", ex);
            throw new RuntimeException(ex);
        }

        start = System.currentTimeMillis();
        String[] urls = getResources().getStringArray(R.array.urls);
        String[] titles = getResources().getStringArray(R.array.titles);
        Log.d("Main", "Fixed tabs " + Arrays.toString(urls) + ", "
                + Arrays.toString(titles));
        // Starts at 0 and is then replaced by the saved selected_tab preference, and finally by
        // the position of a tab whose code matches the intent's tabCode.
        int selectedTab = 0;
        String tabCode = "";
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            tabCode = intent.getExtras().getString("tabCode");
            if (tabCode == null) {
                tabCode = "";
            }
        }
        if (prefs.contains("selected_tab")) {
            selectedTab = prefs.getInt("selected_tab", 0);
        }

        // Tabs are added in three runs (resource urls, configured tabs, urls_after), so tab
        // positions follow that order.
        bar.removeAllTabs();
        for (int i = 0; i < urls.length; i++) {
            Tab tab = bar.newTab();
            tab.setText(titles[i]);
            setTabListener(tab, new AbsoluteURLTabListener(this, bar, viewPager));
            Bundle bundle = new Bundle();
            bundle.putString("url", urls[i]);
            bundle.putString("buttonTitle", titles[i]);
            tabsAdapter.addTab(tab, URLFragment.class,bundle);
        }

        // A child whose code is rss becomes an RSSFragment built from its Feed children; every
        // other child becomes a URLFragment.
        NodeList nl = tabsElement.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Element tabElement = (Element) nl.item(i);

            String code = tabElement.getAttribute("code");
            Log.d("ObneNix", "Creating tab " + i + ": " + code);
            Tab tab = bar.newTab();
            tab.setText(getLabel(tabElement.getAttribute("title")));
            tabs.put(tab, tabElement.getAttribute("title"));
            tabCodes.put(code, tab);

            if ("rss".equals(code)) {
                setTabListener(tab, new RSSTabListener(this, bar, viewPager));
                Bundle bundle = new Bundle();
                bundle.putString("title",tabElement.getAttribute("title"));
                
                NodeList feeds = tabElement.getElementsByTagName("Feed");
                // Parallel arrays: index j pairs a feed's text url with its numeric language
                // attribute. Every Feed needs both of them.
                int[] languageIds = new int[feeds.getLength()];
                String[] rssurls = new String[feeds.getLength()];
                for (int j = 0; j < feeds.getLength(); j++) {
                    Element feed = (Element) feeds.item(j);
                    
                    rssurls[j] = feed.getFirstChild().getNodeValue();
                    languageIds[j] = Integer.parseInt(feed.getAttribute("language"));
                }
                bundle.putIntArray("languageIds", languageIds);
                bundle.putStringArray("urls",rssurls);
                tabsAdapter.addTab(tab, RSSFragment.class,bundle);
            } else {
                setTabListener(tab, new URLTabListener(this, bar, viewPager));
                
                Bundle bundle = new Bundle();
                bundle.putString("url", tabElement.getAttribute("url"));
                bundle.putString("buttonTitle", tabElement.getAttribute("title"));
                // Per-language url overrides go into a nested bundle keyed by the Url element's
                // language attribute as a string.
                if (tabElement.getElementsByTagName("Url").getLength() > 0) {
                    NodeList langUrls = tabElement.getElementsByTagName("Url");
                    Bundle b = new Bundle();
                    bundle.putBundle("langUrls",b);
                    for (int j = 0; j < langUrls.getLength(); j++) {
                        Element langUrl = (Element)langUrls.item(j);
                        
                        b.putString(langUrl.getAttribute("language"), langUrl.getTextContent());
                    }
                }
                tabsAdapter.addTab(tab, URLFragment.class,bundle);
            }            
            // Recorded for rss tabs as well, using whatever url attribute they have.
            tabUrls.put(tab, tabElement.getAttribute("url"));

            // The position comes from the bar, so with two fixed resource tabs the first
            // configured tab is position 2. The intent's url is saved as that tab's last page.
            if (code.equals(tabCode)) {
                selectedTab = tab.getPosition();
                String url = tabElement.getAttribute("url");
                // set latest visited url for this tab
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last_page_" + url.hashCode(),intent.getExtras().getString("url"));
                editor.commit();
                
            }
        }

        urls = getResources().getStringArray(R.array.urls_after);
        titles = getResources().getStringArray(R.array.titles_after);
        Log.d("Main", "Fixed tabs " + Arrays.toString(urls) + ", "
                + Arrays.toString(titles));
        for (int i = 0; i < urls.length; i++) {
            Tab tab = bar.newTab();
            tab.setText(titles[i]);
            setTabListener(tab, new AbsoluteURLTabListener(this, bar, viewPager));
            
            Bundle bundle = new Bundle();
            bundle.putString("url", urls[i]);
            bundle.putString("buttonTitle", titles[i]);
            tabsAdapter.addTab(tab, URLFragment.class, bundle);
        }

        // An out-of-range saved index falls back to 0. Position 0 needs no explicit selectTab call
        // here.
        if (selectedTab >= bar.getTabCount()) {
            selectedTab = 0;
        }
        if (selectedTab != 0) {
            bar.selectTab(bar.getTabAt(selectedTab));
        }

        start = System.currentTimeMillis();
        // The old-edition banner is registered for relabelling. Tapping it switches to the edition
        // named by the latest attribute.
        TextView tv = (TextView) findViewById(R.id.warning);
        tv.setText(getLabel("Mobile.App.OldEditionWarning"));
        texts.put(tv, "Mobile.App.OldEditionWarning");

        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateEdition(Integer.parseInt(editionsElement
                        .getAttribute("latest")));
            }
        });
        // The banner is visible only while the stored edition differs from the latest one.
        if (isLatestEdition()) {
            findViewById(R.id.warning).setVisibility(View.GONE);
        } else {
            findViewById(R.id.warning).setVisibility(View.VISIBLE);
        }

        hideProgress();

        Log.d("ObneNix", "DONE DONE DONE: " + (System.currentTimeMillis() - start));
        start = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        
        super.onDestroy();
        
    }

    // ActionBarSherlock's Tab has no getter for its listener, so Main keeps them
    private void setTabListener(Tab tab, MyTabListener<?> listener) {
        tab.setTabListener(listener);
        tabListeners.put(tab, listener);
    }

    public MyTabListener<?> getTabListener(Tab tab) {
        return tabListeners.get(tab);
    }

    /**
     * Returns "" when no language resolves. Otherwise it joins cup_id, the language code, "inapp"
     * and the current edition's id with commas; for example, cup c1, code en and edition 7 end in
     * c1,en,inapp,7.
     */
    public String getBaseUrl() {
        Language language = getLanguage();
        String s;
        if (language == null) {
            s = "";
        } else {
            Resources r = getResources();
            s = "http://results.tournament.example/" + r.getString(R.string.cup_id) + ","
                            + getLanguage().getCode() + ",inapp,"
                            + getEdition().getAttribute("id");
        }
        return s;

    }

    /**
     * Returns null when currentLanguageId is not a key in languages.
     */
    public Language getLanguage() {
        return languages.get(currentLanguageId);
    }

    /**
     * The stored language id is read as a string and parsed. An id with no matching Language
     * element falls back to the default; for example, a stored "5" with no language id 5 gives
     * defaultLanguageId.
     */
    public void loadLanguages() {

        Element languagesElement = document.getElementById("languages");
        defaultLanguageId = Integer.parseInt(languagesElement
                .getAttribute("default"));
        String curLangId = prefs.getString(LANGUAGE, ""
                + defaultLanguageId);

        currentLanguageId = Integer.parseInt(curLangId);

        NodeList nl = languagesElement.getElementsByTagName("Language");
        for (int i = 0; i < nl.getLength(); i++) {
            Element langEl = (Element) nl.item(i);

            Language lang = new Language();
            lang.setId(Integer.parseInt(langEl.getAttribute("id")));
            lang.setCode(langEl.getAttribute("code"));
            lang.setName(langEl.getFirstChild().getNodeValue());
            languages.put(lang.getId(),lang);
        }
        if (!languages.containsKey(currentLanguageId)) {
            currentLanguageId = defaultLanguageId;
        }
    }

    /**
     * Looks up the element whose document id equals the stored edition id, or the latest attribute
     * when nothing is stored.
     */
    public Element getEdition() {
        String eid = prefs.getString(EDITION, editionsElement
                .getAttribute("latest"));
        return document.getElementById(eid);
    }

    /**
     * With no stored edition the default is the latest value itself, so the result is true.
     */
    public boolean isLatestEdition() {
        return prefs.getString(EDITION, editionsElement.getAttribute("latest"))
                .equals(editionsElement.getAttribute("latest"));
    }

    /**
     * Group ids route selections in onOptionsItemSelected: 5 search, 6 camera, 4 refresh, 1
     * language choices, 2 edition choices, and 0 for configured entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menuItems.clear();
        subMenus.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            searchItem = ModernUtil.createSearchItem(menu, this, showSearch);
        } else {
            // Before Honeycomb a plain item in group 5 stands in for the search widget and
            // triggers onSearchRequested.
            searchItem = menu.add(5, 0, 0, "Search");
            searchItem.setIcon(android.R.drawable.ic_menu_search);
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            searchItem.setVisible(showSearch);
        }
        
        
        cameraItem = menu.add(6, 0, 0, "Take picture");
        cameraItem.setIcon(android.R.drawable.ic_menu_camera);
        cameraItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Shown only when the current tab asked for the camera and the configuration enables it.
        cameraItem.setVisible(showCamera && cameraEnabled);
        
        MenuItem refresh = menu.add(4,0,0,"Refresh");
        refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        
        NodeList nl = menusElement.getChildNodes();
        for (int i=0;i < nl.getLength();i++) {
            Element menuElement = (Element)nl.item(i);
            // Code 3 builds the language submenu and code 2 the edition submenu. Any other code
            // gives an item that opens Preferences.
            int code = Integer.parseInt(menuElement.getAttribute("code"));
            if (code == 3) {
                SubMenu sm = menu.addSubMenu(0, code, 0, getLabel(menuElement.getAttribute("title")));
                subMenus.put(sm, menuElement.getAttribute("title"));
                // The last two arguments make group 1 checkable with exclusive, radio-style
                // checking.
                sm.setGroupCheckable(1, true, true);
                for (Language language : languages.values()) {
                    // Item ids are language ids, which onOptionsItemSelected passes straight to
                    // updateLanguage.
                    sm.add(1, language.getId(), 0, language.getName());
                }
            } else if (code == 2) {
                SubMenu sm = menu.addSubMenu(0, code, 0, getLabel(menuElement.getAttribute("title")));
                subMenus.put(sm, menuElement.getAttribute("title"));
                sm.setGroupCheckable(2, true, true);

            
                NodeList enl = editionsElement.getChildNodes();
                for (int j=0;j < enl.getLength();j++) {
                    Element editionElement = (Element)enl.item(j);
                    // Item ids are edition ids taken from each edition's id attribute, and titles
                    // come from the element text.
                    sm.add(2, Integer.parseInt(editionElement.getAttribute("id")), 0, editionElement.getFirstChild().getNodeValue());
                }
            } else {
                MenuItem mi = menu.add(0, code, 0, getLabel(menuElement.getAttribute("title")));
                mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent i = new Intent(Main.this, Preferences.class);
                        // Every label of the current language is passed as an extra named by its
                        // label id.
                        for (Map.Entry<String,String> label : getLabels().entrySet()) {
                            i.putExtra(label.getKey(), label.getValue());
                        }
                        startActivity(i);
                        // Returning false leaves the event unconsumed, so onOptionsItemSelected
                        // also sees it; group 0 matches none of its branches.
                        return false;
                    }
                    
                });
                menuItems.put(mi, menuElement.getAttribute("title"));
            }
        }

        return true;
    }

    /**
     * The flag is stored even when no item exists yet, so onCreateOptionsMenu applies it later.
     */
    public void showSearch(boolean show) {
        showSearch = show;
        if (searchItem != null) {
            searchItem.setVisible(show);
        }
    }

    /**
     * The camera item is changed only when the configuration enables the camera. Any exception is
     * ignored.
     */
    public void showCamera(boolean show) {
        try {
            showCamera = show;
            if (cameraItem != null && cameraEnabled) {
                cameraItem.setVisible(show);
            }
        } catch (Exception ex) {
            
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("ObneNix", "Menu item " + item.getItemId() + " was pressed");
        // For language and edition submenu items, the item id is the language or edition id
        // itself.
        if (item.getGroupId() == 1) {
            Log.d("ObneNix", "Setting language to " + item.getItemId());
            updateLanguage(item.getItemId());
        }
        if (item.getGroupId() == 2) {
            Log.d("ObneNix", "Setting edition to " + item.getItemId());
            updateEdition(item.getItemId());
        }
        if (item.getGroupId() == 4) {
            // lastAlert is cleared before the selected tab reloads.
            lastAlert = 0;
            getTabListener(getSupportActionBar().getSelectedTab()).refresh();
        }
        if (item.getGroupId() == 5) {
            onSearchRequested();
        }
        if (item.getGroupId() == 6) {
            getTabListener(getSupportActionBar().getSelectedTab()).photo();
        }
        return true;
    }

    /**
     * Stores the id, then sets the text again on every registered view, menu item, submenu title
     * and configured tab, and finally resets every tab's listener. Fixed resource tabs keep their
     * titles.
     */
    private void updateLanguage(int id) {
        currentLanguageId = id;
        SharedPreferences.Editor e = prefs.edit();
        e.putString(LANGUAGE, "" + id);
        e.commit();
        for (TextView tv : texts.keySet()) {
            tv.setText(getLabel(texts.get(tv)));
        }
        for (MenuItem mi : menuItems.keySet()) {
            mi.setTitle(getLabel(menuItems.get(mi)));
        }
        for (SubMenu sm : subMenus.keySet()) {
            sm.getItem().setTitle(getLabel(subMenus.get(sm)));
        }
        for (Tab tab : tabs.keySet()) {
            tab.setText(getLabel(tabs.get(tab)));
            Log.d("Language", getLabel(tabs.get(tab)));
        }
        for (int i = 0; i < getSupportActionBar().getTabCount(); i++) {
            getTabListener(getSupportActionBar().getTabAt(i)).reset();
        }

    }

    private void updateEdition(int id) {
        getEdition();
        // Once this id is stored, getEdition and getBaseUrl resolve to the new edition for the
        // listeners being reset.
        SharedPreferences.Editor e = prefs.edit();
        e.putString(EDITION, "" + id);
        e.commit();
        for (int i = 0; i < getSupportActionBar().getTabCount(); i++) {
            getTabListener(getSupportActionBar().getTabAt(i)).reset();            
        }
        if (isLatestEdition()) {
            findViewById(R.id.warning).setVisibility(View.GONE);
        } else {
            findViewById(R.id.warning).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unknown label ids return "-"; for example, getLabel with a missing id shows a dash.
     */
    public String getLabel(String id) {

        String label = labels.get(getLanguage()).get(id);
        if (label == null) {
            label = "-";
        }
        return label;

    }
    
    private Map<String,String> getLabels() {
        return labels.get(getLanguage());
    }

    /**
     * Each Text element's id becomes the key, and each child element supplies the text for the
     * language named in its language attribute. A language id missing from languages collects its
     * labels under a null key, which HashMap accepts.
     */
    private void loadLabels() {
        labels = new HashMap<Language,Map<String,String>>();
        for (Language language : languages.values()) {
            labels.put(language, new HashMap<String, String>());
        }
        NodeList textElements = document.getElementsByTagName("Text");
        for (int ti=0;ti < textElements.getLength();ti++) {
            Element textElement = (Element) textElements.item(ti);
            String key = textElement.getAttribute("id");
            NodeList nl = textElement.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                int langId = Integer.parseInt(e.getAttribute("language"));
                String value = e.getFirstChild().getNodeValue();

                Log.d("ObneNix", "Found element label "
                        + e.getFirstChild().getNodeValue()
                        + " with language " + langId);

                Language lang = languages.get(langId);
                if (!labels.containsKey(lang)) {
                    labels.put(lang, new HashMap<String, String>());
                }
                labels.get(lang).put(key, value);
            }
        }
        
    }

    /**
     * Back is consumed when the selected tab's back() returns true; otherwise the activity's
     * default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // let the selected tab handle back navigation first
        if (keyCode == KeyEvent.KEYCODE_BACK
                && getTabListener(getSupportActionBar().getSelectedTab()).back()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The parenthesis index is taken before the brackets are removed. For example, "Group A (Round
     * 2)" gives index 8, and the stripped text splits into the title "Group A " and the subtitle
     * "Round 2".
     */
    public void setTitle(String title) {
        if (title == null) {
            title = "";
        }
        if (title.contains("(")) {
            // text in parentheses goes to the subtitle
            int index = title.indexOf('(');
            title = title.replaceAll("(\\(|\\))", "");
            getSupportActionBar().setTitle(title.substring(0, index));
            getSupportActionBar().setSubtitle(title.substring(index));
        } else {
            // A first space before index 3, or no space at all, keeps the whole title. For
            // example, "Final match" splits at 5 into "Final" and "match".
            int index = title.indexOf(' ');
            if (index < 3) {
                getSupportActionBar().setTitle(title);
                getSupportActionBar().setSubtitle(null);
            } else {
                getSupportActionBar().setTitle(title.substring(0, index));
                getSupportActionBar().setSubtitle(title.substring(index + 1));
            }
        }
    }

    public void setTitleLong(String title) {
        // Words shorter than 3 characters are merged with the next word, and the first piece keeps
        // a leading space. For example, "A vs B - Semi final" joins into " A vs", "B -", "Semi",
        // "final".
        String[] parts = title.split("\\s");
        // join very short words with the following word
        List<String> joinedParts = new ArrayList<String>();
        String current = "";
        for (String part : parts) {
            if (current.length() < 3) {
                current = current + " " + part;
            } else {
                joinedParts.add(current);
                current = part;
            }
        }
        joinedParts.add(current);
        parts = joinedParts.toArray(new String[0]);

        // Fewer than 4 joined pieces show the whole title with no subtitle.
        if (parts.length < 4) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setSubtitle(null);
        } else {
            String top = "";
            String bottom = "";
            for (int i = 0; i < parts.length; i++) {
                if (!parts[i].equals("-")) {
                    if (i == 0) {
                        top = top + " " + parts[i];
                    } else if (i == 1) {
                        // Because there are at least 4 pieces, the next index exists. In the
                        // example, "B -" is short but "Semi" has 4 characters, so "B -" goes to
                        // the top line.
                        if (parts[i].length() < 4 && parts[i + 1].length() < 4) {
                            bottom = bottom + " " + parts[i];
                        } else {
                            top = top + " " + parts[i];
                        }
                    } else if (i == 2) {
                        // In the example there are only 4 pieces, so "Semi" goes to the bottom
                        // line and the result is " A vs B -" over " Semi final".
                        if (parts[i].length() >= 4 && parts.length >= 6) {
                            top = top + " " + parts[i];
                        } else {
                            bottom = bottom + " " + parts[i];
                        }
                    } else {
                        bottom = bottom + " " + parts[i];
                    }
                    getSupportActionBar().setTitle(top);
                    getSupportActionBar().setSubtitle(bottom);
                }
            }
        }
    }

    /**
     * True between an instance's onResume and onPause.
     */
    public static boolean isInFront() {
        return isInFront;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInFront = false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        isInFront = true;
        // Extends the Facebook access token on every resume when the SDK finds it necessary.
        facebook.extendAccessTokenIfNeeded(this, null);

    }

    /**
     * Returns whatever UrlLoader.loadUrl returns. Only onContentLoaded acts; the other callbacks
     * do nothing.
     */
    protected boolean reloadConfiguration() {
        Resources r = getResources();
        String url = "http://results.tournament.example/" + r.getString(R.string.cup_id) + ",service/mobile.GetAppDataService";
        
        return UrlLoader.loadUrl(this, url, new UrlLoader.UrlLoaderCallback() {
                
            @Override
            public void onNoConnection(String url, boolean inCache,
                    UrlLoader.TryAgain tryAgain) {
            }
            
            @Override
            public void onNewContent(String url, InputStream content) {
            }
            
            @Override
            public void onMalformedUrl(String url) {
            }
            
            @Override
            public void onContentLoaded(String url, InputStream content) {
                InputStream is = null;
                try {
                    try {
                        Log.d("ReloadConfiguration", "Content loaded");
                        // If the delivered content fails to parse, the url is opened directly and
                        // parsed once more. I/O or second parse failures become RuntimeExceptions.
                        loadContent(content);
                    } catch (SAXException sex) {   
                        try {
                            URL u = new URL(url);
                            Log.d("ReloadConfiguration", "Failed - Loading: " + url);
                            is = u.openStream();
                            try {
                                loadContent(is);
                            } finally {
                                is.close();
                            }
                        } catch (IOException ioex) {
                            throw new RuntimeException(ioex);
                        } catch (SAXException sex2) {
                            is.close();
                            throw new RuntimeException(sex2);
                        }
                    }
                } catch (IOException ioex) {
                    throw new RuntimeException(ioex);
                }
                
            }
        });
    }

    /**
     * Parses with a default DocumentBuilderFactory and replaces Splash.configDocument.
     * Configuration and I/O errors become RuntimeExceptions, while SAXException goes to the caller
     * so it can try another stream.
     */
    private void loadContent(InputStream page) throws SAXException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Splash.configDocument = db.parse(page);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    
}
