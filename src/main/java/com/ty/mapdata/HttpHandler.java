/*
 * Checks a server for the current map or beacon data version of a building, downloads and unzips a
 * new package when the local copy is missing or out of date, and fetches license strings, all
 * through xUtils3 asynchronous HTTP. XUtils3init must run before any request, because x.http()
 * relies on the Application passed to x.Ext.init. Every request reports back through
 * XUtils3Callback: success gives a version or license string, and failure gives a message with a
 * numeric code (100 cancelled, 101 transport error, 102 to 104 parse or unzip failures, 105
 * license refused, 106 unsafe version name). Plain string settings are kept in the "config" shared
 * preferences.
 */
package com.ty.mapdata;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class HttpHandler {


    /**
     * Gets the Application from ActivityThread.currentApplication and falls back to
     * AppGlobals.getInitialApplication. If both fail, the error is only printed, so xUtils3 stays
     * uninitialized.
     */
    public static void XUtils3init() {
        try {
            // 通过反射获取 Application
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            Method currentApplication = clazz.getMethod("currentApplication");
            Application application = (Application) currentApplication.invoke(null, new Object[]{});
            // xutils3 初始化
            x.Ext.init(application);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // 通过反射获取 Application
                Class<?> clazz = Class.forName("android.app.AppGlobals");
                Method currentApplication = clazz.getMethod("getInitialApplication");
                Application application = (Application) currentApplication.invoke(null, new Object[]{});
                // xutils 初始化
                x.Ext.init(application);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same as checkVersion with isMap true, so the building folder itself is the existence check.
     */
    public static Callback.Cancelable checkMapVersion(String url, final String rootDir, final String buildingId, String appKey, String license, final String version, final XUtils3Callback mCallback) {
        return checkVersion(url, true, rootDir, buildingId, appKey, license, version, mCallback);
    }

    /**
     * Same as checkVersion with isMap false, so the building's beacon database file is the
     * existence check.
     */
    public static Callback.Cancelable checkLocVersion(String url, final String rootDir, final String buildingId, String appKey, String license, final String version, final XUtils3Callback mCallback) {
        return checkVersion(url, false, rootDir, buildingId, appKey, license, version, mCallback);
    }

    /**
     * 检查服务器端版本
     *
     * @param url   检查版本接口地址
     * @param rootDir 数据根目录
     * @param isMap 是否是地图包
     * @param mCallback  回调接口
     */
    public static Callback.Cancelable checkVersion(String url, final Boolean isMap, final String rootDir, final String buildingId, String appKey, String license, final String version, final XUtils3Callback mCallback) {
        // The appkey, buildingID and license go in the query string, and the POST has no body. The
        // returned Cancelable covers only this check, not the download it may start.
        RequestParams params = new RequestParams(url);
        params.addHeader("Content-Type", "application/json");
        params.addHeader("Charset", "utf-8");
        params.addQueryStringParameter("appkey", appKey);
        params.addQueryStringParameter("buildingID", buildingId);
        params.addQueryStringParameter("license", license);
        return x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(final String result) {
                Map<String, Object> dataMap = new HashMap<String, Object>();
                ObjectMapper mapper = new ObjectMapper();

                try {
                    // The reply is read as an untyped map. Code 1 means success, and "rlt" holds
                    // "version" and "path".
                    dataMap = mapper.readValue(result, Map.class);
                    Integer code = 0;
                    if (dataMap.containsKey("code")) {
                        code = (Integer) dataMap.get("code");
                    }
                    if (code == 1) {
                        // The first four characters of buildingId name the parent folder, so
                        // buildingId needs at least four. For example, "12345678" is checked at
                        // rootDir/1234/12345678.
                        Boolean isExist = FileHelper.fileExists(rootDir + File.separator + buildingId.substring(0, 4) + File.separator + buildingId);
                        if (!isMap) {
                            // Beacon data counts as present only if
                            // rootDir/1234/12345678/12345678_beacon.db exists for the same example
                            // id.
                            isExist = FileHelper.fileExists(rootDir + File.separator + buildingId.substring(0, 4) + File.separator + buildingId + File.separator + buildingId + "_beacon.db");
                        }
                        Map<String, String> rlt = (Map<String, String>) dataMap.get("rlt");
                        String newVersion = rlt.get("version");
                        // No download happens only when the local data exists and the server
                        // version equals the caller's version, ignoring case.
                        if (isExist && newVersion.equalsIgnoreCase(version)) {
                            mCallback.onSuccess(newVersion);
                        } else {
                            // The download goes to rlt.path and is saved under rootDir, named
                            // after the new version.
                            String url = rlt.get("path");
                            downloadData(rootDir, url, newVersion, mCallback);
                        }
                    } else {
                        // A reply without "code" counts as code 0. Any code other than 1 is passed
                        // through as the error code, with the map's text as the message.
                        mCallback.onError(dataMap.toString(), code);
                    }
                } catch (JsonParseException e) {
                    // The two Jackson exceptions extend IOException, so they must be caught first
                    // to keep codes 102 and 103 apart from 104.
                    mCallback.onError(e.getMessage(), 102);
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    mCallback.onError(e.getMessage(), 103);
                    e.printStackTrace();
                } catch (IOException e) {
                    mCallback.onError(e.getMessage(), 104);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Transport or server failures become code 101, and cancellation becomes 100.
                mCallback.onError(ex.getMessage(), 101);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                mCallback.onError(cex.getMessage(), 100);
            }

            @Override
            public void onFinished() {
            }
        });
    }


    /**
     * 下载数据包
     *
     * @param url   下载地址
     * @param newVersion 新版本号
     * @param mCallback   回调接口
     */
    public static Callback.Cancelable downloadData(final String rootDir, String url, final String newVersion, final XUtils3Callback mCallback) {
        // The version string becomes the archive name, so "2.1" saves rootDir/2.1.zip.
        String fileName = newVersion + ".zip";
        String saveFilePath = rootDir + File.separator + fileName;
        // The version comes from the server and could hold path parts. For example, rootDir
        // "/data/maps" with version "../x" resolves to /data/x.zip, which is outside the folder,
        // so the method reports 106 and returns null with no request.
        if (!isInsideDir(rootDir, new File(saveFilePath))) {
            mCallback.onError("invalidVersion", 106);
            return null;
        }
        RequestParams params = new RequestParams(url);
        // 开启断点续传
        params.setAutoResume(true);
        // 不自动为文件命名
        params.setAutoRename(false);
        // Resumed downloads need a fixed file name, so auto-rename stays off and the saved path
        // matches saveFilePath.
        params.setMultipart(true);
        //文件地址
        params.setSaveFilePath(saveFilePath);
        return x.http().get(params, new Callback.CommonCallback<File>() {
            @Override
            public void onSuccess(File result) {
                // The archive is unzipped straight into rootDir and kept on success. On failure it
                // is deleted, so a later resumed download starts from an empty file instead of
                // appending to this one.
                if (FileHelper.unZipFile(result.getPath(), rootDir)) {
                    mCallback.onSuccess(newVersion);
                } else {
                    result.delete();
                    mCallback.onError("unZipError", 102);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                mCallback.onError(ex.getMessage(), 101);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                mCallback.onError(cex.getMessage(), 100);
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Asks the server for a new license for the building, using the same query style as
     * checkVersion but without a license.
     */
    public static Callback.Cancelable updateLicense(String url, String buildingId, String appKey, final XUtils3Callback mCallback) {
        RequestParams params = new RequestParams(url);
        params.addHeader("Content-Type", "application/json");
        params.addHeader("Charset", "utf-8");
        params.addQueryStringParameter("appkey", appKey);
        params.addQueryStringParameter("buildingID", buildingId);
        return x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(final String result) {
                Map<String, Object> dataMap = new HashMap<String, Object>();
                ObjectMapper mapper = new ObjectMapper();

                try {
                    dataMap = mapper.readValue(result, Map.class);
                    // The license is returned only when "success" is present and true. Otherwise
                    // the whole raw reply is passed on with code 105.
                    if (dataMap.containsKey("success") && (Boolean) dataMap.get("success")) {
                        String license = (String) dataMap.get("license");
                        mCallback.onSuccess(license);
                    } else {
                        mCallback.onError(result, 105);
                    }
                } catch (JsonParseException e) {
                    mCallback.onError(e.getMessage(), 102);
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    mCallback.onError(e.getMessage(), 103);
                    e.printStackTrace();
                } catch (IOException e) {
                    mCallback.onError(e.getMessage(), 104);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                mCallback.onError(ex.getMessage(), 101);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                mCallback.onError(cex.getMessage(), 100);
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved before the prefix test.
     */
    private static boolean isInsideDir(String dir, File file) {
        try {
            String base = new File(dir + File.separator).getCanonicalPath();
            // The trailing separator stops a sibling such as /data/maps2/x.zip from matching the
            // base /data/maps.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside, so the download is refused.
            return false;
        }
    }

    /**
     * commit writes synchronously to the private "config" file, which is the same file
     * getLocalValue reads.
     */
    public static  void saveLocalValue(Context context, String key, String value) {
        SharedPreferences sharedPre = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPre.edit();
        editor.putString(key, value).commit();
    }

    public static  String getLocalValue(Context context, String key, String def) {
        SharedPreferences sharedPre = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Returns def when the key has never been saved.
        return sharedPre.getString(key, def);
    }

    /**
     * onSuccess receives a data version from the version checks and downloads, or a license string
     * from updateLicense.
     */
    public interface XUtils3Callback {
        void onSuccess(String versionInfo);
        void onError(String error, Integer errorCode);
    }

}
