/*
 * Unzips the archive named by the "path" extra into the temp folder given by FilePathUtils, then
 * lets the user browse the unpacked tree as a list. The old folder is cleared and the archive
 * unpacked on a background thread, and the listing is filled back on the UI thread. Tapping a
 * folder relists in place and records its parent in maps; tapping a file opens it through
 * AccessInstance. The back key climbs through maps until it reaches the unpack root, then closes
 * the screen. The temp folder is deleted again when the screen is destroyed.
 */
package com.selvono.access.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvono.access.AccessInstance;
import com.selvono.access.adapter.AccessLookZipAdapter;
import com.selvono.access.util.Util;
import com.selvono.app.other.BaseActivity;
import com.selvono.net.FilePathUtils;
import com.selvono.xsimple.crm.formal.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Function: 解压zip并查看文件内容
 */
public class AccessLookZipActivity extends BaseActivity {

    /**
     * The same list object is handed to the adapter, so readfile clears and refills it in place
     * and each caller then calls notifyDataSetChanged.
     */
    private List<AFile> mAFiles = new ArrayList<>();
    private Context mContext;
    //当前浏览的路径
    private String mPath;
    /**
     * Unpack root. goBack closes the screen when mPath equals it, instead of climbing further.
     */
    private String mFristPath;
    private String mTitle;
    /**
     * Maps a visited folder's path to its parent's path. It is written when a folder is entered
     * and read by goBack.
     */
    private Map<String, String> maps = new HashMap<>();
    private AccessLookZipAdapter mAdapter;
    private ProgressDialog mProgressDialog;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.as_activity_look_zip);
        mContext = AccessLookZipActivity.this;
        initView();
        initUnZip();
    }

    private void initUnZip() {
        final String path = getIntent().getStringExtra("path");
        // The title is the name between the last "/" and the last ".". For example,
        // "/a/b/report.zip" gives "report"; a name with no "." is kept whole.
        mTitle = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".") > path.lastIndexOf("/") ? path.lastIndexOf(".") : path.length());
        initTopBarOnlyTitle(R.id.look_zip_actionbar, mTitle);
        final String unZipPath = FilePathUtils.getInstance().getDefaultTempZipFilePath();
        mFristPath = unZipPath;
        mPath = unZipPath;
        // The dialog is shown before the worker starts and is dismissed in the UI runnable whether
        // unpacking succeeded or not.
        mProgressDialog.show();
        new Thread() {
            @Override
            public void run() {
                File file = new File(FilePathUtils.getInstance().getDefaultTempZipFilePath());
                if (file.exists()) {
                    try {
                        // A failed delete is only printed, and unpacking still goes ahead into the
                        // same folder.
                        Util.deletefile(file.getAbsolutePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // If unpacking fails, readfile is skipped and the list stays empty.
                final boolean result = Util.upZipFile(new File(path), unZipPath);
                // mAFiles is filled on the UI thread, just before the adapter refresh and the
                // dialog dismissal.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            readfile(unZipPath);
                        }
                        mAdapter.notifyDataSetChanged();
                        mProgressDialog.dismiss();
                    }
                });
            }
        }.start();
        // Assigned on the UI thread while this method is still running, so the runnable posted by
        // the worker, which can only run afterwards, finds the adapter set.
        mAdapter = new AccessLookZipAdapter(mContext, mAFiles);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AFile aFile = mAFiles.get(position);
                String childPath = aFile.getPath();
                // readfile first moves mPath to the child, so the put below keys the child path to
                // its parent. For example, from root /t, tapping folder "a" gives mPath /t/a and
                // maps[/t/a] = /t.
                if (aFile.isDty()) {
                    refreshTitle(aFile.getName());
                    readfile(childPath);
                    mAdapter.notifyDataSetChanged();
                    maps.put(mPath, aFile.getFatherPath());
                } else {
                    AccessInstance.getInstance(mContext).openFile(childPath);
                }
            }
        });
    }

    //获取文件夹中的内容
    private boolean readfile(String filepath) {
        // mPath moves to the new folder even if listing it fails.
        mPath = filepath;
        try {
            mAFiles.clear();
            File file = new File(filepath);
            // list() returns null for a path that is not a readable folder. The length access then
            // throws, the catch prints it, and the list is left empty. The method returns true in
            // every case.
            String[] filelist = file.list();
            int len = filelist.length;
            for (int i = 0; i < len; i++) {
                File readfile = new File(filepath, filelist[i]);
                if (!readfile.isDirectory()) {
                    mAFiles.add(new AFile(readfile.getName(), filepath, readfile.getAbsolutePath(), false));
                } else if (readfile.isDirectory()) {
                    mAFiles.add(new AFile(readfile.getName(), filepath, readfile.getAbsolutePath(), true));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.as_access_zip_listview);
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(getResources().getString(R.string.decompression));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                goBack();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    private void goBack() {
        // Below the root, the parent is listed and the title follows it. For example, going back
        // from /t/a/b lists /t/a titled "a", and going back from /t/a lists /t titled with the
        // archive name.
        if (mPath.equals(mFristPath)) {
            finish();
        } else {
            readfile(maps.get(mPath));
            refreshTitle(mPath.equals(mFristPath) ? mTitle : mPath.substring(mPath.lastIndexOf("/") + 1, mPath.length()));
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The temp folder is deleted on a new thread after the screen is gone, so the next unpack
        // starts from an empty folder.
        new Thread() {
            @Override
            public void run() {
                try {
                    Util.deletefile(FilePathUtils.getInstance().getDefaultTempZipFilePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * One list row: a file or folder with its name, absolute path, containing folder and folder
     * flag. The constructor takes the containing folder before the absolute path.
     */
    public class AFile {
        //文件或者文件夹名称
        private String name;
        //文件路径
        private String path;
        //文件父级路径
        private String fatherPath;
        //是否是文件夹
        private boolean isDty;

        public AFile(String name, String fPath, String path, boolean isDty) {
            this.name = name;
            this.path = path;
            this.fatherPath = fPath;
            this.isDty = isDty;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getFatherPath() {
            return fatherPath;
        }

        public void setFatherPath(String fatherPath) {
            this.fatherPath = fatherPath;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public boolean isDty() {
            return isDty;
        }

        public void setDty(boolean isDty) {
            this.isDty = isDty;
        }
    }
}
