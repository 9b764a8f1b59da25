/*
 * Launches the app's image picking, camera, video, scan, speech and business-card recognition
 * screens, and opens local files in a viewer chosen by file type. One shared instance holds a
 * static context, which each getInstance call replaces, so later launches use the context passed
 * most recently. Methods that take a callback store it in one of three single slots, one per kind,
 * and the launched screens read it back through the getters; ImageChooserActivity, for one, reads
 * getImgCallBack when it is created. A new request therefore replaces the earlier callback of its
 * kind. File opening first checks that the file exists, then routes by extension or by a FILE_TYPE
 * name, and falls back to Util.openFile.
 */
package com.selvono.access;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.selvono.access.activity.AccessCloundVolActivity;
import com.selvono.access.activity.AccessLookTXTActivity;
import com.selvono.access.activity.AccessLookZipActivity;
import com.selvono.access.activity.AccessPictureActivity;
import com.selvono.access.activity.AccessRecordDialog;
import com.selvono.access.util.Util;
import com.selvono.access.util.VCardUtils;
import com.selvono.app.other.WebViewActivity;
import com.selvono.net.FilePathUtils;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.xsimple.crm.formal.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * img file record scan Native图片 文件 语音 拍照 扫描 语音识别 名片识别
 */
public class AccessInstance {
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static AccessInstance instance = null;
    /**
     * Static, so the constructor's this.mContext assignment and getInstance's update write the
     * same field.
     */
    private static Context mContext;
    private NativeImgCallBack mImgCallBack = null;
    private AccessCallBack mAccessCallBack = null;
    private SeleUsersCallBack mSeleUsersCallBack = null;
    /**
     * When true, goScanContinue sends a refresh broadcast to a scan screen that is assumed to be
     * open, instead of starting a new one.
     */
    public static boolean isShowScan = false;

    /**
     * openFileByType matches these names ignoring case. VEDIO and OFFICE have no branch of their
     * own, so they reach Util.openFile.
     */
    public enum FILE_TYPE {
        IMAGE, AUDIO, VEDIO, TEXT, OFFICE, WEBSITE, INSTALL, ZIP
    }

    private AccessInstance(Context context) {
        this.mContext = context;
    }

    /**
     * Later calls do not build a new object; they only swap the shared context, so callbacks
     * stored earlier survive.
     */
    public static AccessInstance getInstance(Context context) {
        if (null == instance) {
            instance = new AccessInstance(context);
        } else {
            mContext = context;
        }
        return instance;
    }

    /**
     * 选择图片
     *
     * @param isSingle 是否只选择一张 true 为是
     * @param call
     */
    public void startChooseImage(boolean isSingle, NativeImgCallBack call) {
        // maxCount is 1 or 5. ImageChooserActivity forwards it to ImageGridActivity, where 1 or
        // less selects a single image on tap.
        mImgCallBack = call;
        Intent imageIntent = new Intent(mContext, ImageChooserActivity.class);
        imageIntent.putExtra("maxCount", isSingle ? 1 : 5);
        mContext.startActivity(imageIntent);
    }

    /**
     * 指定文件路径 打开文件
     *
     * @param filePath
     */
    public void openFile(String filePath) {
        File file = new File(filePath);
        openFile(file);
    }

    /**
     * 打开文件
     *
     * @param file
     */
    public void openFile(File file) {
        // A missing file only shows the not-found toast and opens nothing.
        if (isExists(file)) {
            String fileExName = "";
            String filePath = file.getAbsolutePath();
            // The extension is taken with its dot and compared ignoring case. For example,
            // "/x/a.PNG" gives ".PNG", which opens as an image; a name with no dot has none.
            fileExName = filePath.substring(Math.max(filePath.lastIndexOf("."), filePath.lastIndexOf("/") + 1), filePath.length());
            if (".gif".equalsIgnoreCase(fileExName) || ".png".equalsIgnoreCase(fileExName) || ".jpg".equalsIgnoreCase(fileExName) || ".jpeg".equalsIgnoreCase(fileExName)) {//图片
                openImage(filePath);
            } else if (".txt".equalsIgnoreCase(fileExName)) {//文本
                openTxt(filePath);
            } else if (".apk".equalsIgnoreCase(fileExName)) {
                installApk(new File(filePath));
            } else if (".zip".equalsIgnoreCase(fileExName) || ".jar".equalsIgnoreCase(fileExName) || ".rar".equalsIgnoreCase(fileExName)) {
                openZip(file);
            } else if (".amr".equalsIgnoreCase(fileExName) || ".wav".equalsIgnoreCase(fileExName) || ".mp3".equalsIgnoreCase(fileExName)) {
                openRecord(mContext, filePath);
            } else if (".pdf".equalsIgnoreCase(fileExName)) {
                openPdfFile(filePath);
            } else {
                // Any other extension, including a bare name with no dot, goes to the generic
                // opener.
                Util.openFile(mContext, new File(filePath));
            }
        }
    }

