/*
 * Shows the device's launcher apps as a lockable list in three groups, and keeps that list, its
 * filters and its search in step with installs, removals and lock changes. loadApps queries
 * PackageManager on a background thread and sorts the apps into appsByType by group. addAppsToList
 * then flattens the groups into apps, the list the adapter shows, and allApps, the master copy.
 * filterByType and searchApps rebuild apps from allApps along the same appsByType path, so both
 * lists hold the same AppInfo objects, and a lock change is written to that object and to
 * AppLockPrefs. Locking needs usage-access permission; a toggle made without it is parked in
 * pendingApp and replayed from onActivityResult.
 */
package com.zennolix.ui;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.adapter.AppListAdapter;
import com.zennolix.dialog.OverlayPermissionDialog;
import com.zennolix.model.AppInfo;
import com.zennolix.lock.AppLockPrefs;
import com.zennolix.receiver.ChangePackage;
import com.zennolix.service.AppLockService;
import com.zennolix.service.GuideUsageAccess;
import com.zennolix.util.AppState;
import com.zennolix.util.ConfigUtils;
import com.zennolix.util.DateFormatter;
import com.zennolix.util.LockStyleRegistry;
import com.zennolix.util.Logger;
import com.zennolix.util.SizeFormatter;
import com.bs.applock.R;
import com.bsoft.core.AdHelper;
import com.bsoft.core.DialogUtils;
import com.bsoft.core.InterstitialAd;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HomeFragment extends NavigationFragment {

    /**
     * Filter codes that the toolbar menu passes to filterByType. FILTER_ALL keeps every app in
     * allApps.
     */
    private static final int FILTER_LOCKED = 0;
    private static final int FILTER_UNLOCKED = 1;
    private static final int FILTER_ALL = 2;
    /**
     * Modes for addAppsToList. LIST_MODE_LOAD appends to both apps and allApps. LIST_MODE_REFRESH
     * appends only to apps, so allApps does not get duplicate entries when apps is rebuilt.
     */
    private static final int LIST_MODE_LOAD = 0;
    private static final int LIST_MODE_REFRESH = 1;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    /**
     * What the adapter displays right now. filterByType and searchApps clear and refill it in
     * place, so the adapter created in onPostExecute keeps pointing at the same list object.
     */
    private ArrayList<AppInfo> apps;
    private AppListAdapter adapter;
    private LinearLayout hidePhotoLayout;
    private InterstitialAd fullAd = null;
    private AlertDialog dialog;
    private TextView emptyText;
    private PackageManager packageManager;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private Menu menu;
    private MaterialSearchView searchView;

    /**
     * Static flag set to true once a load reaches onPostExecute while the fragment is attached.
     * Nothing in this class sets it back to false.
     */
    public static boolean appsLoaded;

    /**
     * True while loadApps' background task fills the lists; searching and filtering wait for it.
     */
    private boolean loading;

    /**
     * Package-private flag shared by the two query callbacks set up in initSearchView.
     */
    boolean ignoreQuery;

    /**
     * Request code for the overlay settings screen that requestOverlayPermission opens.
     * onActivityResult matches it and finishes the activity if overlay drawing is still denied.
     */
    private int overlayRequestCode = 10001;

    /**
     * Master list in display order: advanced, then system, then third-party, with each group
     * sorted by display name. Only loadApps adds to it; the removal receivers remove from it;
     * filters and searches only read it.
     */
    private ArrayList<AppInfo> allApps;

    /**
     * A lock toggle that is waiting for usage-access permission. Because the field is static, it
     * outlives this fragment instance.
     */
    public static AppInfo pendingApp;

    /**
     * Connects the search view to the toolbar's search item. It reads the toolbar's menu, so
     * initToolbar must run first, as setupToolbar does.
     */
    private void initSearchView() {
        searchView = findViewFromRoot(R.id.search_view);
        MenuItem menuItem = toolbar.getMenu().findItem(R.id.action_search);
        searchView.setMenuItem(menuItem);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                Logger.log("SEARCHHHH onQueryTextChange " + query);
                // onQueryTextSubmit sets ignoreQuery, so the first call to onQueryTextChange after it
                // skips its search once and clears the flag.
                if (!ignoreQuery) {
                    searchApps(query);
                } else {
                    ignoreQuery = false;
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                ignoreQuery = true;
                searchApps(query);
                Logger.log("SEARCHHHH onQueryTextSubmit " + query + " " + apps.size());

                return false;
            }
        });
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
            }

            @Override
            public void onSearchViewClosed() {
                Logger.log("SEARCHHHH onSearchViewClosed ");
            }
        });
    }

    /**
     * Acts only while AppLockPrefs.read returns null for "key_list_state_start_app". For each
     * loaded package it stores false under "start_first_app" followed by the package name, then
     * saves the set of those keys. For example, "com.example.notes" gives the key
     * "start_first_appcom.example.notes". It does nothing when apps is null.
     */
    private void saveInitialStartState() {
        if (getContext() != null && AppLockPrefs.read(getContext(), "key_list_state_start_app") == null) {
            if (apps != null) {
                Set<String> apps_set = new HashSet<>();
                for (int i = 0; i < apps.size(); i++) {
                    String unique = "start_first_app" + apps.get(i).packageName;
                    apps_set.add(unique);
                    // getContext is checked again inside the loop because this runs on loadApps'
                    // background thread, and the fragment can detach part way through.
                    if (getContext() != null) {
                        AppLockPrefs.putBoolean(getContext(), unique, false);
                    }
                }
                if (getContext() != null) {
                    AppLockPrefs.putStartAppKeys(getContext(), apps_set);
                }
            }
        }
    }

    /**
     * Inflates menu_home and stores it in menu so that updateMenuVisibility can show or hide the
     * filter items later. The navigation icon opens the start drawer, or closes it if it is
     * already open.
     */
    private void initToolbar() {

        drawerLayout = findViewFromRoot(R.id.drawer_layout);

        toolbar = findViewFromRoot(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_home);
        menu = toolbar.getMenu();
        toolbar.setTitle(getString(R.string.app_name));
        toolbar.setNavigationIcon(R.drawable.ic_navi);
        toolbar.setNavigationOnClickListener(view -> {
            if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.openDrawer(GravityCompat.START);
            } else {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        });
        // The three filter items call filterByType. The listener returns false for every item,
        // including the filters it handled, so the click is never reported as consumed.
        toolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_app_locked:
                    filterByType(FILTER_LOCKED);
                    break;
                case R.id.action_app_unlocked:
                    filterByType(FILTER_UNLOCKED);
                    break;
                // action_filter and action_search only log here. Search itself is handled by the
                // search view wired in initSearchView.
                case R.id.action_filter:
                    Logger.log("ACTIONNNN Filter");

                    break;
                case R.id.action_all:
                    filterByType(FILTER_ALL);
                    break;
                case R.id.action_search:
                    Logger.log("ACTIONNNN Searchhhhh");
                    break;
            }
            return false;
        });

    }

    /**
     * Rebuilds both lists from scratch on an AsyncTask. doInBackground gathers and groups the
     * apps; onPostExecute creates a new adapter over apps and attaches it. The loading flag, set
     * in onPreExecute, makes filterByType and searchApps return early until onPostExecute clears
     * it.
     */
    private void loadApps() {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                // If the fragment is detached, all gathering is skipped and apps and allApps keep
                // their earlier contents.
                if (getActivity() != null) {
                    packageManager = getActivity().getPackageManager();
                    String settingsPackage = AppState.getSettingsPackage(getActivity());
                    String myPackage = getActivity().getPackageName();
                    // A fresh appsByType map and fresh lists are created before the loop, so a
                    // reload after an install starts empty instead of appending to the old
                    // entries.
                    initFilterMap();
                    apps = new ArrayList<>();
                    allApps = new ArrayList<>();

                    // Only activities in the launcher category are queried, so apps without a
                    // launcher entry never appear in the list.
                    Intent main_intent = new Intent(Intent.ACTION_MAIN, null);
                    main_intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    final List<ResolveInfo> pkgAppsList = packageManager.queryIntentActivities(main_intent, 0);
                    // Sorting by display name here sets the order inside each group, because the
                    // grouping below keeps insertion order.
                    Collections.sort(pkgAppsList, new ResolveInfo.DisplayNameComparator(packageManager));

                    for (ResolveInfo resolveInfo : pkgAppsList) {
                        AppInfo appInfo = new AppInfo();
                        appInfo.name = resolveInfo.activityInfo.applicationInfo.
                                loadLabel(packageManager).toString();
                        appInfo.packageName = resolveInfo.activityInfo.packageName;
                        Logger.log("PACCCCCCCCCCC " + getActivity() + "  " + appInfo.packageName);
                        // This app's own package and one hard-coded package are left out of the
                        // list.
                        if (getActivity() != null && (appInfo.packageName.equals(myPackage) ||
                                appInfo.packageName.equals("com.google.android.googlequicksearchbox"))) {
                            continue;
                        }

                        appInfo.icon = resolveInfo.loadIcon(packageManager);
                        // The settings app and Play Store go into the group keyed by
                        // AppListAdapter.GROUP_ADVANCED, shown under the R.string.advanced
                        // header. app.type keeps the group key, so filterByType and searchApps can
                        // regroup without querying PackageManager again.
                        if (appInfo.packageName.equals(settingsPackage) || appInfo.packageName.equals("com.android.vending")) {
                            // settings app or Google Play
                            appInfo.systemApp = true;
                            appInfo.type = AppListAdapter.GROUP_ADVANCED;
                            if (appsByType != null && appsByType.get(AppListAdapter.GROUP_ADVANCED) != null) {
                                appsByType.get(AppListAdapter.GROUP_ADVANCED).add(appInfo);
                            }
                        } else {
                            // Apps with FLAG_SYSTEM go to the GROUP_SYSTEM group, and every other
                            // app goes to the GROUP_THIRD_PARTY group.
                            if ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                                // system app
                                appInfo.systemApp = true;
                                appInfo.type = AppListAdapter.GROUP_SYSTEM;
                                if (appsByType != null && appsByType.get(AppListAdapter.GROUP_SYSTEM) != null) {
                                    appsByType.get(AppListAdapter.GROUP_SYSTEM).add(appInfo);
                                }
                            } else {
                                // others
                                appInfo.systemApp = false;
                                appInfo.type = AppListAdapter.GROUP_THIRD_PARTY;
                                if (appsByType != null && appsByType.get(AppListAdapter.GROUP_THIRD_PARTY) != null) {
                                    appsByType.get(AppListAdapter.GROUP_THIRD_PARTY).add(appInfo);
                                }
                            }
                        }

                        if (getActivity() != null) {
                            // Lock state is read from AppLockPrefs for each app, so a reload shows
                            // the stored locks rather than whatever the rows showed before.
                            appInfo.locked = AppLockPrefs.isAppLocked(getActivity(), appInfo.packageName);
                        }

                        // Install time, version and APK size are gathered for showAppDetails. Size
                        // is only the length of the file at publicSourceDir. If the package has
                        // gone since the query, NameNotFoundException leaves these fields unset
                        // and the app stays in the list.
                        try {
                            PackageInfo packageInfo = packageManager.getPackageInfo(appInfo.packageName, 0);
                            appInfo.installTime = packageInfo.firstInstallTime;
                            appInfo.versionName = packageInfo.versionName;
                            ApplicationInfo applicationInfo;
                            if (packageManager != null) {
                                applicationInfo = packageManager.getApplicationInfo(appInfo.packageName, 0);
                                File file = new File(applicationInfo.publicSourceDir);
                                appInfo.size = file.length();
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }

                    Logger.log("INFOOOOOOOOO " + getActivity());

                    // The order of these calls sets the display order: advanced first, then
                    // system, then third-party. LIST_MODE_LOAD also copies each app into allApps.
                    addAppsToList(LIST_MODE_LOAD, AppListAdapter.GROUP_ADVANCED);
                    addAppsToList(LIST_MODE_LOAD, AppListAdapter.GROUP_SYSTEM);
                    addAppsToList(LIST_MODE_LOAD, AppListAdapter.GROUP_THIRD_PARTY);

                    saveInitialStartState();
                    // appsByType is emptied but not set to null. searchApps only refuses to run
                    // when the map is null, and it rebuilds the map through initFilterMap anyway.
                    appsByType.clear();

                    // Lock styles are loaded on the background thread together with the list;
                    // onDestroy clears them.
                    LockStyleRegistry.loadStyles();

                }
                return null;
            }

            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before doInBackground, so no search or filter callback
                // can act on half-built lists.
                loading = true;

                progressBar.setVisibility(View.VISIBLE);
            }

            // Runs on the main thread. Each load creates a new adapter, which replaces the one
            // from any earlier load.
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                loading = false;
                if (getActivity() != null) {
                    appsLoaded = true;
                    progressBar.setVisibility(View.INVISIBLE);

                    adapter = new AppListAdapter(getActivity(), apps, new AppListAdapter.AppActionListener() {
                        @Override
                        public void onLockToggled(AppInfo app, boolean lock) {
                            Logger.log("VERSIONNN11 " + Build.VERSION.SDK_INT);
                            // On Lollipop and later, a toggle made without usage-access permission
                            // is not applied. The app is parked in pendingApp and the permission
                            // dialog is shown instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Logger.log("VERSIONNN22 " + hasUsageStatsPermission());

                                if (!hasUsageStatsPermission()) {
                                    pendingApp = app;
                                    Logger.log("ENABLEEEEEEEE onnnnn " + pendingApp);
                                    showUsageAccessDialog();
                                    return;
                                }
                            }

                            // apps and allApps hold the same AppInfo objects, so both lookups
                            // reach the same instance; the new state is then saved to
                            // AppLockPrefs.
                            apps.get(apps.indexOf(app)).locked = lock;
                            if (allApps != null) {
                                allApps.get(allApps.indexOf(app)).locked = lock;
                            }

                            AppLockPrefs.setLocked(getActivity(), app.packageName, lock);
                        }

                        @Override
                        public void onAppClick(AppInfo app) {
                            showUnlockWarning(app);
                        }

                        @Override
                        public void onItemLongClick(int pos) {
                            showAppMenu(pos);
                        }
                    });

                    // The list is attached only if the view still exists. Otherwise the adapter is
                    // created but not shown.
                    if (getView() != null) {
                        recyclerView = findViewFromRoot(R.id.listApp);
                        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                        recyclerView.setAdapter(adapter);

                        refreshEmptyState();
                    }
                }

            }
        }.execute();
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * Listens for ChangePackage.NEW_PACKAGE_ACTION. The receiver is registered as not exported, so
     * other apps cannot deliver this broadcast to it.
     */
    private void registerNewPackageReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ChangePackage.NEW_PACKAGE_ACTION);
        ContextCompat.registerReceiver(getActivity(), packageChangedReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        Logger.log("ACTIONNNNNNNNNN register");

    }

    /**
     * Listens for the system ACTION_PACKAGE_REMOVED broadcast. That broadcast carries the package
     * as a "package:" data URI, and an IntentFilter with no data scheme would not match an intent
     * that has data, so the scheme is required.
     */
    private void registerRemovedReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        context.registerReceiver(packageRemovedReceiver, filter);
    }

    /**
     * Removes an uninstalled app from the shown list without a full reload. If the adapter, either
     * list, or the app itself is not known yet, it falls back to loadApps.
     */
    public BroadcastReceiver packageRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) return;

            switch (action) {
                case Intent.ACTION_PACKAGE_REMOVED:
                    // For data "package:com.example.notes", getEncodedSchemeSpecificPart gives
                    // "com.example.notes".
                    final String packageName = intent.getData().getEncodedSchemeSpecificPart();
                    final AppInfo app = findAppByPackage(apps, packageName);

                    if (adapter == null || apps == null || allApps == null || app == null) {
                        loadApps();
                        return;
                    }

                    int index = apps.indexOf(app);

                    // If the removed row carried its group's header, the header moves to the next
                    // row when that row is in the same group. For example, with apps [A(header,
                    // system), B(system), C(header, third-party)], removing A sets B.showHeader,
                    // so the system header stays visible. When the removed row is the last one,
                    // nothing moves.
                    if (app.showHeader && index < apps.size() - 1) {
                        AppInfo next = apps.get(index + 1);
                        if (next.type == app.type) {
                            next.showHeader = true;
                            allApps.get(allApps.indexOf(next)).showHeader = true;
                            adapter.notifyItemChanged(index + 1);
                        }
                    }

                    // apps is removed by index and allApps by object, because the two lists can be
                    // in different orders after a filter or search.
                    apps.remove(index);
                    allApps.remove(app);
                    adapter.notifyItemRemoved(index);
                    // Rebinds the rows after the removed position so their bound positions match
                    // the shorter list.
                    adapter.notifyItemRangeChanged(index, apps.size());
                    break;
            }
        }
    };

    /**
     * Handles this app's own broadcasts, which carry the change type in ACTION_TYPE_EXTRA and the
     * package in INSTALL_PACKAGE_EXTRA. A broadcast without a type is ignored. An install triggers
     * a full reload; a removal runs the same header-preserving removal as packageRemovedReceiver.
     */
    private BroadcastReceiver packageChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ChangePackage.NEW_PACKAGE_ACTION.equals(intent.getAction())) {
                String install_package = intent.getStringExtra(ChangePackage.INSTALL_PACKAGE_EXTRA);
                String type_action = intent.getStringExtra(ChangePackage.ACTION_TYPE_EXTRA);
                if (type_action == null) {
                    return;
                }
                switch (type_action) {
                    case Intent.ACTION_PACKAGE_ADDED:
                        loadApps();
                        break;
                    case Intent.ACTION_PACKAGE_REMOVED:

                        final AppInfo app = findAppByPackage(apps, install_package);

                        if (adapter == null || apps == null || allApps == null || app == null) {
                            loadApps();
                            return;
                        }

                        Logger.log("ACTIONNNNNNNNNN vaoo11 " + apps.size() + " " + allApps.size());

                        int index = apps.indexOf(app);

                        if (app.showHeader && index < apps.size() - 1) {
                            AppInfo next = apps.get(index + 1);
                            if (next.type == app.type) {
                                next.showHeader = true;
                                allApps.get(allApps.indexOf(next)).showHeader = true;
                                adapter.notifyItemChanged(index + 1);
                            }
                        }

                        apps.remove(index);
                        allApps.remove(app);
                        adapter.notifyItemRemoved(index);
                        adapter.notifyItemRangeChanged(index, apps.size());

                        Logger.log("ACTIONNNNNNNNNN vaoo22 " + apps.size() + " " + allApps.size());


                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Replays the parked toggle after usage access is granted. pendingApp's lock state is flipped
     * and saved, and lockDefaultApps also locks the settings app and the Play Store. If access is
     * still denied, nothing happens and pendingApp stays set.
     */
    private void onUsageAccessGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasUsageStatsPermission()) {
            Logger.log("ENABLEEEEEEEE " + pendingApp);

            AppLockService.lockShowing = true;
            if (pendingApp != null) {
                // The state is flipped rather than set to a requested value, because onLockToggled
                // parked only the app and not the lock flag.
                pendingApp.locked = !pendingApp.locked;
                AppLockPrefs.setLocked(getActivity(), pendingApp.packageName, pendingApp.locked);
                lockDefaultApps();
                if (adapter != null && apps != null) {
                    adapter.notifyItemChanged(apps.indexOf(pendingApp));
                }
            } else {
                pendingApp = null;
            }
        }
    }

    private void showInterstitialAd() {
        if (this.fullAd != null) {
            this.fullAd.show();
        }
    }

    /**
     * Request code for the usage-access settings screen. onActivityResult matches it and calls
     * onUsageAccessGranted.
     */
    private int REQUEST_ACCESS = 1;

    /**
     * The dialog is not cancelable, so back or an outside touch cannot close it; the user must
     * pick permit or cancel.
     */
    private void showUsageAccessDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(getString(R.string.request_permit_usage));
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(this.getString(R.string.permit), (dialog, id) -> {
            // Only on Android 6.0 to 8.1, and only when overlay drawing is already allowed,
            // GuideUsageAccess is started before the settings screen opens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                getActivity().startService(new Intent(getActivity(), GuideUsageAccess.class));
            }
            // The usage-access settings screen is opened 300 ms later on the main thread, and its
            // result returns under REQUEST_ACCESS.
            new Handler().postDelayed(() -> startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), REQUEST_ACCESS), 300);

            dialog.dismiss();
        });
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, id) -> dialog.dismiss());
        alertDialogBuilder.show();
    }

    /**
     * Loads a banner into the ad_view frame using the banner ad unit id from resources.
     */
    private void loadBannerAd() {
        FrameLayout frameLayout = findViewFromRoot(R.id.ad_view);
        AdHelper.create(requireActivity(), frameLayout)
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .load();
    }

    /**
     * Shows the non-cancelable overlay dialog only on Android 6.0 and later, and only while
     * overlay drawing is not yet allowed.
     */
    private void showOverlayPermissionDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            FragmentManager fm = getFragmentManager();
            DialogFragment dialogFragment = new OverlayPermissionDialog();
            dialogFragment.setCancelable(false);
            dialogFragment.show(fm, OverlayPermissionDialog.class.getSimpleName());
        }
    }

    /**
     * Set in initViews. onStop writes the last-use time into it, so initViews must have run before
     * the first onStop.
     */
    SharedPreferences prefs;

    /**
     * Config is loaded before loadApps starts the background load.
     */
    private void initViews() {
        prefs = AppLockPrefs.getPreferences(getActivity());

        progressBar = findViewFromRoot(R.id.progessBarLoad);
        emptyText = findViewFromRoot(R.id.tvNoApp);

        ConfigUtils.load(getContext());
        loadApps();
    }

    /**
     * Scratch map from group key to the apps in that group. loadApps, filterByType and searchApps
     * fill it, and addAppsToList reads it. It is emptied after each use and replaced by
     * initFilterMap.
     */
    private HashMap<Integer, List<AppInfo>> appsByType;

    /**
     * Puts an empty list under each of the three group keys so the grouping loops can add to any
     * group.
     */
    private void initFilterMap() {
        appsByType = new HashMap<>();
        appsByType.put(AppListAdapter.GROUP_ADVANCED, new ArrayList<>());
        appsByType.put(AppListAdapter.GROUP_SYSTEM, new ArrayList<>());
        appsByType.put(AppListAdapter.GROUP_THIRD_PARTY, new ArrayList<>());
    }

    /**
     * Routes drawer and button clicks to onClick. The new badge is visible only on the first call,
     * because its flag is saved as shown at once.
     */
    private void setClickListeners() {
        findViewFromRoot(R.id.theme).setOnClickListener(this);
        findViewFromRoot(R.id.hide_photo).setOnClickListener(this);
        findViewFromRoot(R.id.ivTopNavi).setOnClickListener(this);
        findViewFromRoot(R.id.viewSetting).setOnClickListener(this);
        findViewFromRoot(R.id.viewShare).setOnClickListener(this);
        findViewFromRoot(R.id.viewFeebback).setOnClickListener(this);
        findViewFromRoot(R.id.viewMore).setOnClickListener(this);

        if (!AppLockPrefs.isNewBadgeShown(context)) {
            findViewFromRoot(R.id.new_image).setVisibility(View.VISIBLE);
            AppLockPrefs.setNewBadgeShown(true, context);

        } else {
            findViewFromRoot(R.id.new_image).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Locks the settings app and the Play Store in AppLockPrefs, then marks their AppInfo objects
     * as locked and refreshes the rows that are visible. The lookups in allApps matter when a
     * filter or search has removed those apps from apps, so their shared objects are still
     * updated.
     */
    public void lockDefaultApps() {
        AppLockPrefs.setLocked(getActivity(), AppState.getSettingsPackage(getActivity()), true);
        AppLockPrefs.setLocked(getActivity(), "com.android.vending", true);

        AppInfo defaultApp = findAppByPackage(apps, AppState.getSettingsPackage(getActivity()));

        if (defaultApp != null) {
            defaultApp.locked = true;
            if (adapter != null) {
                adapter.notifyItemChanged(apps.indexOf(defaultApp));
            }
        }

        AppInfo vending = findAppByPackage(apps, "com.android.vending");

        if (vending != null) {
            vending.locked = true;
            if (adapter != null) {
                adapter.notifyItemChanged(apps.indexOf(vending));
            }
        }

        AppInfo defaultAppAll = findAppByPackage(allApps, AppState.getSettingsPackage(getActivity()));
        if (defaultAppAll != null) {
            defaultAppAll.locked = true;
        }

        AppInfo vendingAll = findAppByPackage(allApps, "com.android.vending");
        if (vendingAll != null) {
            vendingAll.locked = true;
        }

        // Records that the default apps have been locked.
        AppLockPrefs.setDefaultAppsLocked(true, getContext());

    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result of the usage-access settings screen opened from showUsageAccessDialog arrives
        // here and replays the parked toggle.
        if (requestCode == REQUEST_ACCESS) {
            onUsageAccessGranted();
        }

        // On Android 6.0 and later, returning from the overlay settings screen without granting
        // overlay drawing closes the activity.
        if (requestCode == overlayRequestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                getActivity().finish();
            }
        }
    }

    /**
     * Theme, more apps and settings each call showInterstitialAd when the current millisecond time
     * is even, which is about half of the clicks. For theme and more apps the call comes before
     * navigating; for settings it comes after the fragment is added.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.theme:

                if (System.currentTimeMillis() % 2 == 0) {
                    showInterstitialAd();
                }

                addFragment(ThemeFragment.newInstance(), true);

                break;
            case R.id.hide_photo:
                // Opens a fixed store listing in whichever app handles ACTION_VIEW for that URL.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.galleryvault"));
                startActivity(intent);
                break;
            case R.id.ivTopNavi:
                break;
            case R.id.viewFeebback:
                AppState.sendFeedback(context, getResources().getString(R.string.app_name), getResources().getString(R.string.bsoft_email));
                break;
            case R.id.viewMore:

                if (System.currentTimeMillis() % 2 == 0) {
                    showInterstitialAd();
                }

                AppState.showMoreApps(getFragmentManager());
                break;
            case R.id.viewSetting:
                addFragment(SettingFragment.newInstance(), true);

                if (System.currentTimeMillis() % 2 == 0) {
                    showInterstitialAd();
                }
                break;
            case R.id.viewShare:
                AppState.shareApp(getActivity(), getActivity().getPackageName());
                break;
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Only inflates the layout; views are looked up later in setupToolbar.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    /**
     * Unregisters both receivers that setupToolbar registered. packageChangedReceiver is then set
     * to null, so the check around it is skipped on a later call.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LockStyleRegistry.clearStyles();

        if (packageChangedReceiver != null) {
            Logger.log("ACTIONNNNNNNNNN unnnregister");

            context.unregisterReceiver(packageChangedReceiver);
            packageChangedReceiver = null;
        }
        if (packageRemovedReceiver != null) {
            context.unregisterReceiver(packageRemovedReceiver);
        }
        Logger.log("ENABLEEEEEEEE destroy ");

    }

    @Override
    public void onResume() {
        // Hides the promo row when the promoted package is installed. The check runs on every
        // resume, so installing that package in the meantime takes effect. hidePhotoLayout comes
        // from setupToolbar.
        if (DialogUtils.isAppInstalled("com.galleryvault", context)) {
            hidePhotoLayout.setVisibility(View.GONE);
        } else {
            hidePhotoLayout.setVisibility(View.VISIBLE);
        }

        super.onResume();
        updateMenuVisibility(true);
    }

    /**
     * Dismisses any open dialog, hides the filter items, and saves the current time as a decimal
     * string under "key_use_last_time".
     */
    @Override
    public void onStop() {
        super.onStop();
        if (dialog != null) {
            dialog.dismiss();
        }

        updateMenuVisibility(false);

        prefs.edit().putString("key_use_last_time", "" + System.currentTimeMillis()).apply();
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public MaterialSearchView getSearchView() {
        return searchView;
    }

    /**
     * Creates and preloads the interstitial without showing it; showInterstitialAd displays it
     * later.
     */
    protected void loadFullAd() {
        fullAd = InterstitialAd.create(context)
                .setAutoShow(false)
                .setAdUnitId(getString(R.string.full_ad_id));
        fullAd.load();
    }

    /**
     * Asks AppOpsManager whether this app's uid may read usage stats. Only MODE_ALLOWED counts as
     * granted, so MODE_DEFAULT reads as not granted. It returns false until loadApps has set
     * packageManager.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean hasUsageStatsPermission() {
        boolean granted = false;
        try {
            if (packageManager != null) {
                ApplicationInfo appInfo = packageManager.getApplicationInfo(getActivity().getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);

                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        appInfo.uid, appInfo.packageName);

                granted = mode == AppOpsManager.MODE_ALLOWED;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // treated as not granted
        }

        return granted;
    }

    /**
     * Opens the system overlay settings for this package on Android 6.0 and later. The result
     * returns to onActivityResult under overlayRequestCode.
     */
    public void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"
                        + context.getPackageName()));
                startActivityForResult(intent, overlayRequestCode);
            }
        }
    }

    /**
     * Rebuilds apps from allApps, keeping allApps' order and the three-group layout. Does nothing
     * while a load runs, or before the first load has created both lists.
     */
    private void filterByType(int type) {
        if (loading || apps == null || allApps == null) {
            return;
        }

        // apps is cleared in place so the adapter keeps the same list object.
        apps.clear();
        initFilterMap();

        for (int i = 0; i < allApps.size(); i++) {
            AppInfo app = allApps.get(i);
            // For example, with FILTER_LOCKED and allApps [Settings(locked), Maps, Notes(locked)],
            // Settings goes to the advanced group and Notes to the third-party group, and each
            // becomes the header of its group.
            if (type == FILTER_LOCKED && app.locked
                    || type == FILTER_UNLOCKED && !app.locked
                    || type == FILTER_ALL) {
                if (app.type == AppListAdapter.GROUP_ADVANCED) {
                    appsByType.get(AppListAdapter.GROUP_ADVANCED).add(app);

                } else if (app.type == AppListAdapter.GROUP_SYSTEM) {
                    appsByType.get(AppListAdapter.GROUP_SYSTEM).add(app);
                } else {
                    appsByType.get(AppListAdapter.GROUP_THIRD_PARTY).add(app);
                }
            }
        }

        // REFRESH mode rewrites showHeader and header on the shared objects, so the first match in
        // each group becomes its header in allApps too.
        addAppsToList(LIST_MODE_REFRESH, AppListAdapter.GROUP_ADVANCED);
        addAppsToList(LIST_MODE_REFRESH, AppListAdapter.GROUP_SYSTEM);
        addAppsToList(LIST_MODE_REFRESH, AppListAdapter.GROUP_THIRD_PARTY);

        appsByType.clear();

        if (adapter != null && recyclerView != null) {
            adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(0);
        }

        refreshEmptyState();
        Logger.log("ACTIVITYYYYYYYYYYYYYY filter " + apps.size() + "  " + allApps.size());
    }

    /**
     * Long-press menu for the row at pos. System apps get details and open; other apps also get
     * uninstall. The choice index follows the item arrays, so index 2 can only come from a
     * non-system app.
     */
    private void showAppMenu(int pos) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final AppInfo app = apps.get(pos);
        final String[] two_item = {getString(R.string.details), getString(R.string.open_app)};
        final String[] three_item = {getString(R.string.details), getString(R.string.open_app)
                , getString(R.string.uninstall)};

        String[] items = null;
        if (app.systemApp) {
            items = two_item;
        } else {
            items = three_item;
        }

        builder.setTitle(getString(R.string.option));

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case 0:

                        //DETAILS
                        showAppDetails(pos);

                        break;

                    case 1:

                        //OPEN APP
                        Intent appIntent = getActivity().getPackageManager()
                                .getLaunchIntentForPackage(app.packageName);
                        // getLaunchIntentForPackage returns null when the package has no launch
                        // activity, and the choice then does nothing.
                        if (appIntent != null) {
                            startActivity(appIntent);
                        }

                        break;

                    case 2:
                        Uri pack = Uri.parse("package:" + app.packageName);

                        Logger.log("FFFFFFFFFFF", "DDDKM" + pack);

                        // Hands the uninstall to the system. The list updates later through the
                        // removal receivers.
                        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, pack);
                        startActivity(uninstallIntent);

                        break;
                }
                dialog.dismiss();
            }

        });

        // Stored in dialog so that onStop can dismiss it.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the name, package, size, install date and version that loadApps gathered for the row
     * at pos.
     */
    private void showAppDetails(int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final AppInfo app = apps.get(pos);

        builder.setTitle(getString(R.string.details));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //DISMIS POPUP
                dialog.dismiss();
            }
        });

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View convertView = inflater.inflate(R.layout.dialog_details_app, null);
        TextView tvName = convertView.findViewById(R.id.tvNameApp);
        TextView tvPackageName = convertView.findViewById(R.id.tvNamePackage);
        TextView tvSizePackage = convertView.findViewById(R.id.tvSizePackage);
        TextView tvinstallTime = convertView.findViewById(R.id.tvInstallTime);
        TextView tvVersion = convertView.findViewById(R.id.tvVersion);

        tvName.setText(app.name);
        tvPackageName.setText(app.packageName);

        // If SizeFormatter returns null, the size view keeps the text from the layout.
        String size = SizeFormatter.format(app.size);
        if (size != null) {
            tvSizePackage.setText(size);
        }

        tvinstallTime.setText(DateFormatter.format(app.installTime, "MMM dd, yyyy"));
        tvVersion.setText(app.versionName);
        builder.setView(convertView);

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Order matters here. initToolbar must come before initSearchView, which reads the toolbar
     * menu, and initViews starts loadApps. The back-stack listener closes the drawer whenever
     * getCurrentFragment returns a HomeFragment.
     */
    @Override
    public void setupToolbar() {

        initToolbar();
        initSearchView();
        setClickListeners();
        initViews();
        loadFullAd();
        showOverlayPermissionDialog();

        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment f = getCurrentFragment();
                if (f instanceof HomeFragment) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            }
        });

        hidePhotoLayout = findViewFromRoot(R.id.hide_photo);
        loadBannerAd();

        registerNewPackageReceiver();
        registerRemovedReceiver();

    }

    /**
     * Appends the apps of one group from appsByType to apps in group order. It marks the first app
     * as the group header and stamps each app with its group's title. In LIST_MODE_LOAD it also
     * appends to allApps. An empty group adds nothing, so it shows no header.
     */
    public void addAppsToList(int listMode, int type) {
        if (apps == null || allApps == null) {
            return;
        }

        if (appsByType == null || appsByType.get(type) == null) {
            return;
        }

        final List<AppInfo> list = appsByType.get(type);

        for (int i = 0; i < list.size(); i++) {
            AppInfo appInfo = list.get(i);
            // the first app of each group carries the section header
            if (i == 0) {
                appInfo.showHeader = true;
            } else {
                appInfo.showHeader = false;
            }

            // Header text needs resources, so it is only set while the fragment is attached;
            // otherwise the old header string stays.
            if (getActivity() != null) {
                if (type == AppListAdapter.GROUP_ADVANCED) {
                    appInfo.header = getString(R.string.advanced);
                } else if (type == AppListAdapter.GROUP_SYSTEM) {
                    appInfo.header = getString(R.string.system_app);
                } else {
                    appInfo.header = getString(R.string.third_app);
                }
            }

            apps.add(appInfo);
            if (listMode == LIST_MODE_LOAD) {
                allApps.add(appInfo);
            }

        }
    }

    /**
     * Matches a case-insensitive substring of the app label across allApps and regroups the
     * results as filterByType does. An empty query matches every app. For example, "MA" becomes
     * "ma", which matches "Maps" and "Gmail".
     */
    private void searchApps(String title) {
        // Unlike filterByType, this also requires appsByType to be non-null, which holds only
        // after a load has started.
        if (loading || apps == null || allApps == null || appsByType == null) {
            return;
        }

        apps.clear();
        initFilterMap();

        for (int i = 0; i < allApps.size(); i++) {
            AppInfo app = allApps.get(i);
            if (app.name.toLowerCase().contains(title.toLowerCase())) {

                if (app.type == AppListAdapter.GROUP_ADVANCED) {
                    appsByType.get(AppListAdapter.GROUP_ADVANCED).add(app);

                } else if (app.type == AppListAdapter.GROUP_SYSTEM) {
                    appsByType.get(AppListAdapter.GROUP_SYSTEM).add(app);
                } else {
                    appsByType.get(AppListAdapter.GROUP_THIRD_PARTY).add(app);
                }
            }
        }

        addAppsToList(LIST_MODE_REFRESH, AppListAdapter.GROUP_ADVANCED);
        addAppsToList(LIST_MODE_REFRESH, AppListAdapter.GROUP_SYSTEM);
        addAppsToList(LIST_MODE_REFRESH, AppListAdapter.GROUP_THIRD_PARTY);

        appsByType.clear();

        if (adapter != null && recyclerView != null) {
            adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(0);
        }

        refreshEmptyState();
    }

    /**
     * Warns before unlocking. Any app other than the settings app gets the Play Store warning
     * text. OK clears the lock on the shared object and in AppLockPrefs, then refreshes the row.
     */
    private void showUnlockWarning(final AppInfo app) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        if (app.packageName.equals(AppState.getSettingsPackage(getContext()))) {
            builder.setTitle(getString(R.string.warning))
                    .setMessage(getString(R.string.warning_unlock_setting));
        } else {
            builder.setTitle(getString(R.string.warning))
                    .setMessage(getString(R.string.warning_unlock_play_store));
        }

        builder.setPositiveButton(getString(R.string.ok), (dialog, id) -> {
            int index = apps.indexOf(app);
            apps.get(index).locked = false;
            allApps.get(allApps.indexOf(app)).locked = false;
            AppLockPrefs.setLocked(getActivity(), app.packageName, false);

            adapter.notifyItemChanged(index);
            dialog.dismiss();
        }).setNegativeButton(getString(R.string.cancel), (dialog, id) -> dialog.dismiss());

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows or hides the three filter items; onResume passes true and onStop passes false. It does
     * nothing until initToolbar has stored menu.
     */
    public void updateMenuVisibility(boolean visible) {
        Logger.log("FILTERRRRRRRRRRRRR " + visible);
        if (menu != null) {
            menu.findItem(R.id.action_app_locked).setVisible(visible);
            menu.findItem(R.id.action_app_unlocked).setVisible(visible);
            menu.findItem(R.id.action_all).setVisible(visible);
        }
    }

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    public void setSearchView(MaterialSearchView searchView) {
        this.searchView = searchView;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Needs emptyText from initViews and a non-null apps list.
     */
    private void refreshEmptyState() {
        emptyText.setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Scans the list in order and returns the first app whose package name equals packageName. It
     * returns null for a null list or when there is no match. The parameter hides the apps field,
     * so each caller chooses which list to search.
     */
    public AppInfo findAppByPackage(List<AppInfo> apps, String packageName) {
        if (apps != null) {
            for (int i = 0; i < apps.size(); i++) {
                if (apps.get(i).packageName.equals(packageName)) {
                    return apps.get(i);
                }
            }
        }
        return null;
    }
}
