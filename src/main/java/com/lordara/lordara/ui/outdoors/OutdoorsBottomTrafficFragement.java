/*
 * Shows where an outdoors line starts on an AMap map, with its bus and driving plans, and opens
 * navigation to that point. The fragment is the map's LocationSource: when the map calls activate,
 * a one-shot high-accuracy location request starts, and each good fix is stored in
 * cunrrentLocation and passed to the map. A queued request fetches the PointBean, fills the plan
 * texts and drops a marker at the converted start point. Whichever of the fix and the marker
 * arrives second fits the camera to both, and the navi button needs both the fix and the point
 * before it starts navigation.
 */
package com.lordara.lordara.ui.outdoors;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.OutdoorsInfo;
import com.lordara.lordara.bean.PointBean;
import com.lordara.lordara.helper.WebNaviHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.utils.AppUtils;

import java.util.TreeMap;

public class OutdoorsBottomTrafficFragement extends BaseFragment implements LocationSource {

    private TextureMapView mapView;
    private AMap aMap;
    // 定位
    public AMapLocationClient mLocationClient = null;
    /**
     * The map's callback, given in activate and cleared in deactivate, so fixes that arrive after
     * a pause are ignored.
     */
    private LocationSource.OnLocationChangedListener mListener = null;
    /**
     * Last good fix; it stays null until the first one arrives and is read by both camera fits and
     * by the navi button.
     */
    private LatLng cunrrentLocation;
    private OutdoorsInfo outdoorsInfo;
    private PointBean pointBean;
    private TextView transitTv;
    private TextView drivetv;
    /**
     * Set once the start point is drawn; the location listener refits the camera only when it is
     * present.
     */
    private Marker endMarker;

    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // Nothing is done after deactivate (mListener null) or for a null location; an error
            // code of 0 is AMap's success value, and any other code is shown with its error text.
            if (mListener != null && amapLocation != null) {
                if (amapLocation != null && amapLocation.getErrorCode() == 0) {
                    cunrrentLocation = new LatLng(amapLocation.getLatitude(),
                            amapLocation.getLongitude());
                    mListener.onLocationChanged(amapLocation);
                    // The refit needs the marker and an attached fragment; it fits both points
                    // with 10 px of padding on the UI thread.
                    if (endMarker != null && getActivity() != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LatLngBounds.Builder builder = LatLngBounds
                                        .builder()
                                        .include(cunrrentLocation)
                                        .include(
                                                endMarker.getPosition());
                                CameraUpdate mUpadate = CameraUpdateFactory
                                        .newLatLngBounds(builder.build(), 10);
                                aMap.animateCamera(mUpadate);
                            }
                        });
                    }
                } else {
                    AppUtils.showMsg(mActivity, "定位失败,"
                            + amapLocation.getErrorCode() + ": "
                            + amapLocation.getErrorInfo());
                }
            }

        }
    };

    @Override
    protected View getLoadingTargetView() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.outdoors_info_bottom_traffic_layout,
                container, false);
    }

    /**
     * initView must find mapView before mapView.onCreate runs, and onCreate must run before
     * initData calls getMap, so the map exists before it is configured.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        outdoorsInfo = (OutdoorsInfo) getArguments().getSerializable(
                "outdoorsInfo");
        initView();
        mapView.onCreate(savedInstanceState);
        initData();
        initListener();
        // The start point fetch is posted to a later turn of the main looper, after the map and
        // listeners are set up.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                getPointBean();
            }
        });
    }

    /**
     * Posts token and line_id with no loading message. On success it fills the plans, adds the
     * start marker and fits the camera if a fix is already known. A successful reply without a
     * model changes nothing, so pointBean stays null.
     */
    private void getPointBean() {
        new HttpHelper(mActivity)
                .post(Request.getRequset("/outingstrategy/app/line_sys/start_point"),
                        new AbstractHttpListener() {
                            @Override
                            public void doInUI(Request request, Response response) {
                                // A reply that comes after the screen was left has no map to
                                // draw on.
                                if (!isAdded()) {
                                    return;
                                }
                                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                                    pointBean = response.model(PointBean.class);
                                    if (pointBean != null) {
                                        transitTv.setText(pointBean
                                                .getBus_plan());
                                        drivetv.setText(pointBean
                                                .getDriving_plan());
                                        LatLng latLng = new LatLng(
                                                pointBean.getStart_point_latitude(),
                                                pointBean.getStart_point_longitude());
                                        // The start coordinates are passed through
                                        // OutdoorsBottomGPSFragement.convert, and the converted
                                        // point is used for both the marker and the camera fit.
                                        latLng = OutdoorsBottomGPSFragement
                                                .convert(mActivity, latLng);
                                        MarkerOptions markerOption = new MarkerOptions();
                                        markerOption.position(latLng);
                                        markerOption
                                                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
                                                        .decodeResource(
                                                                getResources(),
                                                                R.drawable.map_end_ico)));
                                        endMarker = aMap
                                                .addMarker(markerOption);
                                        // With no fix yet the camera is left alone; the location
                                        // listener fits it when the fix comes in, since endMarker
                                        // is set by then.
                                        if (cunrrentLocation != null) {
                                            LatLngBounds.Builder builder = LatLngBounds
                                                    .builder()
                                                    .include(cunrrentLocation)
                                                    .include(latLng);
                                            CameraUpdate mUpadate = CameraUpdateFactory
                                                    .newLatLngBounds(
                                                            builder.build(), 10);
                                            aMap.animateCamera(mUpadate);
                                        }
                                    }
                                } else {
                                    AppUtils.showMsg(mActivity,
                                            response.getMsg());
                                }
                            }

                            @Override
                            public TreeMap<String, Object> getParams(
                                    Request request) {
                                TreeMap<String, Object> map = new TreeMap<String, Object>();
                                map.put("token", loginUser.tk);
                                map.put("line_id", outdoorsInfo.getId());
                                return map;
                            }
                        });
    }

    protected void initView() {
        mapView = (TextureMapView) findViewById(R.id.outdoors_info_traffic_mapview);
        transitTv = (TextView) findViewById(R.id.outdoors_info_traffic_transit_tv);
        drivetv = (TextView) findViewById(R.id.outdoors_info_traffic_drive_tv);
    }

    /**
     * Must run after mapView.onCreate; it fetches the map and applies setUpMap.
     */
    protected void initData() {
        aMap = mapView.getMap();
        setUpMap();
    }

    /**
     * Registers this fragment as the location source, so enabling the my-location layer makes the
     * map call activate. The location button is set twice here; the later call wins, so it is
     * shown.
     */
    private void setUpMap() {
        aMap.setLocationSource(this);// 设置定位监听
        aMap.getUiSettings().setMyLocationButtonEnabled(false); // 设置默认定位按钮是否显示
        aMap.getUiSettings().setAllGesturesEnabled(true);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        // 设置为true表示启动显示定位蓝点
        aMap.setMyLocationEnabled(true);
        // 设置定位的类型
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
    }

    /**
     * The navi button handles three cases: with no fix it shows a message and restarts the
     * one-shot location if a client still exists; with no start point it shows a message and
     * refetches it; with both it hands the point and the fix to WebNaviHelper.
     */
    private void initListener() {
        findViewById(R.id.outdoors_info_traffic_navi_view).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cunrrentLocation == null) {
                            AppUtils.showMsg(mActivity, "暂无当前位置");
                            // After onPause the client is null, so this restarts nothing until the
                            // map calls activate again.
                            if (mLocationClient != null) {
                                mLocationClient.startLocation();
                            }
                        } else {
                            if (pointBean == null) {
                                AppUtils.showMsg(mActivity, "暂无目的地");
                                getPointBean();
                            } else {
                                new WebNaviHelper().startNavi(mActivity,
                                        pointBean, cunrrentLocation);
                            }
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Stops and drops the location client and listener, so no fixes are handled while paused.
        deactivate();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // The null check covers the usual case where onPause already ran deactivate and nulled the
        // client.
        if (null != mLocationClient) {
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
    }

    /**
     * Stores the map's listener, and creates and starts a client only when none exists, so
     * repeated calls never run two clients at once.
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        mListener = listener;
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(mActivity);
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
            // 设置定位监听
            mLocationClient.setLocationListener(mLocationListener);
            // 设置为高精度定位模式
            mLocationOption
                    .setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // One-shot mode: each startLocation yields a single fix, which is why the navi button
            // can call it again to retry.
            mLocationOption.setOnceLocation(true);
            // 设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
            // 启动单次定位
            mLocationClient.startLocation();
        }
    }

    /**
     * Works with or without a client: it always clears the listener, and stops and destroys a
     * client only when one exists.
     */
    @Override
    public void deactivate() {
        mListener = null;
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        mLocationClient = null;
    }
}
