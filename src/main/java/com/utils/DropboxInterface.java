/*
 * Connects a Cocos2d-x native game layer to the Dropbox Sync API on Android. It links the user's
 * account, then lists, uploads, checks, shares and downloads small files in one app folder, and it
 * can also resolve a redirect link. Each long operation runs on its own thread and is tracked as a
 * DropboxTask in mTasks. When it finishes, a private *Cb method removes the task and posts the
 * result to a native callback on the GL thread. A scheduler started by init calls updateTasks
 * every 2 seconds to end tasks older than 90 seconds and report them as failed. Callers must call
 * init with an activity before initParams, then forward the activity's lifecycle calls and
 * onActivityResult.
 */
package com.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountInfo;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileStatus;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.talrevex.utils.DeviceAndSystem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * All callers share the single instance from getInstance. Its synchronized methods lock that
 * instance, so starting a task, the timeout pass and the callback bookkeeping on mTasks never
 * overlap.
 */
public class DropboxInterface {
    
    /**
     * Both values are in milliseconds. A task older than 90000 ms is treated as hung by
     * updateTasks, and PERIOD is how often that check runs.
     */
    private static final int TIME_OUT = 90000;
    private static final int PERIOD = 2000;
    /**
     * This prefix is joined to the folder name in initParams. The name "Saves" gives "Apps/Saves",
     * which the workers turn into the path "/Apps/Saves".
     */
    private static String FOLDER_PARENT = "Apps/";
    private static final int START_SCHEDULE_DELAY = 500;
    /**
     * Passed to startLink. onActivityResult acts only on results that carry this request code.
     */
    public final static int REQUEST_LINK_TO_DBX = 5544;
    
    /**
     * These result codes share one int channel with the ERR codes below when they are passed to
     * the native callbacks, so all the values must stay distinct.
     */
    private static final int RESULTS_OK = 1;
    private static final int PENDING_STATUS = 2;
    private static final int RESULTS_FILE_DOESNT_EXISTS = 3;
    
    /**
     * Stored in DropboxTask.mID. updateTasks and the callbacks match on these ids to choose the
     * failure report and the entry to remove.
     */
    private static final int TASK_LIST_FILES = 0;
    private static final int TASK_UPLOAD_FILE = 1;
    private static final int TASK_IS_FILE_EXISTS = 2;
    private static final int TASK_GET_DPURL = 3;
    private static final int TASK_DOWNLOAD_FILE = 4;
    
    private static final int ERR_CODE_CANNOT_CREATE_FILE = 100;
    private static final int ERR_CODE_CANNOT_OPEN_FILE = 101;
    private static final int ERR_CODE_CANNOT_WRITE_DATA = 102;
    private static final int ERR_CODE_UPLOAD_FAILED = 103;
    private static final int ERR_CODE_DBX_SYNCING = 104;
    private static final int ERR_CODE_DBX_ACC_LINK_FAILED = 105;
    private static final int ERR_CODE_LIST_FILE_FAILED = 106;
    private static final int ERR_CODE_INVALID_FILE_SIZE = 107;
    private static final int ERR_CODE_OTHER = 108;
    
    /**
     * FILE_LIST_MAX_SIZE caps the match counter in listFiles. listFiles reads files of at most
     * FILE_SIZE_LIMIT_IN_BYTES bytes, and uploads must be strictly smaller than it.
     */
    private static final int FILE_LIST_MAX_SIZE = 100;
    private static final int FILE_SIZE_LIMIT_IN_BYTES = 20000;
    
    /**
     * Set by init. initParams and linkAccount leave the account manager alone while this is null.
     */
    public Activity activity = null;

    /**
     * Runs updateTasks periodically on one thread. onDestroy shuts it down, and init replaces it
     * when it is shut down.
     */
    private ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
    
    private static DropboxInterface _instance = null;
    /**
     * Built in initParams. It stays null until initParams runs with an activity set, and while it
     * is null, linkAccount reports a link failure.
     */
    private DbxAccountManager mDbxAcctMgr;
    // Callers, workers and the scheduler all reach it, so only synchronized methods touch it.
    private ArrayList<DropboxTask> mTasks = new ArrayList<DropboxTask>();
    
    /**
     * Relative path used by every worker. A "/" is put in front of it before the DbxPath is built.
     */
    private String mAppFolderName = "";
    private String mAppKey = ""; 
    private String mAppSecret = ""; 
    
    /**
     * One static busy flag per guarded operation. A call sets its flag before starting its worker,
     * and the flag is cleared by the worker's finish path or by updateTasks on timeout.
     */
    private static boolean sListFileStarted = false;
    private static boolean sUploadFileStarted = false;
    private static boolean sFileExistsStarted = false;
    
    private boolean mIsDebugMode = false;
    /**
     * Cached link state. The list, upload, exists, share and account-name calls check it before
     * touching the account. linkAccount, onActivityResult, logout and the account listener keep it
     * current.
     */
    private boolean mUserAccLinked = false;
    private boolean mNotSyncYet = true;
    
