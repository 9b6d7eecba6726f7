/*
 * Holds the metadata of one stored file, read from a raw map by parseData, and builds the storage
 * API URLs for its thumbnail and full image. loadThumbnail shows a bitmap already held in this
 * object, or else downloads the thumbnail through AQuery with the API headers, rotates it by the
 * file's angle and keeps it here for the next call. Because the download finishes later, the
 * callback checks the ImageView's tag so that a view that has since been given another file is
 * left alone.
 */
package me.compath.kiddy.apps.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import java.util.Map;

import me.compath.kiddy.apps.constant.Constant;
import me.compath.kiddy.apps.util.MypocketUtils;

import org.apache.commons.lang3.StringUtils;

public class MypocketFile {
    /**
     * Sent as the mode query parameter of the file URL.
     */
    private static final int API_MODE_THUMBNAIL = 1;
    private static final int API_MODE_REDUCTION = 2;
    private static final int API_MODE_ORIGINAL = 3;

    /**
     * String fields default to "" and parseData keeps them non-null.
     */
    private String fileId = "";
    private String fileName = "";
    private String shotDate = "";
    private String comment = "";
    private int clockwiseRotateAngle = 0;

    private Bitmap thumbnail = null;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getShotDate() {
        return shotDate;
    }

    public void setShotDate(String shotDate) {
        this.shotDate = shotDate;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getClockwiseRotateAngle() {
        return clockwiseRotateAngle;
    }

    public void setClockwiseRotateAngle(int clockwiseRotateAngle) {
        this.clockwiseRotateAngle = clockwiseRotateAngle;
    }

    /**
     * Returns true when a held bitmap was shown at once, false when a download was started and the
     * image arrives later in the callback.
     */
    public boolean loadThumbnail(ImageView imageView) {

        boolean isCache = true;

        // A recycled bitmap can no longer be drawn, so it counts as absent and is downloaded
        // again.
        if (getThumbnail() != null && !getThumbnail().isRecycled()) {
            imageView.setImageBitmap(getThumbnail());
        } else {

            BitmapAjaxCallback callback = new BitmapAjaxCallback() {

                @Override
                public void callback(String url, ImageView imageView, Bitmap bm, AjaxStatus status) {

                    Bitmap bitmap = null;

                    // A bitmap is rotated only for a non-zero angle, e.g. 90 turns a 640x480 image
                    // into 480x640; the final true enables filtering while scaling.
                    if (clockwiseRotateAngle != 0 && bm != null) {
                        // Rotate clockwise by the angle given for the file
                        Matrix mtx = new Matrix();
                        mtx.postRotate(clockwiseRotateAngle);
                        bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mtx, true);
                    } else {
                        bitmap = bm;
                    }

                    // The view may now show a different file, so only a view whose tagged file has
                    // this fileId receives the bitmap and is enabled.
                    MypocketFile file = (MypocketFile) imageView.getTag();
                    if (file != null && file.getFileId().equals(fileId)) {
                        super.callback(url, imageView, bitmap, status);
                        imageView.setEnabled(true);
                    }

                    // Stored even when the view was skipped, so the next call shows it with no
                    // request; a null bitmap after a failure leads to another download.
                    setThumbnail(bitmap);

                }
            };
            // The API headers go onto the callback before the request is made.
            Map<String, String> header = MypocketUtils.getMypocketAPIHeaderParameter();
            for (Map.Entry<String, String> entry : header.entrySet()) {
                callback.header(entry.getKey(), entry.getValue());
            }

            // Mypocketからサムネイル取得
            AQuery aquery = new AQuery(imageView);
            // Memory cache off and file cache on, with no target width or fallback image;
            // visible() shows the view.
            aquery.image(getThumbnailURL(), false, true, 0, 0, callback).visible();

            isCache = false;
        }

        return isCache;

    }

    public String getThumbnailURL() {
        return this.getURL(API_MODE_THUMBNAIL);
    }

    /**
     * API level 10 and below use the reduced mode 2, and newer devices use original mode 3.
     */
    public String getOriginalURL() {
        return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) ? this.getURL(API_MODE_REDUCTION) : this.getURL(API_MODE_ORIGINAL);
    }

    private String getURL(int mode) {
        // E.g. fileId "abc" with mode 1 gives the API base followed by
        // "storage/v1/files/abc?mode=1"; fileId is inserted as is.
        return String.format("%s%s/%s?mode=%d", Constant.MYPOCKET_API, "storage/v1/files", this.fileId, mode);
    }

    /**
     * Each value must be a String or absent, because the casts throw on other types. Missing or
     * empty text becomes "", and a missing, empty or non-numeric angle becomes 0, e.g. "90" gives
     * 90.
     */
    public void parseData(Map<String, Object> rawFile) {
        this.fileId = getData(rawFile, "fileId");
        this.fileName = getData(rawFile, "fileName");
        this.shotDate = getData(rawFile, "shotDate");
        this.comment = getData(rawFile, "comment");

        String degrees = (String) rawFile.get("clockwiseRotateAngle");
        if (StringUtils.isEmpty(degrees)) {
            this.clockwiseRotateAngle = 0;
        } else {
            try {
                this.clockwiseRotateAngle = Integer.parseInt(degrees);
            } catch (Exception e) {
                this.clockwiseRotateAngle = 0;
            }

        }

    }

    private String getData(Map<String, Object> rawFile, String tag) {
        String value = (String) rawFile.get(tag);
        return StringUtils.isNotEmpty(value) ? value : "";

    }
}
