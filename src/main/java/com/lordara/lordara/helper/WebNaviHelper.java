/*
 * Opens driving directions to a point's start location in an external map app. startNavi stores
 * the activity, the target point and the current location in fields. It then picks the first
 * installed app among Baidu, AMap and Google by package name, and otherwise opens Tencent's web
 * route planner. Each go method builds its own URI (Baidu, AMap and Tencent through createUrl and
 * encodeUrl) and starts it as an activity. Any failure is turned into a checked Exception so
 * startNavi can fall back.
 */
package com.lordara.lordara.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;
import com.lordara.lordara.R;
import com.lordara.lordara.bean.PointBean;
import com.lordara.lordara.ui.outdoors.OutdoorsBottomGPSFragement;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.Converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WebNaviHelper {

    /**
     * These fields are set on every startNavi call and read by the go methods, so the go methods
     * only work after startNavi has filled them.
     */
    private Activity mActivity;
    private PointBean pointBean;
    private LatLng cunrrentLocation;

    public void startNavi(Activity activity, PointBean pointBean,
                          LatLng currentLocation) {
        mActivity = activity;
        this.pointBean = pointBean;
        this.cunrrentLocation = currentLocation;
        // The order sets priority: Baidu first, then AMap, then Google. When none of these is
        // installed, the Tencent web route plan is opened, and it names no package.
        try {
            // 百度
            if (isAvilible(mActivity, "com.baidu.BaiduMap")) {
                goBaiduMap();
            }
            // 高德
            else if (isAvilible(mActivity, "com.autonavi.minimap")) {
                goAMap();
            }
            // 谷歌
            else if (isAvilible(mActivity, "com.google.android.apps.maps")) {
                goGoogleMap();
            }
            // 腾讯
            else {
                goQQMap();
            }

        } catch (Exception e) {
            e.printStackTrace();
            try {
                goQQMap();
            } catch (Exception e1) {
                AppUtils.showMsg(mActivity, "手机暂无导航应用");
            }
        }

    }

    /**
     * Lists every installed package with flags 0 and scans the names for an exact match, and a
     * null list yields false. Each call queries the package manager again, so one startNavi can
     * query it up to three times.
     */
    public static boolean isAvilible(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();//获取packagemanager
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);//获取所有已安装程序的包信息
        List<String> packageNames = new ArrayList<String>();//用于存储所有已安装程序的包名
        //从packageInfos中将包名逐一取出，压入packageNames中
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                String packName = packageInfos.get(i).packageName;
                packageNames.add(packName);
            }
        }

        return packageNames.contains(packageName);
    }

    private void goBaiduMap() throws Exception {
        try {

            TreeMap<String, String> param = new TreeMap<>();
            // The origin is the current location passed straight to Converter.bd_encrypt, whose
            // result map is read under the keys "lat" and "lon". Unlike the destination, it does
            // not go through OutdoorsBottomGPSFragement.convert first.
            LatLng latLngStart = new LatLng(cunrrentLocation.latitude, cunrrentLocation.longitude);
            Map<String, Double> resultMap = Converter.bd_encrypt(latLngStart.latitude, latLngStart.longitude);
            param.put("origin", "latlng:" + String.valueOf(resultMap.get("lat")) + "," + String.valueOf(resultMap.get("lon"))
                    + "|name:当前位置");

            param.put("mode", "driving");
            param.put("src", "thirdapp.navi.outing.outingball");

            // The destination is the point's start coordinates, run first through
            // OutdoorsBottomGPSFragement.convert and then through bd_encrypt.
            LatLng latLng = new LatLng(pointBean.getStart_point_latitude(), pointBean.getStart_point_longitude());
            latLng = OutdoorsBottomGPSFragement.convert(mActivity, latLng);
            resultMap = Converter.bd_encrypt(latLng.latitude, latLng.longitude);
            param.put("destination", String.valueOf(resultMap.get("lat")) + "," + String.valueOf(resultMap.get("lon")));


            // The "#Intent;...;end" suffix is the intent URI form that Intent.getIntent parses, so
            // the intent gets the bdapp scheme and is bound to the Baidu package. Because param is
            // a TreeMap, the query keys come out sorted: destination, mode, origin, src.
            Intent intent = Intent.getIntent(createUrl("intent://map/direction", param)
                    + "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");

            mActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("no baidu map");
        }
    }


    public static String createUrl(String url, TreeMap params) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(url);
        String paramsStr = encodeUrl(params);
        if (!TextUtils.isEmpty(paramsStr)) {
            if (!url.endsWith("?"))
                stringBuffer.append("?");
            if (paramsStr.endsWith("&"))
                paramsStr = paramsStr.substring(0, paramsStr.length() - 1);
            stringBuffer.append(paramsStr);
        }
        return stringBuffer.toString();
    }

    /**
     * Writes key=value& for each entry whose value is not null, trimming keys and percent-encoding
     * values with Uri.encode, so a non-empty result ends with "&". A null or empty map, or one
     * whose values are all null, gives "". Pairs follow the map's iteration order, which for a
     * TreeMap is sorted by key.
     */
    public static String encodeUrl(Map<String, Object> param) {
        String result = "";
        if (param != null && param.size() != 0) {
            StringBuilder builder = new StringBuilder();
            for (String key : param.keySet()) {
                if (param.get(key) != null) {
                    builder.append(key.trim()).append("=")
                            .append(Uri.encode(param.get(key).toString())).append("&");
                }
            }
            result = builder.toString();
        }
        return result;
    }


    private void goAMap() throws Exception {
        try {
            // No origin is sent, only the converted destination together with poiname and the
            // app's name as sourceApplication.
            TreeMap<String, String> param = new TreeMap<>();
            param.put("dev", "0");
            param.put("style", "0");
            param.put("sourceApplication", mActivity.getResources().getString(R.string.app_name));//第三方app名称
            param.put("poiname", pointBean.getStart_point_name());
            LatLng latLng = new LatLng(pointBean.getStart_point_latitude(), pointBean.getStart_point_longitude());
            latLng = OutdoorsBottomGPSFragement.convert(mActivity, latLng);
            param.put("lat", "" + latLng.latitude);
            param.put("lon", "" + latLng.longitude);
            Intent intent = Intent.getIntent(createUrl("androidamap://navi", param));
            mActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("no gaode map");
        }
    }

    private void goQQMap() throws Exception {
        try {
            TreeMap<String, String> param = new TreeMap<>();
            param.put("type", "drive");
            param.put("from", "当前位置");
            // Only fromcoord uses the raw current location; tocoord is converted like the other
            // branches' destinations.
            param.put("fromcoord", cunrrentLocation.latitude + "," + cunrrentLocation.longitude);
            param.put("to", pointBean.getStart_point_name());
            LatLng latLng = new LatLng(pointBean.getStart_point_latitude(), pointBean.getStart_point_longitude());
            latLng = OutdoorsBottomGPSFragement.convert(mActivity, latLng);
            param.put("tocoord", latLng.latitude + "," + latLng.longitude);
            param.put("referer", mActivity.getResources().getString(R.string.app_name));
            // A plain http URL bound to no package, so this branch does not depend on an installed
            // map app.
            Intent intent = Intent.getIntent(createUrl("http://apis.map.qq.com/uri/v1/routeplan", param));
            mActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("no qq map");
        }
    }

    private void goGoogleMap() throws Exception {
        try {
            LatLng latLng = new LatLng(pointBean.getStart_point_latitude(), pointBean.getStart_point_longitude());
            latLng = OutdoorsBottomGPSFragement.convert(mActivity, latLng);
            // Builds google.navigation:q=lat,lon from the converted point, and setPackage pins the
            // intent to the Google Maps package.
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latLng.latitude + "," + latLng.longitude);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            mActivity.startActivity(mapIntent);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("no qq map");
        }
    }


}