    /**
     * Set once initParams runs. Link and logout results are sent to native code only after that.
     */
    private boolean mNativeInited = false;
    
    public static DropboxInterface getInstance(){
        if(_instance == null){
            _instance = new DropboxInterface();
        }
        return _instance;
    }
    
    private void _log(String msg) {
        if (mIsDebugMode) {
            Log.i("game","DropboxInterface - " + msg);
        }
    }
    
    /**
     * Stores the credentials and builds the account manager, using the activity set by init. If an
     * account is already linked, it records the link state and registers the account listener. An
     * exception is only logged, which can leave mDbxAcctMgr null.
     */
    public void initParams(String AppKey, String AppSecret, String appFolderName){
        mNativeInited = true;
        
        // With a folder name "Game" this stores "Apps/Game".
        mAppFolderName = FOLDER_PARENT + appFolderName;
        mAppKey = AppKey;
        mAppSecret = AppSecret;
        _log("initParams");
        
        if (activity != null) {
            try {
                mDbxAcctMgr = DbxAccountManager.getInstance(activity.getApplicationContext(),
                        mAppKey, mAppSecret);
                if (mDbxAcctMgr != null && mDbxAcctMgr.hasLinkedAccount()) {
                    DbxAccount acct = mDbxAcctMgr.getLinkedAccount();
                    mUserAccLinked = (acct != null && acct.isLinked()) ? true : false;
                    addAccountListener();
                }
            } catch(Exception exp) {
                _log("initParams - exp: " + exp.toString());
            }
        }
    }
    
