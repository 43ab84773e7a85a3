package com.AlreZa.Manager;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.AlreZa.Data.AppListItem;
import com.AlreZa.Data.SiteListItem;
import com.AlreZa.R;
import com.velrino.nemo.CCC;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <pre>
 * Singelton Implementation
 * Class to manage appcation logic related application data such as bookmark
 * list and current site.
 * Application applies a single instance of AppManager class using getInstanse()
 * method which is initialised once by andoid when his class is loaded.
 ******************************************************************
 * 1  - public static AppManager getInstance()
 * 2  - public String getAppVersion(Context context)
 * 3  - public int getAppMode()
 * 4  - public void setAppMode(int NewMode)
 * 5  - public ArrayList<SiteListItem> getSiteList()
 * 6  - public void saveState(Bundle outState, Context context)throws Exception
 * 7  - public void restoreState(Bundle inState, Context context)throws Exception
 * 8  - private CCC.Callbacks createCallbacks( final Context context )
 * 9  - public Boolean setSiteList(ArrayList<SiteListItem> al, Context context)
 * 10 - public void addSite(SiteListItem listItem, Context context)throws IOException
 * 11 - public Boolean checkIfSiteExists(String newServername)
 * 12 - public Boolean removeSite(SiteListItem listItem, Context context)
 * 13 - public Boolean moveSite(SiteListItem listItem, int newPosition, Context context)
 * 14 - public void loadAppList(Context context)throws Exception
 * 15 - public void addApp(AppListItem listItem, Context context)throws Exception
 * 16 - public void setAppList(ArrayList<AppListItem> al)
 * 17 - public void removeApp(AppListItem listItem, Context context)throws Exception
 * 18 - public void moveApp(AppListItem listItem, int newPosition, Context context)throws IOException, CPException
 * 19 - public ArrayList<AppListItem> getAppList()
 * 20 - public ArrayList<String> getUrlList()
 * 21 - public void setUrlList(ArrayList<String>al,Context context)throws CPException
 * 22 - private void saveSortedUrlList(Context context)throws CPException
 * 23 - private void loadSortedUrlList(Context context)throws IOException,ClassNotFoundException
 * 24  - public void saveSiteList(Context context)throws IOException
 * 25 - public void loadSiteList(Context context)throws IOException,ClassNotFoundException
 * 26 - public SiteListItem getDefaultSite(Context context)
 * 27 - public String GetUser()
 * 28 - public String GetHost()
 * 29 - public void SetCurrentSite(SiteListItem item, Context context)
 * 30 - public void SetCurrentSite( SiteListItem item )
 * 31 - public SiteListItem GetCurrentSite()
 * 32 - public void showErrorDialog(Context context, String title, String msg)
 * 33 - public static void showSlowConnectionDialog(Context context, final AsyncTask task)
 * 34 - public void showErrorDialog(Context context, Exception exception, String title, String defaultMsg)
 *
 * </pre>
 */
public class AppManager {

    private static AppManager                   INSTANCE                =   new AppManager();
    public static boolean                       isVPNterminatedByUser   =   false;
    private ArrayList<String>                   mUrlOrdered             =   new ArrayList<String>();
    private ArrayList<SiteListItem>             mSiteList               =   new ArrayList<SiteListItem>();
    private ArrayList<AppListItem>              mAppList                =   new ArrayList<AppListItem>();
    private SiteListItem                        mCurrentSite            =   null;

    private ArrayList<AppListItem>              mBackupAppList          =   new ArrayList<AppListItem>();
    private ArrayList<String>                   mBackupUrlOrdered       =   new ArrayList<String>();

    private static final String DEFAULT_SITE_NAME="DefaultSiteName";
    private static final String DEFAULT_USER_NAME="DefaultUserName";

    private static final String SITE_LIST_FILE_NAME = "sitelist.txt";
    private static final String APP_LIST_FILE_NAME = "applist.txt";

    public static final String CERT_FILE_NAME = "cert.cer";
    public static final String P12CASERVERCERT_FILE_NAME = "caservercert.p12";
    public static final String P12CLIENTCERT_FILE_NAME = "client.p12";
    public static final String P12SERVERCERT_FILE_NAME = "servercert.cer";

    /** Mode in which application should run (SSL VPN or NATIVE VPN) */
    private int mCurrentAppMode = AppManager.SSL_MODE;

    // The current version of the application. This comprises of Rev and Version
    public String mVersion = "0.0";


