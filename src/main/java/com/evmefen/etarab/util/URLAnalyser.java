/*
 * Sorts URLs by the metadata that follows a '$' sign and rewrites them into media URLs. getMeta
 * pulls that metadata out, and the number of comma-separated fields picks the kind: three fields
 * mean a download and one means a preview. getPreviewUrl turns a single id into an MP3 under the
 * preview base. getDownloadUrls uses URLParamsParser to split three fields, builds one MusicEntity
 * per record under the secured base, and starts DoIncrementAndroidTask to send the request to the
 * home server. buildShareUrl appends a song number to a fixed share link.
 */
package com.evmefen.etarab.util;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.evmefen.etarab.config.ETarabConfig;
import com.evmefen.etarab.model.MusicEntity;
import com.evmefen.etarab.web.AndroidHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class URLAnalyser {

    public static enum URLType {DOWNLOAD, PREVIEW, UNSUPPORTED}

    ;

    public static URLType checkUrl(String url) {
        String meta = getMeta(url);
        URLType type = URLType.UNSUPPORTED;
        if (meta != null) {
            String[] params = meta.split(",");
            // Trailing empty fields are dropped by split, so "a,b," counts as two fields; two or
            // more than three fields stay UNSUPPORTED.
            if (params.length == 3) {
                //format is <path><compositionId>,<recordsCount>,<userId>
                type = URLType.DOWNLOAD;
            }
            if (params.length == 1) {
                //format is (P<id>)
                type = URLType.PREVIEW;
            }

        }
        Logger.d(URLAnalyser.class, "checkUrl: " + url + " . Type: " + type);
        return type;
    }

    /**
     * Extract meta information from url
     *
     * @param url - base url
     * @return meta if exist or (null)
     */
    private static String getMeta(String url) {
        String meta = null;
        if ((url != null) && (url.indexOf("$") != -1)) {
            // Only the text between the first and second '$' is used; "h/a$(P12345)" gives the
            // meta "P12345" once the parentheses are removed.
            String[] parts = url.split("\\$");
            if (parts.length > 1) {
                meta = parts[1];
                if (meta.indexOf("(") != -1) {
                    meta = meta.replaceAll("\\(", "").replaceAll("\\)", "");
                }
            }
        }
        return meta;
    }

    public static String getPreviewUrl(String url) {
        Logger.log(URLAnalyser.class, "getPreviewUrl: " + url);
        String meta = getMeta(url);
        String previewUrl = null;
        //preview

        if (meta != null) {

            String[] params = meta.split(",");
            if (params.length == 1) {
                // Every 'P' is removed, and the folder is the id minus its last three characters:
                // "P12345" gives base + "12/12345.mp3". The id must keep at least three characters
                // for substring to work.
                String sId = params[0].replace("P", "");
                previewUrl = ETarabConfig.getBasePreviewURL() + sId.substring(0, sId.length() - 3) + "/" + sId + ".mp3";
                Logger.d(URLAnalyser.class, "Preview url repleced from " + url + " to " + previewUrl);
            }

        }

        return previewUrl;
    }

    private static class URLParamsParser {
        private boolean isValid = false;

        private String path;
        private String compositionId;
        private String recordsCount;
        private String userId;


        public URLParamsParser(String url) {
            String[] params = url.split(",");
            if (params.length == 3) {
                //format is <path><compositionId>,<recordsCount>,<userId>, the path being 8 characters long
                path = params[0].substring(0, 8);
                compositionId = params[0].substring(8);
                recordsCount = params[1];
                userId = params[2];
                isValid = true;
            }
        }

        public final boolean isValid() {
            return isValid;
        }

        public final String getCompositionId() {
            return compositionId;
        }

        public final String getRecordsCount() {
            return recordsCount;
        }

        /**
         * An empty count means zero, which the caller treats as a single file; text that is not a
         * number throws NumberFormatException.
         */
        public final int getRecordsCountAsInt() {
            return TextUtils.isEmpty(recordsCount) ? 0 : Integer.valueOf(recordsCount);
        }


        public final String getPath() {
            return path;
        }

        public final String getUserId() {
            return userId;
        }

    }

    /**
     * @param url
     * @return empty list if nothing to download or url is wrong
     */
    public static List<MusicEntity> getDownloadUrls(Context context, String url) {
        String tUrl = url;
        Logger.log(URLAnalyser.class, "getDonwloadUrls: " + tUrl);
        List<MusicEntity> downUrls = new ArrayList<MusicEntity>();
        String meta = getMeta(tUrl);
        String compositionIdStr = null;
        String recordsCountStr = null;
        int recordsCount = 0;
        String path = null;
        String userId = null;

        if (meta != null) {
            URLParamsParser parser = new URLParamsParser(meta);
            if (parser.isValid()) {
                compositionIdStr = parser.getCompositionId();
                recordsCountStr = parser.getRecordsCount();
                recordsCount = parser.getRecordsCountAsInt();
                path = parser.getPath();
                userId = parser.getUserId();
                // The path is used twice, as folder and as file-name prefix, and the quality
                // suffix comes from ETarabConfig for this context.
                String baseSecuredPath = ETarabConfig.getBaseSecuredURL() + path + "/" + path;
                String quality = ETarabConfig.getMp3Quality(context) + ".mp3";
                // A count of zero uses compositionId as written, so its own zero padding is kept.
                if (recordsCount == 0) {
                    //singl file
                    tUrl = baseSecuredPath + compositionIdStr + quality;
                    MusicEntity musicEntity = new MusicEntity(Uri.parse(tUrl));
                    musicEntity.setArtworkUrl(baseSecuredPath + compositionIdStr + ".jpg");

                    downUrls.add(musicEntity);
                    Logger.d(URLAnalyser.class, "Download url replaced from " + url + " to " + tUrl);
                } else {
                    // Files are numbered on from compositionId: "005" with count 3 gives files
                    // 005, 006 and 007, each with its own .jpg artwork. A negative count adds
                    // nothing.
                    int songNumber = Integer.valueOf(compositionIdStr);

                    for (int i = 0; i < recordsCount; i++) {
                        tUrl = baseSecuredPath + fixNumber(songNumber) + quality;
                        MusicEntity musicEntity = new MusicEntity(Uri.parse(tUrl));
                        musicEntity.setArtworkUrl(baseSecuredPath + fixNumber(songNumber) + ".jpg");
                        downUrls.add(musicEntity);
                        Logger.d(URLAnalyser.class, "Download url replaced from " + url + " to " + tUrl);
                        songNumber++;
                    }
                }


                // The server request goes out once per valid meta, whether or not any entity was
                // added.
                new DoIncrementAndroidTask(path, compositionIdStr, recordsCountStr, userId).execute();
            }
        }
        // The logged URL is the last one built, or the input when nothing was parsed.
        if (downUrls.size() == 0) {
            Logger.log(URLAnalyser.class, "can't parse url " + tUrl);
        }
        return downUrls;
    }

    ;


    /**
     * Pads to three digits: 7 gives "007" and 42 gives "042". From 100 up the number is written as
     * is, and the result is null only if UTF-8 encoding fails.
     */
    private static String fixNumber(int number) {
        String digits;
        if (number < 10) {
            digits = "00" + number;
        } else if (number < 100) {
            digits = "0" + number;
        } else {
            digits = null;
            try {
                digits = new String(String.valueOf(number).getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Logger.e(URLAnalyser.class, e);
            }
        }
        return digits;
    }

    public static String buildShareUrl(String songNumber) {
        return "http://www.music-share.example/share2.aspx?songnumber=" + songNumber;
    }


    /**
     * The values are captured in the constructor, and doInBackground ignores its arguments; the
     * request runs on the AsyncTask worker thread.
     */
    private static class DoIncrementAndroidTask extends AsyncTask<String, Object, Object> {

        private String path;
        private String compositionIdStr;
        private String recordsCountStr;
        private String userId;

        public DoIncrementAndroidTask(String path, String compositionIdStr, String recordsCountStr, String userId) {
            this.path = path;
            this.compositionIdStr = compositionIdStr;
            this.recordsCountStr = recordsCountStr;
            this.userId = userId;
        }

        @Override
        protected Object doInBackground(String... stringsData) {
            try {
                // item joins path and compositionId as they were parsed, and num and uid pass the
                // raw count and user strings into the query.
                String url = String.format("%s/DoIncrementAndroid.aspx?item=%s%s&num=%s&uid=%s", ETarabConfig.getHomeURL(), path, compositionIdStr, recordsCountStr, userId);
                Logger.log(URLAnalyser.class, url);
                AndroidHttpClient androidHttpClient = AndroidHttpClient.newInstance();
                androidHttpClient.loadUrl(url);


            } catch (Exception e) {
                Log.e("URLAnalyser", "URLAnalyser.DoIncrementAndroidTask", e);
            }
            return null;
        }
    }

}