    /**
     * Stores the activity and replaces a shut-down scheduler. From the UI thread it schedules
     * updateTasks after 500 ms and then every 2000 ms.
     */
    public void init(Activity act){
        activity = act;
        if (mScheduler.isShutdown())
            mScheduler = Executors.newScheduledThreadPool(1);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Runnable runnable = new Runnable() {
                             public void run() {
                                 updateTasks();
                             }
                        };
                        mScheduler.scheduleAtFixedRate(runnable, START_SCHEDULE_DELAY, PERIOD,
                                TimeUnit.MILLISECONDS);
                    }catch(Exception ex) {
                        
                    }
                }
            });
        }
    }
    
    /**
     * Finds the first task older than TIME_OUT, interrupts its thread and removes it. It then
     * sends the failure result for that task's kind and clears the matching busy flag where one
     * exists. The break stops the scan after one task, so several overdue tasks are cleared one
     * per 2-second pass.
     */
    public synchronized void updateTasks(){
        for (int i = 0; i < mTasks.size(); ++i) {
            if (mTasks.get(i).isTimedOut()) {
                int id = mTasks.get(i).mID;
                mTasks.get(i).interrupt();
                mTasks.remove(i);
                
                switch(id){
                case TASK_LIST_FILES:
                    onListFilesFinishedCb(null, ERR_CODE_LIST_FILE_FAILED);
                    sListFileStarted = false;
                    break;
                case TASK_UPLOAD_FILE:
                    onUploadFileCb(ERR_CODE_UPLOAD_FAILED, false);
                    sUploadFileStarted = false;
                    break;
                case TASK_IS_FILE_EXISTS:
                    onExistFileCb(ERR_CODE_OTHER);
                    sFileExistsStarted = false;
                    break;
                case TASK_GET_DPURL:
                    onRedirectLinkCb("");
                    break;
                case TASK_DOWNLOAD_FILE:
                    // This empty item, with no name, no data and time 0, is the same failure value
                    // that download sends.
                    onFileDownloadedCb(new DropboxFileItem("", new byte[0], 0));
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Returns RESULTS_OK when an account is already linked. Returns PENDING_STATUS after launching
     * the link screen, whose outcome arrives later through onActivityResult. Returns
     * ERR_CODE_DBX_ACC_LINK_FAILED when there is no activity, no account manager, or an exception.
     */
    public int linkAccount(){
        int res = ERR_CODE_DBX_ACC_LINK_FAILED;
        _log("linkAccount - @1");
        if (activity != null) {
            try {
                if (mDbxAcctMgr != null) {
                    if (!mDbxAcctMgr.hasLinkedAccount()) {
                        _log("linkAccount - startLink");
                        mDbxAcctMgr.startLink(activity, REQUEST_LINK_TO_DBX);
                        res = PENDING_STATUS;
                    }else {
                        DbxAccount acct = mDbxAcctMgr.getLinkedAccount();
                        mUserAccLinked = (acct != null && acct.isLinked()) ? true : false;
                        addAccountListener();
                        res = RESULTS_OK;
                    }
                }else {
                    _log("WARNING - DbxAccountManager is null!");
                }
                
            } catch (Exception e) {
                _log("exception - " + e.toString());
            }
        }

        return res;
    }
    
    /**
     * Unlinks only when an account is linked. It clears the cached flag and removes the listener
     * in every case.
     */
    public void logout() {
        if (mDbxAcctMgr != null && mDbxAcctMgr.hasLinkedAccount()) {
            mDbxAcctMgr.unlink();
        }
        mUserAccLinked = false;
        removeAccountListener();
    }
    
    /**
     * Asks the account manager directly, unlike the other methods, which rely on the cached
     * mUserAccLinked.
     */
    public boolean hasLinkedAcc() {
        if (mDbxAcctMgr != null && mDbxAcctMgr.hasLinkedAccount()) {
            return true;
        }
        return false;
    }
    
    /**
     * Lists the files in the app folder whose names begin with filter, reads the ones within the
     * size limit, and delivers them through onListFilesCallback. Both skip and max count matching
     * files from the first one. With skip 2 and max 5, matches 3 to 5 are opened, and the loop
     * stops at the sixth.
     */
    public synchronized void listFiles(String filter, int skip, int max) {
        _log("Try to List files -1 ");
        if (!mUserAccLinked) {
            onListFilesFinishedCb(null, ERR_CODE_DBX_ACC_LINK_FAILED);
            return;
        }
        
        if (sListFileStarted) {
            onListFilesFinishedCb(null, ERR_CODE_LIST_FILE_FAILED);
            return;
        }
        
        sListFileStarted = true;
        final int _skip = skip;
        final int _max = max;
        final String _filter = filter;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String folderName = "/" + mAppFolderName;
                _log("Try to List files -2 ");
                try {
                    DbxPath folderPath = new DbxPath(folderName);
                    DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
                    List<DbxFileInfo> infos = dbxFs.listFolder(folderPath);

                    _log("List files - count: " + infos.size());
                    ArrayList<DropboxFileItem> files = 
                            new ArrayList<DropboxFileItem>();
                    int counter = 0;

                    for (DbxFileInfo fInfo : infos) {
                        // Folders are skipped before counting, so they never use up skip or max.
                        if (fInfo.isFolder) {
                            continue;
                        }
                        
                        // indexOf must return 0, so only names that start with the filter pass. A
                        // name that holds the filter somewhere else is skipped.
                        if (fInfo.path.getName().indexOf(_filter) != 0) {
                            continue;
                        }
                        
                        // When max is above 100, this stops the loop once 101 matches have been
                        // counted.
                        if (counter > FILE_LIST_MAX_SIZE) {
                            break;
                        }
                        
                        if( counter >= _max){
                            break;
                        }
                        
                        ++counter;
                        // The counter is raised before this test, so the first skip matches are
                        // counted but never opened.
                        if (counter > _skip) {
                            // The size is narrowed to int. The limit check below keeps only files
                            // of 1 to 20000 bytes.
                            int fsize = (int)fInfo.size;
                            DbxFile xFile = null;
                            try{
                                _log("List files - open - 1");
                                
                                xFile = dbxFs.open(fInfo.path);
                                // When there is a network connection and the server has a newer
                                // version, update() fetches it. The inner loop then polls every
                                // 250 ms while a download is pending. Errors here are only logged,
                                // and reading continues with xFile as it is.
                                if (xFile != null && 
                                        DeviceAndSystem.getInstance().isActiveNetworkConnection()) {
                                    DbxFileStatus fileStatus = xFile.getNewerStatus();
                                    if (fileStatus != null && 
                                        (!fileStatus.isLatest)) {
                                        try {
                                            do {
                                                xFile.update();
                                                while (xFile.getNewerStatus().
                                                        pending == 
                                                        DbxFileStatus.PendingOperation.DOWNLOAD) {
                                                    Thread.sleep(250);
                                                }
                                                
                                            }while (fileStatus.isLatest);
                                        } catch (Exception dBException) {
                                            _log("Error while getting newer Status !, Error = " + dBException.toString());
                                        } 
                                    }
                                }
                                byte[] datas = null;
                                _log("List files - open - 2");

                                // Files of size 0 or above FILE_SIZE_LIMIT_IN_BYTES are left out
                                // of the result entirely rather than sent with empty data. A file
                                // whose read stream is null is still added, with null data.
                                if (xFile != null && (fsize > 0) && (fsize <= FILE_SIZE_LIMIT_IN_BYTES)) {
                                    _log("List files - open - 3");

                                    FileInputStream fis = xFile.getReadStream();
                                    _log("List files - open - 4");

                                    if (fis != null) {
                                        datas = new byte[fsize];
                                        _log("List files - open - 5");
                                        fis.read(datas, 0, fsize);
                                        _log("List files - open - 6");
                                        fis.close();
                                    }
                                    files.add(new DropboxFileItem(fInfo.path.getName(), datas, 
                                            fInfo.modifiedTime.getTime()));
                                }
                                
                                if (xFile != null) {
                                    xFile.close();
                                }
                                _log("List files - open - 7");
                                
                            }catch(Exception e){
                                _log("listFiles failed - exception/open - " + e.toString());
                            }  
                            _log("List files - " + fInfo.path.getName() + " " + fsize + " " +
                                    fInfo.modifiedTime.getTime());
                        }
                    }

                    onListFilesFinishedCb(files.toArray(new DropboxFileItem[files.size()]), 
                            RESULTS_OK);
                    // The flag is cleared only after the result has been posted, so a new list
                    // request made in between is rejected as busy.
                    sListFileStarted = false;
                    return;

                } catch (Exception e) {
                    _log("listFiles failed - exception - " + e.toString());
                }
                // Reached only when the folder listing itself or the file-system setup threw.
                onListFilesFinishedCb(null, ERR_CODE_LIST_FILE_FAILED);
                sListFileStarted = false;
            }
        });
        mTasks.add(new DropboxTask(t, TASK_LIST_FILES));
        t.start();
    }
    
    /**
     * Returns the share link for fileName in the app folder, cut just before the last "?dl=".
     * Returns null when the account is unlinked or on any exception. That includes a link with no
     * "?dl=", because substring(0, -1) throws and the exception is caught.
     */
    public String shareFile(String fileName) {
        String s = null;
        if (!mUserAccLinked) {
            return s;
        }
        
        String folderName = "/" + mAppFolderName;
        try {
            DbxPath folderPath = new DbxPath(folderName);
            DbxPath fullPath = new DbxPath(folderPath, fileName);
            //short url
            URL url = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount()).fetchShareLink(fullPath, false);
            
            if (url != null) {
                String newURL = url.toString(); 
                int lstIdx = newURL.lastIndexOf("?dl=");
                s = newURL.substring(0, lstIdx);
                _log("File is shared: " + s);
            }
        } catch (Exception e) {
            _log("shareFile - Exception " + e.toString());
        }
        return s;
    }
    
    /**
     * Returns the linked account's display name in upper case. Returns null when unlinked, when no
     * account info is available, or on an exception.
     */
    public String getAccountName() {
        String s = null;
        if (mUserAccLinked) {
            try {
                DbxAccountInfo daInfo = mDbxAcctMgr.getLinkedAccount().getAccountInfo();
                if (daInfo != null) {
                    _log("getAccountName() - " + daInfo.displayName);
                    s = daInfo.displayName.toUpperCase();
                }
            } catch (Exception e) {
                _log("Exception - " + e.toString());
            }
        }
        return s;
    }
    
    /**
     * Writes data to fileName in the app folder on a worker thread, creating the file if it is
     * missing, and reports through onUploadFileCallback. The busy-or-offline rejection uses the
     * two-argument callback with false. The unlinked rejection and every worker result use the
     * one-argument form.
     */
    public synchronized void uploadFile(String fileName, final byte[] data) {
        if (!mUserAccLinked) {
            onUploadFileCb(ERR_CODE_DBX_ACC_LINK_FAILED);
            return;
        }
        
        final String _fileName = fileName;
        if (sUploadFileStarted ||  
                (!DeviceAndSystem.getInstance().isActiveNetworkConnection())) {
            onUploadFileCb(ERR_CODE_UPLOAD_FAILED, false);
            return;
        }

        sUploadFileStarted = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String folderName = "/" + mAppFolderName;
                _log("UploadFile - " + data.length);
                // Accepts 1 to 19999 bytes. Empty data, or 20000 bytes or more, is reported as
                // ERR_CODE_INVALID_FILE_SIZE.
                if (data.length == 0 || data.length >= FILE_SIZE_LIMIT_IN_BYTES) {
                    onUploadFileCb(ERR_CODE_INVALID_FILE_SIZE);
                    return;
                }
                
                try {
                    DbxPath folderPath = new DbxPath(folderName);
                    DbxPath fullPath = new DbxPath(folderPath, _fileName);
                    DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
                    DbxFile fileToUpload = null;
                    
                    //check file
                    int fStatus = 0;
                    
                    // fStatus stays 0 when the file opened. It becomes -1 when the library
                    // reported the file not found, and -999 for a null file or any other
                    // DbxException.
                    try {
                        fileToUpload = dbxFs.open(fullPath);
                        if (fileToUpload == null) {
                            fStatus = -999;//unexpected 
                        }
                    } catch (DbxException e) {
                        if (e instanceof DbxException.NotFound) {
                            fStatus = -1;
                        }else{
                            fStatus = -999;//unexpected 
                        }
                    }
                    
                    
                    // The file is created when it was reported not found or exists() says it is
                    // absent. Otherwise, a negative status means the existing file could not be
                    // opened: it is closed if held, and the upload fails with
                    // ERR_CODE_CANNOT_OPEN_FILE.
                    if (fStatus ==  -1 || !(dbxFs.exists(fullPath))) {
                        fileToUpload = createFile(fullPath);
                        if (fileToUpload == null) {
                            onUploadFileCb(ERR_CODE_CANNOT_CREATE_FILE);
                            return;
                        }
                        _log("UploadFile - new file created");
                    }else {
                        if (fStatus < 0) {
                            if (fileToUpload != null) {
                                fileToUpload.close();
                            }
                            onUploadFileCb(ERR_CODE_CANNOT_OPEN_FILE);
                            return;
                        }
                    }

                    FileOutputStream fos = fileToUpload.getWriteStream();
                    boolean written = false;
                    // The finally block runs on every exit from this try, including the returns
                    // inside it. It flushes and closes the stream and closes the file. Only a
                    // completed write triggers the update and success callbacks.
                    try {
                        if (fos != null) {
                            fos.write(data, 0, data.length);
                            written = true;
                        }else {
                            onUploadFileCb(ERR_CODE_CANNOT_WRITE_DATA);
                            return;
                        }
                    }catch(Exception e) {
                        if (fos != null) {
                            fos.close();
                        }
                        fileToUpload.close();

                        _log("uploadFile - Exception - " + e.toString());
                        onUploadFileCb(ERR_CODE_UPLOAD_FAILED);
                        return;
                    }finally {
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }
                        _log("File uploaded - " + _fileName);
                        fileToUpload.close();
                        // A failed write has already been reported above.
                        if (written) {
                            onFilesUpdatedCb();
                            onUploadFileCb(RESULTS_OK);
                            try {
                                // Blocks this worker until the sync finishes. Success has already
                                // been reported, so a sync error only changes mNotSyncYet.
                                dbxFs.syncNowAndWait();
                            } catch (Exception dBException) {
                                mNotSyncYet = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any other failure, such as the file system being unavailable, is reported as
                    // ERR_CODE_UPLOAD_FAILED.
                    _log("File uploaded failed - exception - " + e.toString());
                    onUploadFileCb(ERR_CODE_UPLOAD_FAILED);
                }
            }
        });
        mTasks.add(new DropboxTask(t, TASK_UPLOAD_FILE));
        t.start();
    }
    
    /**
     * Creates the file on the linked account's file system. Returns null on an exception, which
     * uploadFile reports as ERR_CODE_CANNOT_CREATE_FILE.
     */
    private DbxFile createFile(DbxPath fullPath) {
        DbxFile file = null;
        try {
            DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
            file = dbxFs.create(fullPath);
            _log("File: " + fullPath.getName() + " is created!");
        } catch (Exception e) {
            _log("createFile - Exception : " + e.toString());
        }
        return file;
    }
    
    /**
     * Checks whether fileName exists in the app folder. Reports RESULTS_OK or
     * RESULTS_FILE_DOESNT_EXISTS, or ERR_CODE_OTHER on an exception or when a check is already
     * running.
     */
    public synchronized void isFileExists(String fileName) {
        if (!mUserAccLinked) {
            onExistFileCb(ERR_CODE_DBX_ACC_LINK_FAILED);
            return;
        }
        
        if (sFileExistsStarted) {
            onExistFileCb(ERR_CODE_OTHER);
            return;
        }

        sFileExistsStarted = true;
        final String _fileName = fileName;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String folderName = "/" + mAppFolderName;
                try {
                    DbxPath folderPath = new DbxPath(folderName);
                    DbxPath fullPath = new DbxPath(folderPath, _fileName);
                    DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());

                    int fStatus = 0;
                    // The open probe runs only when there is a network connection. Offline,
                    // fStatus stays 0 and the answer depends on exists() alone.
                    if (DeviceAndSystem.getInstance().isActiveNetworkConnection()) {
                        try {
                            DbxFile file = dbxFs.open(fullPath);
                            if (file == null) {
                                fStatus = -999;//unexpected case 
                            } else {
                                file.close();
                            }
                        } catch (DbxException e) {
                            if (e instanceof DbxException.NotFound) {
                                fStatus = -1;
                            } else {
                                fStatus = -999;//unexpected case
                            }
                        }
                    }

                    _log("isFileExists - " + ((dbxFs.exists(fullPath) && (fStatus != -1))) + " " + 
                            fullPath.toString());
                    // The file counts as present only when exists() is true and the open
                    // succeeded. Statuses -1 and -999 both give RESULTS_FILE_DOESNT_EXISTS.
                    onExistFileCb((dbxFs.exists(fullPath) && (fStatus == 0))
                                    ? RESULTS_OK
                                    : RESULTS_FILE_DOESNT_EXISTS);
                    sFileExistsStarted = false;

                } catch (Exception e) {
                    sFileExistsStarted = false;
                    onExistFileCb(ERR_CODE_OTHER);
                }
            }
        });
        mTasks.add(new DropboxTask(t, TASK_IS_FILE_EXISTS));
        t.start();
    }
    
    /**
     * Resolves one redirect hop of shortenedURL and posts the target. Posts "" when offline, when
     * no Location header came back, or on any exception. Unlike list, upload and exists, no busy
     * flag stops several of these from running at once.
     */
    public synchronized void getDPURL(final String shortenedURL) {
        if (!DeviceAndSystem.getInstance().isActiveNetworkConnection()) {
            onRedirectLinkCb("");
            return;
        }
        
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String s = "";
                try {
                    HttpParams httpParameters = new BasicHttpParams();
                    // Redirect following is turned off, so the first response is returned as is,
                    // and its Location header names the target.
                    HttpClientParams.setRedirecting(httpParameters, false);
                    HttpClient httpClient = new DefaultHttpClient(httpParameters);
                    HttpGet httpget = new HttpGet(shortenedURL);
                    HttpContext context = new BasicHttpContext();
                    HttpResponse response = httpClient.execute(httpget, context);
                    Header[] loc = response.getHeaders("Location");
                    if(loc.length > 0){
                        // If the header appears more than once, the last value is used.
                        s =  loc[loc.length-1].getValue();
                    }
                    Log.i("game", "Location - " + s);
                    onRedirectLinkCb(s);
                }catch (Exception e) {
                    onRedirectLinkCb("");
                }
            }
        });
        mTasks.add(new DropboxTask(t, TASK_GET_DPURL));
        t.start();
    }
    
    /**
     * Fetches link through plain URL streams into memory and posts the bytes as an unnamed
     * DropboxFileItem with time 0. A null link or any failure posts the empty item instead.
     */
    public synchronized void download(String link) {
        final String remotePath = link;
        if (link == null) {
            onFileDownloadedCb(new DropboxFileItem("", new byte[0], 0));
            return;
        }
        
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                
                boolean wasOk = false;
                BufferedInputStream in = null;
                ByteArrayOutputStream out = null;
                try {
                    URL url = new URL(remotePath);
                    
                    URLConnection connection = url.openConnection();
                    
                    // The content length is only logged. The read loop does not depend on it, so a
                    // missing length (-1) still downloads.
                    int fileLength = connection.getContentLength();
                    if (fileLength < 0) {
                        _log("Could not get the file size");
                    } else {
                        _log("File size: " + fileLength);
                    }

                    in = new BufferedInputStream(url.openStream());
                    out = new ByteArrayOutputStream();
                    byte[] data = new byte[1024];
                    int count;
                    double sumCount = 0;
                    // Reads in 1024-byte chunks until end of stream. The whole body is held in
                    // memory, with no size cap.
                    while ((count = in.read(data, 0, 1024)) != -1) {
                        out.write(data, 0, count);
                        sumCount += count;
                    }
                    _log("sumCount - " + sumCount);
                    
                } catch (MalformedURLException e) {
                    // A malformed URL leaves out null, so the finally block posts nothing and the
                    // empty item below is sent instead.
                    _log("MalformedURLException ex - " + e.toString());
                     
                }catch (IOException e2) {
                    _log("IOException ex2 - " + e2.toString());
                    // What was read before the error is not the whole file, so it is dropped.
                    out = null;
                }finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ex3) {
                            _log("IOException ex3 - " + ex3.toString());
                        }
                    }
                    
                    if (out != null) {
                        try {
                            // wasOk is set before the callback, so the empty fallback below is
                            // skipped even if close throws.
                            wasOk = true;
                            onFileDownloadedCb(new DropboxFileItem("", out.toByteArray(), 0));
                            out.close();
                            
                        } catch (IOException ex4) {
                            _log("IOException ex4 - " + ex4.toString());
                        }
                    }
                }
                
                // Covers a malformed URL and an IOException, both of which leave out null.
                if (!wasOk) {
                    onFileDownloadedCb(new DropboxFileItem("", new byte[0], 0));
                }
            }
        });
        mTasks.add(new DropboxTask(t, TASK_DOWNLOAD_FILE));
        t.start();
    }
    
    /**
     * Sends a link failure to native code through the same gated path as a successful link.
     */
    private void linkTODBXFailed() {
        onLinkedTODBXCb(ERR_CODE_DBX_ACC_LINK_FAILED);
    }
    
    
    /**
     * Removes the first tracked download task and posts the item to onFileDownloadFinished on the
     * GL thread. Without a Cocos2dx activity, the task is still removed but the result is not
     * delivered.
     */
    private synchronized void onFileDownloadedCb (DropboxFileItem file) {
        _log("onFileDownloadedCb - ");
        for (int i = 0; i < mTasks.size(); ++i) {
            if (mTasks.get(i).mID == TASK_DOWNLOAD_FILE) {
                mTasks.remove(i);
                break;
            }
        }
        
        if (Cocos2dxActivity.getActivity() != null) {
            final DropboxFileItem _file = file;
            Cocos2dxActivity.getActivity().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onFileDownloadFinished(_file);
                }
            });
        }
    }
    
    /**
     * Tells native code that the folder contents changed. It is called after a successful upload
     * and from the path listener.
     */
    private void onFilesUpdatedCb() {
        if (Cocos2dxActivity.getActivity() != null) {
            Cocos2dxActivity.getActivity().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onFilesUpdated();
                }
            });
        }
    }
    
    /**
     * The one-argument form clears sUploadFileStarted. The two-argument form with false leaves it
     * set, and the running upload's task tracked; that form is used when rejecting a second
     * upload, so the first stays marked as running.
     */
    private void onUploadFileCb(int res) {
        onUploadFileCb(res, true);
    }
    
    /**
     * needFalse controls both the flag reset and the task removal. Because it is part of the loop
     * condition, passing false skips the scan entirely.
     */
    private synchronized void onUploadFileCb(int res, boolean needFalse) {
        _log("onUploadFileCb");
        if (needFalse) {
            sUploadFileStarted = false;
        }
        
        for (int i = 0; needFalse && i < mTasks.size(); ++i) {
            if (mTasks.get(i).mID == TASK_UPLOAD_FILE) {
                mTasks.remove(i);
                break;
            }
        }
        
        // The result is posted to the GL thread, so native code receives it after this method
        // returns and outside this lock.
        if (Cocos2dxActivity.getActivity() != null) {
            final int _res = res;
            Cocos2dxActivity.getActivity().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onUploadFileCallback(_res);
                }
            });
        }
    }
    
    /**
     * Removes the first TASK_GET_DPURL entry and posts the resolved string, which may be empty, to
     * native code.
     */
    private synchronized void onRedirectLinkCb(String res) {
        _log("onRedirectLinkCb");
        
        for (int i = 0; i < mTasks.size(); ++i) {
            if (mTasks.get(i).mID == TASK_GET_DPURL) {
                mTasks.remove(i);
                break;
            }
        }
        
        if (Cocos2dxActivity.getActivity() != null) {
            final String _res = res;
            Cocos2dxActivity.getActivity().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onRedirectLinkCallback(_res);
                }
            });
        }
    }
    
    /**
     * Removes the first TASK_IS_FILE_EXISTS entry and posts the status code to native code.
     */
    private synchronized void onExistFileCb(int res) {
        _log("onExistFileCb");
        
        //remove 
        for (int i = 0; i < mTasks.size(); ++i) {
            if (mTasks.get(i).mID == TASK_IS_FILE_EXISTS) {
                mTasks.remove(i);
                break;
            }
        }
        
        if (Cocos2dxActivity.getActivity() != null) {
            final int _res = res;
            Cocos2dxActivity.getActivity().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onExistFileCallback(_res);
                }
            });
        }
    }
    
    /**
     * Link results reach native code only after initParams has set mNativeInited. Earlier results
     * are dropped.
     */
    private void onLinkedTODBXCb(int res) {
        if (mNativeInited) {
            _log("onLinkedTODBXCb");
            if (Cocos2dxActivity.getActivity() != null) {
                final int _res = res;
                Cocos2dxActivity.getActivity().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        onLinkedTODBX(_res);
                    }
                });
            }
        }
    }
    
    /**
     * Like onLinkedTODBXCb, this reports only after initParams has run and while a Cocos2dx
     * activity exists.
     */
    private void onLogoutFromDBXCb() {
        if (mNativeInited) {
            _log("onLogoutFromDBX");
            if (Cocos2dxActivity.getActivity() != null) {
                Cocos2dxActivity.getActivity().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        onLogoutFromDBX();
                    }
                });
            }
        }
    }
    
    /**
     * files is null on every failure path. Native code tells success from failure by the code
     * passed with it.
     */
    private synchronized void onListFilesFinishedCb(DropboxFileItem[] files, int res) {
        _log("onListFilesFinishedCb - ");
        
        //remove 
        for (int i = 0; i < mTasks.size(); ++i){
            if(mTasks.get(i).mID == TASK_LIST_FILES){
                mTasks.remove(i);
                break;
            }
        }
        
        if (Cocos2dxActivity.getActivity() != null) {
            final DropboxFileItem[] _files = files;
            final int _res = res;
            Cocos2dxActivity.getActivity().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onListFilesCallback(_files, _res);
                }
            });
        }
    }
    
    /**
     * Removes the listener before adding it, so repeated calls from initParams, linkAccount,
     * onResume and onActivityResult do not stack registrations.
     */
    private void addAccountListener() {
        removeAccountListener();
        if (mDbxAcctMgr != null) {
            mDbxAcctMgr.addListener(mAccountListener);
        }
    }
    
    private void removeAccountListener() {
        if (mDbxAcctMgr != null) {
            mDbxAcctMgr.removeListener(mAccountListener);
        }
    }
    
    /**
     * Every exception is swallowed, including one caused by having no linked account.
     */
    private void removePathListener() {
        if (mDbxAcctMgr != null) {
            try {
                DbxFileSystem fs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
                if (fs != null) {
                    String folderName = "/" + mAppFolderName;
                    DbxPath folderPath = new DbxPath(folderName);
                    fs.removePathListener(mChangeListener, folderPath, 
                            DbxFileSystem.PathListener.Mode.PATH_OR_CHILD);
                }
            } catch (Exception e) {}
        }
    }
    
    /**
     * Watches the app folder and its children. Each change reaches native code through
     * onFilesUpdatedCb.
     */
    private void addPathListener() {
        if (mDbxAcctMgr != null) {
            try {
                DbxFileSystem fs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
                if (fs != null) {
                    String folderName = "/" + mAppFolderName;
                    DbxPath folderPath = new DbxPath(folderName);
                    fs.addPathListener(mChangeListener, folderPath, 
                            DbxFileSystem.PathListener.Mode.PATH_OR_CHILD);
                }
            } catch (Exception e) {}
        }
    }
    
    /**
     * The path listener is registered only between onStart and onStop.
     */
    public void onStart() {
        _log("onStart");
        addPathListener();
    }
    
    public void onStop() {
        _log("onStop");
        removePathListener();
    }
    
    /**
     * Re-registers the listener and replays the current account through it. A link or unlink that
     * happened while paused then updates mUserAccLinked and, if unlinked, reports a logout.
     */
    public void onResume() {
        _log("onResume");
        if (mDbxAcctMgr != null) {
            addAccountListener();
            mAccountListener.onLinkedAccountChange(mDbxAcctMgr, mDbxAcctMgr.getLinkedAccount());
        }
    }
    
    /**
     * A shut-down scheduler rejects new schedules, so a later init on the same singleton makes a
     * new one.
     */
    public void onDestroy() {
        _log("onDestroy");
        removeAccountListener();
        
        if (mScheduler != null) {
            mScheduler.shutdown();
        }
    }
    
    /**
     * Handles the result of the link screen started by linkAccount. RESULT_OK marks the account
     * linked and reports RESULTS_OK, and any other result code reports
     * ERR_CODE_DBX_ACC_LINK_FAILED. Other request codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == REQUEST_LINK_TO_DBX) {
            if (resultCode == Activity.RESULT_OK) {
                mUserAccLinked = true;
                _log("User account has been linked with the App");
                addAccountListener();
                onLinkedTODBXCb(RESULTS_OK);
            } else {
                linkTODBXFailed();
                
            }
        }
    }
    
    /**
     * Implemented in native code. Each one is called from a runnable posted to the Cocos2d-x GL
     * thread.
     */
    public native void onFileDownloadFinished(DropboxFileItem file);
    public native void onLinkedTODBX(int res);
    public native void onLogoutFromDBX();
    public native void onListFilesCallback(DropboxFileItem[] file, int code);
    public native void onRedirectLinkCallback(String URL);
    public native void onUploadFileCallback(int res);
    public native void onExistFileCallback(int res);
    public native void onFilesUpdated();

    /**
     * Treats the account as linked only when it is non-null, linked, and the manager also has a
     * linked account. Otherwise it clears the flag and reports a logout to native code.
     */
    private DbxAccountManager.AccountListener mAccountListener = new DbxAccountManager.AccountListener() {
        @Override
        public void onLinkedAccountChange (DbxAccountManager accountMgr,  DbxAccount account){
            if ((account != null && account.isLinked()) && accountMgr.hasLinkedAccount()) {
                _log("User logged in");
                mUserAccLinked = true;
                mNotSyncYet = true;
                
            } else {
                mUserAccLinked = false;
                mNotSyncYet = true;
                onLogoutFromDBXCb();
                _log("User logged out");
            }
        }
    };
    
    /**
     * Any change at the app folder or below notifies native code. The changed path is not passed
     * on.
     */
    private DbxFileSystem.PathListener mChangeListener = new DbxFileSystem.PathListener() {
        @Override
        public void onPathChange(final DbxFileSystem fs, final DbxPath registeredPath, 
                final DbxFileSystem.PathListener.Mode registeredMode) {
            _log("onPathChanged" );
            onFilesUpdatedCb();           
            return;
        }
    };
    
    /**
     * Pairs a worker thread with its task id and start time, so updateTasks can time it out and
     * the callbacks can drop it when it finishes.
     */
    public class DropboxTask {
        public Thread mThread;
        public int mID;
        public long mTimer;
        
        public DropboxTask(Thread t, int id) {
            mThread = t;
            mID = id;
            resetTimer();
        }

        public void resetTimer() {
            mTimer = System.currentTimeMillis();
        }
        
        public void interrupt() {
            _log("interrupted task - "+ mID);
            if (mThread != null) {
                mThread.interrupt();
            }
        }
        
        /**
         * If the clock moved backwards, the start time is reset to now, which restarts the window.
         * Example: a task started at 1000 ms and checked at 91001 ms has a gap of 90001, which is
         * over 90000, so it is timed out. At a gap of exactly 90000 it is not.
         */
        public boolean isTimedOut() {
            long actTime = System.currentTimeMillis();
            if(actTime < mTimer){
                mTimer = System.currentTimeMillis();
            }
            
            return ((actTime - mTimer) > TIME_OUT);
        }
    }
}