    /** Timer variables */
    public TimerTask passiveTimerTask = null;
    /**
     * A daemon Timer, so its thread does not keep the process alive.
     */
    public Timer passiveTimer = new Timer(true);
    public boolean ispassiveSignOutTimerOver = false;
    public CCC.CCCException recommendedUpdate = null;
    // Variable to store the app in idle state
    public long idleTime = 0;
    //Variable to store time of action when app is not in idle state
    public long actionTime = 0;
    //Variable to store whether notification is clicked by user or not
    public  boolean notificationClicked = false;
    //sets value to true whenever application comes from idle state to action state
    public boolean applicationAfterTimeOut = false;
    //sets value to true for resuming vpn connection
    public boolean resuming_due_to_connectivity = false;

    public int connectionState = 2;

    public void setConnectionState(int state)
    {
        String msg = String.format("Setting Connection State to:%d", state);
        Logger.write(msg, Logger.LOGGER_TRACE);
        connectionState = state;
    }

    public int getConnectionState()
    {
        return connectionState;
    }


    private PendingIntent intentTimeOffWarningPending = null;

    public void setTimeOffWarningPending(PendingIntent intent)
    {
        this.intentTimeOffWarningPending = intent;
    }

    public PendingIntent getTimeOffWarningPending()
    {
        return this.intentTimeOffWarningPending;
    }

    private PendingIntent intentTimeOffSignOutPending = null;

    public void setTimeOffSignOutPending(PendingIntent intent)
    {
        this.intentTimeOffSignOutPending = intent;
    }

    public PendingIntent getTimeOffSignOutPending()
    {
        return this.intentTimeOffSignOutPending;
    }

    //Connection mode types
    public static final int NATIVE_MODE = 0;
    public static final int SSL_MODE = 1;
    public static final int mTimeout = 20000;

    private static final String CCC_COOKIES = "cccCookies";
    private static final String CCC_EXTENDED_COOKIES = "cccExtendedCookies";
    private static final String CCC_URL_PREFIX = "cccUrlPrefix";
    private static final String APPMAN_CURRENT_SITE = "appManCurrentSite";
    private static final String APPMAN_VERSION = "appManVersion";
    private static final String APPMAN_APP_LIST = "appManAppList";
    private static final String APPMAN_SITE_LIST = "appManSiteList";

    /**
     * INSTANCE is created once when the class is loaded, so every caller shares the same lists and
     * current site.
     */
    public static AppManager getInstance() {
        return INSTANCE;
    }

