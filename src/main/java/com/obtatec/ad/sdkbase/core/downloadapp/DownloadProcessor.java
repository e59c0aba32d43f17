/*
 * Writes one HTTP download into the item's save file, resuming from the bytes already on disk, and
 * reports each stage to an optional DownloadListener. createNetTask pairs it with a DownloadTask
 * for the same item, whose Range header sets where the server starts. onDataReceived then checks
 * the ETag and status, appends the body, and chooses between stop, error and finish. Network-layer
 * failures arrive through onErrorReceived and onNetworkError and end in onError, which marks the
 * item interrupted.
 */
package com.obtatec.ad.sdkbase.core.downloadapp;

import android.text.TextUtils;

import com.obtatec.ad.sdkbase.common.utils.AdFileUtils;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.common.utils.StringConstant;
import com.obtatec.ad.sdkbase.core.net.AbsNetProcessor;
import com.obtatec.ad.sdkbase.core.net.AbsNetTask;
import com.obtatec.ad.sdkbase.core.net.http.HttpHelper;

import org.apache.http.HttpStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DownloadProcessor extends AbsNetProcessor {
    private DownloadItem mItem;
    private DownloadTask mTask;
    private DownloadListener mListener;

    public DownloadProcessor(DownloadItem item) {
        mItem = item;
    }

    public void setListener(DownloadListener downloadListener) {
        mListener = downloadListener;
    }

    @Override
    protected AbsNetTask createNetTask(boolean isSyncRequest) {
        mTask = new DownloadTask(mItem);
        return mTask;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onDataReceived(HttpHelper.HttpResult result, boolean isSyncRequest) throws Exception {
        BufferedInputStream in = null;
        RandomAccessFile accessFile = null;
        try {
            String currentETag = "";
            try {
                // A missing ETag header makes this throw; the catch leaves the value empty so the
                // URL fallback below applies.
                currentETag = result.getHttpResponse().getHeaders("ETag")[0].getValue().toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            long currentFileSize = result.getLenth();
            if (TextUtils.isEmpty(currentETag)) {
                currentETag = mItem.getDownLoadUrl();
            }

            // A total of 0 means a fresh start, so this response's length and ETag are recorded.
            // Otherwise a changed ETag means the partial file cannot be resumed. Both sizes are
            // reset and process(false) sends a new request from byte 0, while finally still closes
            // this response.
            if (mItem.getCurrentFileSize() == 0) {
                mItem.setCurrentFileSize(currentFileSize);
                mItem.seteTag(currentETag);
            } else {
                if (!currentETag.equals(mItem.geteTag())) {
                    mItem.setCurrentFileSize(0);
                    mItem.setLocalFileSize(0);
                    AdLogUtils.i("reDownLoad");
                    process(false);
                    return;
                }
            }

            // Any status other than 206 means the body starts at byte 0, so writing restarts and
            // this response's length becomes the total. On a 206 the first response's total is
            // kept. With 10,000 total and 4,000 on disk, writing resumes at 4,000 and must end at
            // 10,000.
            if (result.getHttpResponse().getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
                mItem.setLocalFileSize(0);
                mItem.setCurrentFileSize(currentFileSize);
            }

            File saveFile = new File(mItem.getSavePath());
            // RandomAccessFile does not truncate on open, so an old file is deleted first to keep
            // stale trailing bytes from surviving a restart.
            if (mItem.getLocalFileSize() == 0) {
                if (saveFile.exists()) {
                    saveFile.delete();
                }
            }

            onStart(mItem);
            // Set before the loop, because the loop only runs while the state stays DOWNLOADING.
            mItem.setCurrentState(DownloadItem.STATE_DOWNLOADING);
            accessFile = new RandomAccessFile(saveFile, "rwd");

            in = new BufferedInputStream(result.getInputStream());
            byte[] buffer = new byte[2048];
            int len;
            long lastProessReportTime = 0;
            accessFile.seek(mItem.getLocalFileSize());
            // The read comes before the state check. A chunk read after a stop request is
            // therefore dropped unwritten, and mLocalFileSize still matches the file.
            while ((len = in.read(buffer)) != -1 && mItem.getCurrentState() == DownloadItem.STATE_DOWNLOADING) {
                accessFile.write(buffer, 0, len);
                mItem.setLocalFileSize(mItem.getLocalFileSize() + len);
                // Progress is reported about once a second at most. The first chunk always
                // reports, because the last report time starts at 0.
                if (System.currentTimeMillis() - lastProessReportTime > 1000) {
                    onProcessing(mItem);
                    lastProessReportTime = System.currentTimeMillis();
                }
            }
            int currentState = mItem.getCurrentState();
            if (currentState == DownloadItem.STATE_PUSE || currentState == DownloadItem.STATE_INTERRUPT || currentState == DownloadItem.STATE_CANCEL) {
                onStop(mItem);
            } else {
                // Reaching here means the stream ended on its own. An unknown total, or a byte
                // count that differs from it, is a failure. The MD5 check runs only when an
                // expected hash is set. On a mismatch both sizes go to 0, so the next attempt
                // requests from byte 0 and deletes the file first.
                if (mItem.getCurrentFileSize() == 0 || mItem.getCurrentFileSize() != mItem.getLocalFileSize()) {
                    onError(AbsNetTask.ERROR_DOWMLOAD_FAIL, StringConstant.FILE_DOWNLOAD_ERROR);
                } else if (!TextUtils.isEmpty(mItem.getFileMd5())
                        && !mItem.getFileMd5().trim().equalsIgnoreCase(md5Of(saveFile))) {
                    mItem.setCurrentFileSize(0);
                    mItem.setLocalFileSize(0);
                    onError(AbsNetTask.ERROR_DOWMLOAD_FAIL, "File Md5 Cannot Match !");
                } else {
                    onFinish(mItem);
                }
            }
        } catch (IOException e) {
            AdLogUtils.i("onDataReceived:e:" + e.getMessage());
            onError(AbsNetTask.ERROR_CONNECT_EXCEPTION, StringConstant.AD_NETWORK_EXCEPTION);
            e.printStackTrace();
        } finally {
            result.close();
            AdFileUtils.close(in);
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onErrorReceived(String errorMsg, int errorCode, boolean isSyncRequest) {
        onError(errorCode, errorMsg);
    }

    @Override
    public void onNetworkError(boolean isSyncReq) {
        onError(AbsNetTask.ERROR_NOT_CONNECT, StringConstant.AD_NETWORK_EXCEPTION);
    }

    private void onFinish(DownloadItem downloadItem) {
        AdLogUtils.i("DownloadProcessor:onFinish");
        // The state is set before the callback so the listener already sees FINISH.
        downloadItem.setCurrentState(DownloadItem.STATE_FINISH);
        if (mListener != null) {
            mListener.onFinish(downloadItem);
        }
    }

    private void onProcessing(DownloadItem downItem) {
        if (mListener != null) {
            mListener.onProcessing(downItem);
        }
    }

    private void onStart(DownloadItem downItem) {
        AdLogUtils.i("DownloadProcessor:onStart");
        if (mListener != null) {
            mListener.onStart(downItem);
        }
    }

    private void onStop(DownloadItem downItem) {
        AdLogUtils.i("DownloadProcessor:onStop");
        if (mListener != null) {
            mListener.onStop(downItem);
        }
    }

    /**
     * Hashes the file in 8 KB chunks and returns lowercase hex, two digits per byte. Masking after
     * the shift handles negative bytes, so -1 becomes "ff" and 10 becomes "0a".
     */
    private static String md5Of(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        InputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            AdFileUtils.close(input);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    private void onError(int errorCode, String errorMsg) {
        AdLogUtils.i("DownloadProcessor" + ":errorCode:" + errorCode + "      errorMsg:" + errorMsg);
        // Every error path marks the item INTERRUPT before notifying, the same state the copy loop
        // treats as a stop.
        mItem.setCurrentState(DownloadItem.STATE_INTERRUPT);
        if (mListener != null) {
            mListener.onError(mItem, errorCode, errorMsg);
        }
    }
}