    /**
     * 打开PDF文件
     *
     * @param filePath 文件路径
     */
    public void openPdfFile(String filePath) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the viewer. If no installed app
        // handles PDF, startActivity throws and a toast is shown instead.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromFile(new File(filePath));
        intent.setDataAndType(uri, "application/pdf");
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            ToastUtil.showToast(mContext, "没有应用可以打开该文件");
        }
    }

    /**
     * @param fileType 文件类型 ”image“等 {@link FILE_TYPE}
     * @param filePath 文件路径
     */
    public void openFileByType(String fileType, String filePath) {
        File file = new File(filePath);
        openFileByType(fileType, file);
    }

    /**
     * @param fileType 文件类型 ”image“等 {@link FILE_TYPE}
     * @param file     File 文件
     */
    public void openFileByType(String fileType, File file) {
        // fileType is matched against FILE_TYPE names ignoring case, so "image" and "IMAGE" both
        // open the image viewer. Unknown names fall back to Util.openFile.
        if (isExists(file)) {
            String filePath = file.getAbsolutePath();
            if (FILE_TYPE.IMAGE.toString().equalsIgnoreCase(fileType)) {
                openImage(filePath);
            } else if (FILE_TYPE.TEXT.toString().equalsIgnoreCase(fileType)) {
                openTxt(filePath);
            } else if (FILE_TYPE.INSTALL.toString().equalsIgnoreCase(fileType)) {
                installApk(new File(filePath));
            } else if (FILE_TYPE.ZIP.toString().equalsIgnoreCase(fileType)) {
                openZip(file);
            } else if (FILE_TYPE.AUDIO.toString().equalsIgnoreCase(fileType)) {
                openRecord(mContext, filePath);
            } else if(FILE_TYPE.WEBSITE.toString().equalsIgnoreCase(fileType)){
				Intent mIntent = new Intent(mContext, WebViewActivity.class);
				mIntent.putExtra("htmlPath", "file://"+filePath);
				mContext.startActivity(mIntent);
            }else {
                Util.openFile(mContext, new File(filePath));
            }
        }
    }

    /**
     * 打开一张图片
     *
     * @param path
     */
    public void openImage(String path) {
        // The single path is wrapped in an ArrayList because openImageByCurIndex casts the list to
        // ArrayList.
        if (isExists(new File(path))) {
            List<String> paths = new ArrayList<String>();
            paths.add(path);
            openImage(paths);
        }
    }

    /**
     * 打开图片集合,默认选中第一张
     *
     * @param paths
     */
    public void openImage(List<String> paths) {
        openImageByCurIndex(paths, 0);
    }

    /**
     * 可以指定选中第几张
     *
     * @param paths
     * @param curIndex
     */
    public void openImageByCurIndex(List<String> paths, int curIndex) {
        // Only indexes above the list size are reduced. For example, with 3 paths and curIndex 7,
        // cur becomes 3; negative values pass through unchanged.
        int cur = curIndex > paths.size() ? paths.size() : curIndex;
        Intent mIntent = new Intent(mContext, ImageViewPagerActivity.class);
        // The list must really be an ArrayList, or this cast throws ClassCastException.
        mIntent.putStringArrayListExtra("path", (ArrayList<String>) paths);
        mIntent.putExtra("cur", cur);
        mContext.startActivity(mIntent);
    }

    /**
     * 语音录音
     *
     * @param callBack
     */
    public void goRecord(Context context, AccessCallBack callBack) {
        // The callback is stored only when external storage is mounted; otherwise a toast is shown
        // and the previous callback stays in place.
        if (isSD()) {
            this.mAccessCallBack = callBack;
            AccessRecordDialog dialog = new AccessRecordDialog(context, R.style.signin_dialog_style);
            dialog.show();
        }
    }

    private void openRecord(Context context, String currentPlayFile) {
        if (isExists(new File(currentPlayFile))) {
            // The dialog takes the file path, which opens it for playback rather than recording.
            AccessRecordDialog dialog = new AccessRecordDialog(mContext, R.style.signin_dialog_style, currentPlayFile);
            dialog.show();
        }
    }

    /**
     * 拍照
     *
     * @param callBack
     */
    @SuppressLint("SimpleDateFormat")
    public void goPicture(AccessCallBack callBack) {
        if (isSD()) {
            this.mAccessCallBack = callBack;
            // The file name is the current time to the second plus ".png". Two photos taken within
            // the same second therefore get the same path.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String ImageName = dateFormat.format(new Date()) + ".png";
            File file = new File(FilePathUtils.getInstance().getDefaultImagePath(), ImageName);
            Intent intent = new Intent(mContext, AccessPictureActivity.class);
            intent.putExtra("path", file.getAbsolutePath());
            // The "type" string tells AccessPictureActivity which mode to run: "1" photo, "2"
            // video, "3" scan, "4" continuous scan.
            intent.putExtra("type", "1");
            mContext.startActivity(intent);
        }
    }

    /**
     * 录制小视频
     *
     * @param callBack
     */
    @SuppressLint("SimpleDateFormat")
    public void goVideo(long maxSize, AccessCallBack callBack) {
        if (isSD()) {
            this.mAccessCallBack = callBack;
            Intent intent = new Intent(mContext, AccessPictureActivity.class);
            // maxSize is handed to the capture screen unchanged as "size".
            intent.putExtra("size", maxSize);
            intent.putExtra("type", "2");
            mContext.startActivity(intent);
        }
    }

    /**
     * 扫一扫
     *
     * @param callBack
     */
    public void goScan(AccessCallBack callBack) {
        this.mAccessCallBack = callBack;
        Intent intent = new Intent(mContext, AccessPictureActivity.class);
        intent.putExtra("type", "3");
        mContext.startActivity(intent);
    }

    /**
     * 扫一扫
     *
     * @param callBack
     */
    public void goScan(AccessCallBack callBack, boolean isShowRight) {
        this.mAccessCallBack = callBack;
        Intent intent = new Intent(mContext, AccessPictureActivity.class);
        intent.putExtra("type", "3");
        // Same as goScan, with the extra isShowRight flag passed to the scan screen.
        intent.putExtra("isShowRight", isShowRight);
        mContext.startActivity(intent);
    }

    /**
     * 连续扫一扫
     *
     * @param callBack
     */
    public void goScanContinue(AccessCallBack callBack, String desc) {
        this.mAccessCallBack = callBack;
        // The callback is replaced in both branches, so results from an already open scan screen
        // go to the newest caller.
        if (!isShowScan) {
            Intent intent = new Intent(mContext, AccessPictureActivity.class);
            intent.putExtra("type", "4");
            intent.putExtra("value", desc);
            mContext.startActivity(intent);
        } else {
            Intent intent = new Intent(PubConstant.REFRESH_SCAN);
            intent.putExtra("value", desc);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * 语音识别
     *
     * @param callBack
     * @param select
     */
    public void goVoiceDiscern(AccessCallBack callBack, int select) {
        // Without a network connection, the callback is not stored and only a toast is shown.
        if (Util.isConnect(mContext)) {
            this.mAccessCallBack = callBack;
            Intent intent = new Intent(mContext, AccessCloundVolActivity.class);
            intent.putExtra("type", select);
            mContext.startActivity(intent);
        } else {
            Toast.makeText(mContext, R.string.voice_network_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 名片识别
     *
     * @param uploadUrl 上传的地址 为空时使用默认上传
     * @param ct        上下文对象
     * @param from      来源 拍照 或 打开图片 1,拍照 ，2 打开图片
     * @param callBack  回调
     */
    public void goVCardDiscern(final String uploadUrl, final Context ct, int from, final AccessCallBack callBack) {
        // from == 1 takes a photo; any other value opens the single-image chooser. The recognized
        // result or error reaches callBack through VCardUtils.
        if (from == 1) {
            goPicture(new AccessCallBack() {
                @Override
                public void success(String result) {
                    // uploadUrl must not be null, because equals is called on it. An empty string
                    // selects the default upload overload.
                    if (uploadUrl.equals("")) {
                        VCardUtils.getInstance().upVCard(ct, result, callBack);
                    } else {
                        VCardUtils.getInstance().upVCard(uploadUrl, ct, result, callBack);
                    }
                }

                @Override
                public void error(String msg) {
                    callBack.error(msg);
                }
            });
        } else {
            // Using the chooser replaces the image callback slot, while the photo branch replaces
            // the access callback slot with the wrapper above.
            startChooseImage(true, new NativeImgCallBack() {
                @Override
                public void resultImgCall(List<String> result, boolean isAll) {
                    if (uploadUrl.equals("")) {
                        // The chooser is started in single mode, so the first path is the chosen
                        // image.
                        VCardUtils.getInstance().upVCard(ct, result.get(0), callBack);
                    } else {
                        VCardUtils.getInstance().upVCard(uploadUrl, ct, result.get(0), callBack);
                    }
                }

                // A chooser error, such as closing it without a pick, is not passed on, so
                // callBack gets no call in that case.
                @Override
                public void error(String msg) {
                }
            });
        }

    }

    /**
     * 打开txt文件
     *
     * @param path
     */
    private void openTxt(String path) {
        if (isExists(new File(path))) {
            String title = "txt";
            try {
                // The title is the name between the last slash and the last dot: "/d/notes.txt"
                // gives "notes". If there is no dot, begin exceeds end, substring throws, and the
                // title stays "txt".
                title = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(mContext, AccessLookTXTActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("path", path);
            mContext.startActivity(intent);
        }
    }

    /**
     * 安装apk
     *
     * @param file
     */
    private void installApk(File file) {
        if (isExists(file)) {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * 打开zip包
     *
     * @param zipFile
     */
    private void openZip(File zipFile) {
        if (isExists(zipFile)) {
            Intent intent = new Intent(mContext, AccessLookZipActivity.class);
            intent.putExtra("path", zipFile.getAbsolutePath());
            mContext.startActivity(intent);
        }
    }

    /**
     * 判断是否存在文件
     *
     * @param file 文件
     * @return 是否存在
     */
    private boolean isExists(File file) {
        // Both a null file and a missing file show the not-found toast, so callers need no message
        // of their own.
        boolean result = false;
        if (null == file || !file.exists()) {
            String text = mContext.getResources().getString(R.string.txt_file_not_exit);
            Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }
        return result;
    }

    /**
     * 判断sd卡可用
     *
     * @return
     */
    private boolean isSD() {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        // Only the MEDIA_MOUNTED state counts as usable; read-only or removed storage returns
        // false.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            // 如果sd卡不可用，直接弹出并提示，
            String text_not_sd = mContext.getResources().getString(R.string.not_SDCard);
            Toast.makeText(mContext, text_not_sd, Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }
        return result;
    }

    /**
     * This returns whichever callback was stored last by goRecord, goPicture, goVideo, goScan,
     * goScanContinue or goVoiceDiscern.
     */
    public AccessCallBack getAccessCallBack() {
        return mAccessCallBack;
    }

    public NativeImgCallBack getImgCallBack() {
        return mImgCallBack;
    }

    /**
     * 用户组件选择，目前只保存回调
     *
     * @param selectedIDs 已选中的人
     * @param isOne       是否选择一个人 true 是
     * @param mCallBack   回调
     */
    public void goSelUsers(ArrayList<String> selectedIDs, boolean isOne, SeleUsersCallBack mCallBack) {
        this.mSeleUsersCallBack = mCallBack;
    }

    public SeleUsersCallBack getSeleUsersCallBack() {
        return mSeleUsersCallBack;
    }

    public interface SeleUsersCallBack {
        void success(ArrayList<String> selectedIDs);

        void error(String msg);
    }

    public interface NativeImgCallBack {
        void resultImgCall(List<String> result, boolean isAll);

        void error(String msg);
    }

    public interface AccessCallBack {
        void success(String result);

        void error(String msg);
    }
}