    /**
     * "0.0" marks that the version has not been read yet; after the first call the package
     * versionName is cached in mVersion.
     */
    public String getAppVersion(Context context) {
        // Get rev and store version
        if( mVersion.equals( "0.0" ) ) {
            PackageInfo pInfo = null;
            try {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            mVersion = pInfo.versionName;
        }
        Logger.write("AppManager.getAppVersion: " + mVersion, Logger.LOGGER_TRACE);
        return mVersion;
    }

    /**
     * <pre>
     * Return the connection mode(SSL VPN or NATIVE VPN) chosen by the user during
     * login.
     *
     * @return Current connection mode NATIVE_MODE,SSL_MODE
     * </pre>
     */
    public int getAppMode(){
        return mCurrentAppMode;
    }

    /**
     * <pre>
     * Set the connection mode(SSL VPN or NATIVE VPN) of application
     *
     * @param NewMode                    New application connection mode
     * </pre>
     */
    public void setAppMode(int NewMode){
        this.mCurrentAppMode = NewMode;
    }

    /**
     * <pre>
     * Return the list of sites the user have entered in the application
     *
     * @return List of sites the user have entered in the application
     * </pre>
     */
    public ArrayList<SiteListItem> getSiteList() {
        return mSiteList;
    }

    /**
     * Puts the current site, the app list and the site list into the bundle as Serializable
     * values, so their item types must be serializable.
     */
    public void saveState( Bundle outState, Context context ) throws Exception {
        Logger.write( "AppManager.saveState: start", Logger.LOGGER_TRACE );
        CCC ccc = CCC.getInstance();
        // Cookies and URL prefix are saved only when a CCC instance exists; restoreState then
        // restores only the site, version and lists.
        if( ccc != null ) {
            ArrayList<byte[]> cookies = (ArrayList<byte[]>) ccc.getCookies();
            outState.putSerializable( CCC_COOKIES, cookies );

            ArrayList<byte[]> extendedCookies = (ArrayList<byte[]>) ccc.getExtendedCookies();
            outState.putSerializable( CCC_EXTENDED_COOKIES, extendedCookies );

            outState.putString( CCC_URL_PREFIX, ccc.getUrlPrefix() );
        }
        outState.putString( APPMAN_VERSION, getAppVersion( context ) );
        outState.putSerializable( APPMAN_CURRENT_SITE, mCurrentSite );
        outState.putSerializable( APPMAN_APP_LIST, mAppList );
        outState.putSerializable( APPMAN_SITE_LIST, mSiteList );
        Logger.write("AppManager.saveState: finish", Logger.LOGGER_TRACE);
    }

    public void restoreState( Bundle inState, Context context ) throws Exception {
        Logger.write("AppManager.restoreState: start", Logger.LOGGER_TRACE);
        // The current site is read first because the CCC setup below depends on it. If the bundle
        // has no site, mCurrentSite becomes null and CCC is not created here.
        mCurrentSite = (SiteListItem)inState.getSerializable(APPMAN_CURRENT_SITE);

        try {
            context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mVersion = getAppVersion( context );

        // These assignments replace the list objects rather than copying into them. A list
        // obtained earlier from getSiteList or getAppList keeps pointing at the old object, and a
        // bundle without the key leaves the field null.
        mSiteList = (ArrayList<SiteListItem>)inState.getSerializable(APPMAN_SITE_LIST);
        mAppList = (ArrayList<AppListItem>)inState.getSerializable(APPMAN_APP_LIST);

        CCC ccc = CCC.getInstance();
        // CCC is only initialised here when no instance exists yet; an existing instance keeps its
        // own connection settings and only gets the cookies below.
        if( ccc == null && mCurrentSite != null && mVersion != null ) {
            String temp = "false";
            if (mCurrentSite.ispreSharedKeyEnable)
                temp = "true";
            if (mCurrentSite.uRLPrefix == null)
                mCurrentSite.uRLPrefix = " ";
            if (mCurrentSite.L2TPSecretKey == null)
                mCurrentSite.L2TPSecretKey = " ";
            // A timeout below 100 is replaced by a default: 3600 for the client side and 7200 for
            // the active session. These defaults are written into mCurrentSite itself, not only
            // into the arguments.
            if (mCurrentSite.clientSideTimeOut < 100)
                mCurrentSite.clientSideTimeOut = 3600;
            if (mCurrentSite.activeSessionTimeOut < 100)
                mCurrentSite.activeSessionTimeOut = 7200;
            if (mCurrentSite.l2tpConnectionMode == null)
                mCurrentSite.l2tpConnectionMode = " ";
            if (mCurrentSite.androidEmailConnectionMode == null)
                mCurrentSite.androidEmailConnectionMode = "SSL";

            // Arguments are alternating name and value pairs, and every value is passed as a
            // String, so ints and the pre-shared key flag are converted first.
            Object[] connArgs = {"host", mCurrentSite.serverName, "p12file", mCurrentSite.p12File, "cacert", mCurrentSite.certFile, "user",
                    mCurrentSite.userName, "regkey", mCurrentSite.regKey, "p12caserver", mCurrentSite.p12CAServerCertFile,
                    "p12servercert", mCurrentSite.p12ServerCertFile, "preSharedKey", mCurrentSite.preSharedKey, "password", mCurrentSite.password, "vpnUserName",
                    mCurrentSite.vpnUserName, "version", mVersion , "isPreSharedKeyEnable", temp, "uRLPrefix", mCurrentSite.uRLPrefix, "L2TPSecretKey",
                    mCurrentSite.L2TPSecretKey, "clientSideTimeOut", Integer.toString(mCurrentSite.clientSideTimeOut), "activeSessionTimeOut", Integer.toString(mCurrentSite.activeSessionTimeOut), "l2tpConnectionMode", mCurrentSite.l2tpConnectionMode,
                    "allowEmailConfigiguration", Integer.toString(mCurrentSite.allowEmailConfigiguration), "androidEmailConnectionMode", mCurrentSite.androidEmailConnectionMode};
            ccc = CCC.initialiseCCC( createCallbacks(context), connArgs );
        }
        // Cookies are applied both to an instance that already existed and to one created just
        // above.
        if( ccc != null ) {
            @SuppressWarnings("unchecked")
            ArrayList<byte[]> cookies = (ArrayList<byte[]>)inState.getSerializable(CCC_COOKIES);
            if( cookies != null ) {
                ccc.setCookies(cookies);
            }

            @SuppressWarnings("unchecked")
            ArrayList<byte[]> extendedCookies = (ArrayList<byte[]>)inState.getSerializable(CCC_EXTENDED_COOKIES);
            if( extendedCookies != null ) {
                ccc.setExtendedCookies(extendedCookies);
            }

            // This is set unconditionally; Bundle.getString returns null when the key is absent,
            // as it is when saveState ran without a CCC instance.
            ccc.setUrlPrefix(inState.getString(CCC_URL_PREFIX));
        }
        Logger.write("AppManager.restoreState: finish", Logger.LOGGER_TRACE);
    }

    private CCC.Callbacks createCallbacks( final Context context ) {
        return new CCC.Callbacks() {
            protected FileOutputStream openFileOutput( String name ) throws FileNotFoundException {
                return context.openFileOutput(name, Context.MODE_PRIVATE);
            }
            protected FileInputStream openFileInput( String name ) throws FileNotFoundException {
                return context.openFileInput(name);
            }
            protected File getFileStreamPath( String name ) {
                return context.getFileStreamPath(name);
            }
        };
    }

    /**
     * @param al the site list as an array list
     * @return true if the site list was saved successfully. false if IOException
     */
    public Boolean setSiteList(ArrayList<SiteListItem> al, Context context){
        // This copies into the existing list so references from getSiteList stay valid. al must
        // not be mSiteList itself, because clear() would empty it before addAll.
        mSiteList.clear();
        mSiteList.addAll(al);
        try{
            saveSiteList(context);
        }catch(IOException e){
            Logger.write( "AppManager.setSiteList: saveSiteList failed", Logger.LOGGER_FATAL );
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * <pre>
     * Adds site to the site list
     *
     * @param listItem                   The site object <SiteListItem> to be added
     * @param context                   relevant activity context
     * </pre>
     */
    public void addSite(SiteListItem listItem, Context context) throws IOException{
        mSiteList.add(listItem);
        // The item is already in the list when saving runs, so an IOException leaves it in memory
        // but not on disk.
        saveSiteList(context);
    }

    /**
     * <pre>
     * Check if Site exists in site list
     *
     * @param newServername              servername
     * @return true if site exists in site list else return false
     * </pre>
     */
    public Boolean checkIfSiteExists(String newServername){
        for(SiteListItem curItem:mSiteList){
            // Sites match on server name only, regardless of user. newServername must not be null,
            // or equals throws NullPointerException.
            if(newServername.equals(curItem.serverName)){
                return true;
            }
        }
        return false;
    }

    /**
     * <pre>
     * Remove site from site list
     *
     * @param listItem                   The site object <SiteListItem> to be removed from list
     * @param context                   relevant activity context
     * @return true if site is deleted successfully from site list else return false
     * </pre>
     */
    public Boolean removeSite(SiteListItem listItem, Context context){
        // The list is saved before the site's files are deleted; if saving fails the method
        // returns false and the files are kept.
        mSiteList.remove(listItem);
        try{
            saveSiteList(context);
        }catch(IOException e){
            Logger.write( "AppManager.removeSite: saveSiteList failed", Logger.LOGGER_FATAL );
            e.printStackTrace();
            return false;
        }
        // Per-site files are named by prefixing the server and user names, e.g. server "s" and
        // user "u" give "suclient.p12".
        context.deleteFile(listItem.serverName + listItem.userName + APP_LIST_FILE_NAME);
        context.deleteFile(listItem.serverName + listItem.userName + P12CLIENTCERT_FILE_NAME);
        context.deleteFile(listItem.serverName + listItem.userName + CERT_FILE_NAME);
        context.deleteFile(listItem.serverName + listItem.userName + P12CASERVERCERT_FILE_NAME);
        context.deleteFile(listItem.serverName + listItem.userName + P12SERVERCERT_FILE_NAME);
        return true;
    }

    /**
     * <pre>
     * Change site index in site list
     *
     * @param listItem                   site whose location is to be changed in application list
     * @param newPosition                new position of site in application list
     * @param context                    relevant activity context
     * @return true if site's location was changed successfully in application list otherwise false
     * </pre>
     */
    public Boolean moveSite(SiteListItem listItem, int newPosition, Context context){
        // indexOf and remove use SiteListItem.equals to find the item.
        int currentPosition = mSiteList.indexOf(listItem);
        if(newPosition==currentPosition){
            return true;
        }
        // The reorder happens before saving, so a false return still leaves the new order in
        // memory.
        mSiteList.remove(listItem);
        mSiteList.add(newPosition, listItem);
        try{
            saveSiteList(context);
        }catch(IOException e){
            Logger.write( "AppManager.moveSite: saveSiteList failed", Logger.LOGGER_FATAL );
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * <pre>
     * Load the list of Apps from a web service (each user has a different list)
     * and order it by the locally stored url order.
     *
     * @param context                   relevant activity context
     * @throws Exception                when loading the app list from the web service
     * or saving the ordered list fails
     * </pre>
     */
    public void loadAppList(Context context)throws Exception{
        Logger.write("AppManager.loadAppList", Logger.LOGGER_INFO);
        mAppList.clear();
        mUrlOrdered.clear();
        // The return value is not used; the bookmarks are read on the next line from the same CCC
        // instance.
        CCC.getInstance().getAppList();
        ArrayList<CCC.Bookmark> bookmarks = (ArrayList<CCC.Bookmark>) CCC.getInstance().getBookmarks();

        // On the first load for a host and user there is no order file and this throws. The error
        // is only logged, and mUrlOrdered stays empty from the clear above, so every bookmark is
        // appended in server order.
        try{
            loadSortedUrlList(context);
        }catch(Exception e){
            Logger.write( "AppManager.loadAppList: loadSortedUrlList failed", Logger.LOGGER_FATAL );
        }
        // Each stored key claims the first bookmark whose url, title and comment concatenate to
        // it, so the app list follows the saved order. A key with no matching bookmark is dropped
        // from mUrlOrdered, and orderPos is stepped back so the key that shifts into its slot is
        // still checked.
        for(int orderPos=0;orderPos<mUrlOrdered.size();orderPos++){
            String curItem = mUrlOrdered.get(orderPos);
            boolean foundBookmark = false;
            for(int bookmarkPos=0;bookmarkPos<bookmarks.size();bookmarkPos++){
                CCC.Bookmark curBookmark = bookmarks.get(bookmarkPos);
                // The key joins the three fields with no separator, e.g. url "u", title "t",
                // comment "c" gives "utc". moveApp builds the same key from url, title and
                // subTitle, which loadAppList fills from the comment.
                final String TempBookmarkId = curBookmark.url + curBookmark.title + curBookmark.comment;
                if(!curItem.equals(TempBookmarkId)){
                    continue;
                }
                AppListItem appListItem = new AppListItem();
                appListItem.url = curBookmark.url;
                appListItem.title = curBookmark.title;
                appListItem.subTitle = curBookmark.comment;
                appListItem.id = curBookmark.id;
                appListItem.appType = AppListItem.WEB_APP;
                mAppList.add(appListItem);
                // The matched bookmark is removed so a second key with the same text matches a
                // different bookmark, and so the loop below does not add it again. Changing the
                // list here is only safe because the next statement breaks out of the inner loop.
                bookmarks.remove(curBookmark);
                foundBookmark = true;
                break;
            }
            if(!foundBookmark){
                mUrlOrdered.remove(curItem);
                --orderPos;
            }
        }
        // Bookmarks no stored key claimed are appended in the order the server returned them.
        // Their keys are appended too, so mAppList and mUrlOrdered stay aligned index for index,
        // which moveApp relies on.
        for(CCC.Bookmark curBookmark : bookmarks){
            AppListItem appListItem = new AppListItem();
            appListItem.url = curBookmark.url;
            appListItem.title = curBookmark.title;
            appListItem.subTitle = curBookmark.comment;
            appListItem.id = curBookmark.id;
            appListItem.appType = AppListItem.WEB_APP;
            mAppList.add(appListItem);
            final String TempBookmarkId = curBookmark.url + curBookmark.title + curBookmark.comment;
            mUrlOrdered.add(TempBookmarkId);
        }
        // The pruned and extended order is written back even when reading it failed, so the next
        // load starts from this order.
        saveSortedUrlList(context);
    }

    /**
     * <pre>
     * Add a new  App to the App list
     *
     * @param listItem                   The app object <AppListItem> to be added
     * @param context                   relevant activity context
     * @throws Exception                when save the app to the external service failed
     * </pre>
     */
    public void addApp(AppListItem listItem, Context context)throws Exception{
        CCC.getInstance().saveWebFavorite(listItem.url, listItem.title, listItem.subTitle);
        loadAppList(context);
    }

    /**
     * <pre>
     * Translate url to SSLVPN format url.
     *
     * @param url the url to translate
     * @param context the android UI context
     * @return the translated url
     * @throws Exception
     * </pre>
     */
    public String translateURL(String url, Context context) throws Exception {
        return CCC.getInstance().translateURL(url);
    }

    /**
     * Untranslate the url.
     *
     * @param url the url to untranslate
     * @param context An Android context
     * @return The url
     * @throws Exception
     */
    public String untranslateURL(String url, Context context) throws Exception {
        // The url is Base64-encoded as UTF-8 before it is passed in. If the result contains the
        // text "null" anywhere, the original url is returned instead.
        String tempURL = CCC.getInstance().untranslateURL(CCC.b64encode(url, "UTF-8"));
        if(tempURL.contains("null")){
            tempURL = url;
        }
        return tempURL;
    }

    /**
     * <pre>
     * Remove an App from the App list.
     *
     * @param listItem                   The app object <AppListItem> to be deleted from list
     * @param context                   relevant activity context
     * @throws Exception                when deleting the app form the external service failed
     * </pre>
     */
    public void removeApp(AppListItem listItem, Context context)throws Exception{
        CCC.getInstance().deleteWebFavorite(listItem.id);
        loadAppList(context);
    }
    /**
     * <pre>
     * Change application index in application list
     *
     * @param listItem                   app whose location is to be changed in application list
     * @param newPosition                new position of app in application list
     * @param context                    relevant activity context
     * @throws CPException               when saving the ordered app list failed
     * </pre>
     */
    public void moveApp(AppListItem listItem, int newPosition, Context context)throws IOException, CPException{
        // newPosition is applied to both mAppList and mUrlOrdered, so both lists must hold the
        // same items at the same indexes. After removal the position must be within 0 to size-1,
        // or add throws IndexOutOfBoundsException.
        int currentPosition = mAppList.indexOf(listItem);
        if(newPosition!=currentPosition){
            mAppList.remove(listItem);
            mAppList.add(newPosition, listItem);
            final String TempBookmarkId = listItem.url + listItem.title + listItem.subTitle;
            mUrlOrdered.remove(TempBookmarkId);
            mUrlOrdered.add(newPosition, TempBookmarkId);
            // The in-memory order has already changed here; if saving throws CPException the lists
            // stay reordered but the file keeps the old order.
            saveSortedUrlList(context);
        }
    }

    /**
     * Get the list application list
     *
     * @return list of applications <AppListItem>
     */
    public ArrayList<AppListItem> getAppList(){
        return mAppList;
    }

    /**
     * <pre>
     * Assign a new List of apps
     *
     * @param al                         The list of apps <ArrayList>
     * </pre>
     */
    public void setAppList(ArrayList<AppListItem> al){
        // Copies the items into the existing list object, so earlier references from getAppList
        // keep working. al must not be mAppList itself.
        mAppList.clear();
        mAppList.addAll(al);
    }

    /**
     * Get the ordered url list.
     *
     * @return Ordered url list <String>
     */
    public ArrayList<String> getUrlList(){
        return mUrlOrdered;
    }
    /**
     * Set a new ordered url list and save it.
     *
     * @param al the new url list
     * @param context An Android context
     * @throws CPException
     */
    public void setUrlList(ArrayList<String>al,Context context)throws CPException{
        // Unlike setSiteList, this keeps the caller's list object, so later changes to al also
        // change the stored order in memory.
        mUrlOrdered = al;
        saveSortedUrlList(context);
    }

    /**
     * @param context An android context
     * @throws com.AlreZa.Manager.AppManager.CPException
     */
    private void saveSortedUrlList(Context context)throws CPException{
        // Each host and user pair has its own order file. For example, host "h" and user "u" give
        // "huapplist.txt".
        final String fileName = CCC.getInstance().getHost() + CCC.getInstance().getUser() + APP_LIST_FILE_NAME;
        FileOutputStream appListOutputStream;
        try{
            appListOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try{
                ObjectOutputStream objOutputStream = new ObjectOutputStream(appListOutputStream);
                objOutputStream.writeObject(mUrlOrdered);
                objOutputStream.close();
            }finally{
                appListOutputStream.close();
            }
        }catch(Exception ex){
            Logger.write( "AppManager.saveSortedUrlList: " +
                    context.getString(R.string.err_failed_to_write_ordered_app_file_msg), Logger.LOGGER_FATAL );
            // The message is the localized text; showErrorDialog shows getMessage() for a
            // CPException instead of its default message.
            throw new CPException(ex, context.getString(R.string.err_failed_to_write_ordered_app_file_msg));
        }
    }
    /**
     * @param context An android context.
     * @throws IOException, ClassNotFoundException
     */
    @SuppressWarnings("unchecked")
    private void loadSortedUrlList(Context context) throws IOException,
            ClassNotFoundException {
        final String fileName = CCC.getInstance().getHost() + CCC.getInstance().getUser() + APP_LIST_FILE_NAME;
        // Throws FileNotFoundException when no order has been saved for this host and user;
        // mUrlOrdered is only replaced after readObject succeeds.
        FileInputStream appListInputStream = context.openFileInput(fileName);
        try{
            ObjectInputStream objInputStream = new ObjectInputStream(
                    appListInputStream);
            mUrlOrdered = ((ArrayList<String>) objInputStream.readObject());
            objInputStream.close();
        }finally{
            appListInputStream.close();
        }
    }

    /** <pre>
     * Saving site list to sitelist file.
     * </pre>
     * @param context An android context.
     * @throws IOException
     */
    public void saveSiteList(Context context) throws IOException
    {
        // This overwrites the whole file with the serialized list each time.
        FileOutputStream siteListOutputStream = context.openFileOutput(SITE_LIST_FILE_NAME, Context.MODE_PRIVATE);
        try{
            ObjectOutputStream objOutputStream = new ObjectOutputStream(siteListOutputStream);
            objOutputStream.writeObject(mSiteList);
            objOutputStream.close();
        }finally{
            siteListOutputStream.close();
        }
    }

    /**
     * <pre>
     * Loading site list from sitelist file.
     * </pre>
     * @param context An android context
     * @throws IOException, ClassNotFoundException
     */
    @SuppressWarnings("unchecked")
    public void loadSiteList(Context context) throws IOException,ClassNotFoundException{
        FileInputStream siteListInputStream = context.openFileInput(SITE_LIST_FILE_NAME);
        try{
            ObjectInputStream objInputStream = new ObjectInputStream(siteListInputStream);
            mSiteList = (ArrayList<SiteListItem>)objInputStream.readObject();
            objInputStream.close();
        }finally{
            siteListInputStream.close();
        }
    }

    /**
     * @param context An android context (used for File IO)
     * @return The default site, or the first site if no matching default is stored
     */
    public SiteListItem getDefaultSite(Context context){
        // Every call reloads the site list from the file and replaces mSiteList. Any read failure
        // returns null.
        try{
            loadSiteList(context);
        }catch(IOException e){
            Logger.write( "AppManager.getDefaultSite: loadSiteList failed-IOException "+e.toString(), Logger.LOGGER_FATAL );
            return null;
        }catch(ClassNotFoundException e){
            Logger.write( "AppManager.getDefaultSite: loadSiteList failed-ClassNotFoundException", Logger.LOGGER_FATAL );
            return null;
        }

        if(mSiteList==null || mSiteList.size()==0){
            return null;
        }
        SharedPreferences settings = context.getSharedPreferences("settings_file", Context.MODE_PRIVATE);
        String defaultServName=settings.getString(DEFAULT_SITE_NAME, "");
        String defaultUserName=settings.getString(DEFAULT_USER_NAME, "");
        // Without both a stored server name and a stored user name, the first site is the default.
        // If no site matches both, the first site is returned as well.
        if(defaultServName.equals("")|| defaultUserName.equals("")){
            return mSiteList.get(0);
        }
        for(SiteListItem item : mSiteList){
            if(defaultServName.equals(item.serverName) && defaultUserName.equals(item.userName)){
                return item;
            }
        }

        return mSiteList.get(0);
    }

    /**
     * Getter method to return user name entered by the user during login
     *
     * @return User name entered by the user during login
     */
    public String GetUser() {
        // A null user is reported as a single space, the same placeholder restoreState uses for
        // missing strings.
        return CCC.getInstance().getUser() == null ? " " :
                CCC.getInstance().getUser();
    }


    /**
     * Getter method to return server name entered by the user during login
     *
     * @return Server name entered by the user during login
     */
    public String GetHost() {
        // mCurrentSite must be set before this is called; only a null server name is replaced by a
        // space.
        return mCurrentSite.serverName == null ? " " :
                mCurrentSite.serverName;
    }

    /**
     * <pre>
     * Set the site to which the user is connected to
     *
     * @param item                       The selected site <SiteListItem>
     * @param context                   relevant activity context
     * </pre>
     */
    public void SetCurrentSite(SiteListItem item, Context context) {
        // Only a non-null site is stored as the default; passing null clears the current site but
        // keeps the stored default.
        if(item!=null) {
            SharedPreferences settings = context.getSharedPreferences("settings_file", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(DEFAULT_SITE_NAME, item.serverName);
            editor.putString(DEFAULT_USER_NAME, item.userName);
            // Commit the edits!
            editor.commit();
        }
        SetCurrentSite(item);
    }
    public void SetCurrentSite( SiteListItem item ) {
        mCurrentSite = item;
    }
    public SiteListItem GetCurrentSite(){
        return mCurrentSite;
    }

    /**
     * <pre>
     * Show a predefiened error message
     *
     * @param context The current activity content
     * @param title   The error message title
     * @param msg     The error message
     * </pre>
     */
    public void showErrorDialog( Context context, String title, String msg ) {
        showErrorDialog( context, null, title, msg );
    }

    /**
     * <pre>
     * Show a message indicates the connection is too slow and kind will be slow
     *
     * @param context   The current activity content
     * @param task      The activity UI Async task reference, will used to close the task
     *                  from within the dialog.
     * </pre>
     */
    public static void showSlowConnectionDialog(Context context, final AsyncTask task) {

        new AlertDialog.Builder(context)
                .setTitle(R.string.slow_connection_title)
                .setMessage(R.string.slow_connection_msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // Passing true lets the task be interrupted if it is already running; the
                    // negative button only closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel the task
                        task.cancel(true);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create()
                .show();
    }

    /**
     * preparing error/exception dialog box to display
     *
     * @param context                   relevant activity context
     * @param exception                 It is used to get messagecode of exception occurred and message is displayed according to that messagecode
     * @param title                     title of dialog box
     * @param defaultMsg                default message to be shown in dialog box
     */
    public void showErrorDialog( Context context, Exception exception, String title, String defaultMsg ) {

        // Error codes not listed in the switch, and exceptions that are neither CCCException nor
        // CPException, show defaultMsg under the caller's title.
        String failMsg = defaultMsg;

        // Translate the CCC errors to messages
        if( exception!= null ) {
            // Only a few codes also replace the title: mobile app disabled, empty app list, and
            // the upgrade cases.
            if (exception instanceof CCC.CCCException) {
                switch (((CCC.CCCException) exception).getCode()) {
                    case MOBILEAPP_DISABLE:
                        title = context.getString(R.string.err_notification);
                        failMsg = context.getString(R.string.err_mobileapp_disabled);
                        break;
                    case UNKNOWN_HOST:
                        failMsg = context.getString(R.string.err_unknown_host_msg);
                        break;
                    case LOGIN_FAILED:
                        failMsg = context.getString(R.string.err_login_msg);
                        break;
                    case TCP_CONNECT:
                        failMsg = context.getString(R.string.err_tcp_connect_msg);
                        break;
                    case ENROLL_FAILED:
                        failMsg = context.getString(R.string.err_enroll_msg);
                        break;
                    case APPLIST_EMPTY:
                        title = context.getString(R.string.err_notification);
                        failMsg = context.getString(R.string.err_applist_empty);
                        break;
                    case NEED_AUTHENTICATION:
                        failMsg = context.getString(R.string.err_session_expired);
                        break;
                    case SERVER_REQUEST_FAILED:
                        failMsg = context.getString(R.string.err_network_error_msg);
                        break;
                    case SERVER_REQUEST:
                        failMsg = context.getString(R.string.err_network_error_msg);
                        break;
                    case UNEXPECTED:
                        failMsg = context.getString(R.string.err_operation_failed_msg);
                        break;
                    case SERVER_RESPONSE_FAILED:
                        failMsg = context.getString(R.string.err_network_error_msg);
                        break;
                    case MALFORMED_SERVER_REPLY:
                        failMsg = context.getString(R.string.err_network_error_msg);
                        break;
                    case SSL_ERR_CLOSE_CONN:
                        failMsg = context.getString(R.string.err_network_error_msg);
                        break;
                    case CERT_REVOKED:
                        failMsg = context.getString(R.string.err_revoked_cert_msg);
                        break;
                    case CERTIFICATE_REPLACEMENT_VERIFICATION_FAILED:
                        failMsg = context.getString(R.string.err_host_not_trusted_msg);
                        break;
                    case ESTABLISH_TRUST_FAILED:
                        failMsg = context.getString(R.string.err_host_not_trusted_msg);
                        break;
                    case APP_VER_UPGRADE_REQUIRED:
                        title = context.getString(R.string.err_app_upgrade_req_title);
                        failMsg = context.getString(R.string.err_app_upgrade_req_msg);
                        break;
                    case OS_VER_UPGRADE_REQUIRED:
                        title = context.getString(R.string.err_os_upgrade_req_title);
                        failMsg = context.getString(R.string.err_os_upgrade_req_msg);
                        break;
                    case APP_VER_UPGRADE_RECOMMENDED:
                        title = context.getString(R.string.err_app_upgrade_recom_title);
                        failMsg = context.getString(R.string.err_app_upgrade_recom_msg);
                        break;
                    case OS_VER_UPGRADE_RECOMMENDED:
                        title = context.getString(R.string.err_os_upgrade_recom_title);
                        failMsg = context.getString(R.string.err_os_upgrade_recom_msg);
                        break;
                }
            } else if (exception instanceof CPException) {
                failMsg = ((CPException)exception).getMessage();
            }
        }
        // The dialog cannot be cancelled, so the user must press OK to close it.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(failMsg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }

    /**
     * <pre>
     * This function is used to backup the app list items
     * </pre>
     */
    public void backupAppList()
    {
        // These are shallow copies: the lists are new, but the AppListItem objects are shared with
        // mAppList.
        mBackupAppList = new ArrayList<AppListItem>(mAppList);
        mBackupUrlOrdered = new ArrayList<String>(mUrlOrdered);
    }

    /**
     * <pre>
     * This function is used to restore the app list items
     * </pre>
     */
    public void restoreBackedUpAppList(){
        if(mBackupAppList==null || mBackupUrlOrdered==null)
            return;
        // The backup is copied into the current list objects rather than swapped in, so references
        // from getAppList and getUrlList see the restored items.
        mAppList.clear();
        mUrlOrdered.clear();
        mAppList.addAll(mBackupAppList);
        mUrlOrdered.addAll(mBackupUrlOrdered);
    }

    public SiteListItem getmCurrentSite(){
        return mCurrentSite;
    }

    public static class CPException extends Exception{
        /**
         * The constructor is package-private, so only code in this package can create a
         * CPException; the given message becomes getMessage().
         */
        CPException(Exception e, String newMessage) {
            super(newMessage,e);
        }
    }

}
