/*
 * Shows one outdoor route on an AMap satellite map, with its sign points and the user's position.
 * After the activity is created, a request posted to the main loop fetches the line's sign points
 * and a GPS track URL. The track is then read from a cache file named after the URL's MD5, or
 * downloaded into that file, and parsed on a worker thread. The parsed points are drawn as a white
 * polyline with start and end markers. The fragment is also the map's LocationSource, taking one
 * high-accuracy fix per activation. Whichever of the drawn route and the first fix arrives second
 * frames the camera on the route.
 */
package com.lordara.lordara.ui.outdoors;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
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
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.downloader.bizs.DLManager;
import com.lordara.libs.net.downloader.interfaces.SimpleDListener;
import com.lordara.libs.util.FileUtil;
import com.lordara.libs.util.MD5;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.bean.OutdoorsInfo;
import com.lordara.lordara.bean.SignPointBean;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.Converter;
import com.lordara.lordara.view.windows.OutdoorsGPSPopWnidow;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParser;

/**
 * Implementing LocationSource and calling setMyLocationEnabled in setUpMap makes the map call
 * activate and deactivate, which start and stop the location client below.
 */
public class OutdoorsBottomGPSFragement extends BaseFragment implements LocationSource {

    private TextureMapView mapView;
    private AMap aMap;
    /**
     * Parallel to signMarkers: index i of one list belongs to index i of the other, and both the
     * click listener and the icon callbacks look up by that index.
     */
    private List<SignPointBean> signPointBeens;
    private ArrayList<Marker> signMarkers;

    private OutdoorsInfo outdoorsInfo;
    /**
     * Set from outside the fragment; the only thing it decides here is whether startUpFile shows
     * the loading dialog.
     */
    public boolean isVisibile;
    /**
     * Written by the parse worker thread and read on the UI thread afterwards; it stays null until
     * a parse succeeds, and a failed parse keeps the previous value.
     */
    private List<LatLng> gpsList;

    /**
     * Non-null once a successful fix has arrived; initGPSList and the location callback both read
     * it to decide which one frames the camera.
     */
    private LatLng cunrrentLocation;

    @Override
    protected View getLoadingTargetView() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.outdoors_info_bottom_gps_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments must hold a Serializable under "outdoorsInfo"; its id is sent as line_id
        // when fetching sign points.
        outdoorsInfo = (OutdoorsInfo) getArguments().getSerializable("outdoorsInfo");
        initView();
        // The order matters: initView finds the map view, onCreate hands it the saved state, and
        // only then does initData call getMap on it.
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        initData();
        initListener();
        // Posting runs the request on a later turn of the main loop, after this lifecycle call has
        // returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                getSignBean();
            }
        });
    }


    private void getSignBean() {
        // The listener fields list and gps_url are filled in doInBackground and read in doInUI, so
        // the parsed reply passes from one callback to the other through them.
        new HttpHelper(mActivity).post(Request.getRequset("/outingstrategy/app/line_sys/gps_sign_list"), new AbstractHttpListener() {
            List<SignPointBean> list;
            String gps_url;

            @Override
            public void doInUI(Request request, Response response) {

                // Only a status of at least STATUS_SUCCESS starts the track load and the markers;
                // any lower status just shows the server's message.
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {

                    startUpFile(gps_url);

                    signPointBeens = list;
                    // A screen left before the reply came has no map to mark.
                    //设置点标记和map标记
                    if (isAdded()) {
                        addMarkers();
                    }
                } else {
                    AppUtils.showMsg(mActivity, response.getMsg());
                }
            }

            @Override
            public void doInBackground(Request request, Response response) {
                super.doInBackground(request, response);
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    list = response.listFrom(SignPointBean.class, "sign_list");
                    gps_url = JSONUtil.getString(response.jSON(), "gps_url");
                }
                // An empty list makes addMarkers loop zero times when the reply failed or had no
                // sign_list.
                if (list == null)
                    list = new ArrayList<>();
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> treeMap = new TreeMap<>();
                treeMap.put("token", loginUser.tk);
                treeMap.put("line_id", outdoorsInfo.getId());
                return treeMap;
            }
        });
    }

    /**
     * Shared by startUpFile, which picks the cache path, and the download callback, which moves
     * the finished file there.
     */
    private File gpsFile = null;

    private void startUpFile(String url) {
        if (isVisibile)
            showProgressDialog("加载GPS数据...");
        try {
            // The same URL always hashes to the same name, so a later visit finds the file and
            // skips the download. Any exception here shows the link error and returns without
            // downloading.
            gpsFile = new File(FileUtil.getFileDir(), MD5.encryptMD5(url) + ".xml");
            if (gpsFile != null && gpsFile.exists()) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("filePath", gpsFile.getAbsolutePath());
                msg.setData(bundle);
                // The value 2 tells updateHandler that a ready XML file sits at the "filePath"
                // entry.
                msg.what = 2;
                updateHandler.sendMessage(msg);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showMsg(mActivity, "链接异常");
            return;
        }
        // The download goes into FileUtil.getDir() under a random name: a UUID with its dashes
        // removed, 32 characters. onFinish then moves it to the cache path.
        DLManager.getInstance(mActivity).dlStart(url, FileUtil.getDir().getAbsolutePath(), UUID.randomUUID().toString().replaceAll("-", ""), new SimpleDListener() {
            int fileLength;

            @Override
            public void onStart(String fileName, String realUrl, int fileLength) {
                this.fileLength = fileLength;
            }

            @Override
            public void onProgress(int progress) {
                Message message = new Message();
                message.what = 1;
                Bundle bundle = new Bundle();
                // Example: 512 bytes of a 2048-byte file gives 0.25 × 100 = 25, truncated to int
                // and stored as the float 25.0.
                bundle.putFloat("progress", (int) (((float) progress / (float) fileLength) * 100));
                message.setData(bundle);
                updateHandler.sendMessage(message);
            }

            @Override
            public void onFinish(File file) {
                // The file is moved into gpsFile before message 2 is sent, so the parser reads the
                // cache path and not the temporary download.
                FileUtil.moveFile(file.getAbsolutePath(), gpsFile.getAbsolutePath());
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("filePath", gpsFile.getAbsolutePath());
                msg.setData(bundle);
                msg.what = 2;
                updateHandler.sendMessage(msg);
                file.delete();
            }

            @Override
            public void onError(int status, String msg) {
                updateHandler.sendEmptyMessage(3);
            }
        });
    }

    /**
     * Message codes: 1 carries download progress, 2 carries a file path to parse, and 3 reports a
     * download error and closes the dialog. The no-argument Handler binds to the looper of the
     * thread that constructs the fragment.
     */
    private Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    float progress = msg.getData().getFloat("progress");
                    break;
                case 2:
                    String resultFilePath = msg.getData().getString("filePath");
                    parseGPSXml(resultFilePath);
                    break;
                case 3:
                    dismissProgressDialog();
                    break;
            }
        }

        ;
    };

    /**
     * Returning false for the start and end markers leaves the click to the map's default
     * handling. A sign marker is found in signMarkers by equality, and its index selects the
     * matching bean. The popup is created once, then refilled through initData, and returning true
     * consumes the click. Any other marker, such as the plain point icons from the first pass of
     * addMarkers, falls through to false.
     */
    private AMap.OnMarkerClickListener onMarkerClickListener = new AMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {

            if (startMarker != null && startMarker.equals(marker))
                return false;
            if (endMarker != null && endMarker.equals(marker))
                return false;

            for (int i = 0; i < signMarkers.size(); i++) {
                Marker markers = signMarkers.get(i);
                if (markers.equals(marker)) {
                    if (outdoorsGPSPopWnidow == null)
                        outdoorsGPSPopWnidow = new OutdoorsGPSPopWnidow(mActivity, signPointBeens.get(i));
                    else
                        outdoorsGPSPopWnidow.initData(signPointBeens.get(i));
                    outdoorsGPSPopWnidow.showAtLocation(mapView, Gravity.BOTTOM, 0, 0);
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Each call makes its own single-thread executor for one parse task, so file reading and XML
     * parsing stay off the UI thread. The results come back to the UI through runOnUiThread.
     */
    private void parseGPSXml(final String filePath) {
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                FileInputStream fileInputStream = null;
                try {
                    PullBookParser pullBookParser = new PullBookParser();
                    fileInputStream = new FileInputStream(filePath);
                    // The field is assigned from the worker thread; if parsing throws, the catch
                    // below closes the dialog and reports the error instead.
                    gpsList = pullBookParser.parse(fileInputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (getActivity() != null)
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                AppUtils.showMsg(mActivity, "加载GPS数据失败");
                            }
                        });
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // If the fragment is detached, nothing is drawn and the dialog stays open. If no
                // list was ever parsed, nothing is drawn.
                if (gpsList != null && getActivity() != null)
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            initGPSList();
                        }
                    });
            }
        });
        // shutdown does not cancel the task already submitted; it refuses new tasks and lets the
        // thread end once run returns.
        executorService.shutdown();
    }

    private Polyline polyline;

    /**
     * Runs on the UI thread, posted by parseGPSXml. If a fix has already arrived, the camera is
     * framed here. Otherwise the location callback frames it later, once it sees a non-null
     * polyline.
     */
    private void initGPSList() {
        polyline = aMap.addPolyline((new PolylineOptions()).addAll(gpsList).width(10).color(Color.WHITE));

        if (cunrrentLocation != null && getActivity() != null && !gpsList.isEmpty()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The bounds hold four samples: first, one third, two thirds and last. For 10
                    // points that is indices 0, (int)3.33 = 3, (int)6.67 = 6 and 9; for one point
                    // all four are index 0. The padding is 10 pixels.
                    LatLngBounds.Builder b = LatLngBounds.builder()
                            .include(gpsList.get(0))
                            .include(gpsList.get((int) (gpsList.size() * 1 / 3.0)))
                            .include(gpsList.get((int) (gpsList.size() * 2 / 3.0)))
                            .include(gpsList.get(gpsList.size() - 1));
                    CameraUpdate mCameraUpdate = CameraUpdateFactory.newLatLngBounds(b.build(), 10);
                    aMap.animateCamera(mCameraUpdate);
                }
            });
        }

        // With an empty gpsList, get(0) throws IndexOutOfBoundsException, which is caught, so no
        // start or end marker is drawn.
        try {
            addStartMarker(gpsList.get(0));//绘制起始地点
            addEndMarker(gpsList.get(gpsList.size() - 1));//绘制终点
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The marker is kept in startMarker so the click listener can tell it apart from sign markers.
     */
    private void addStartMarker(LatLng latLng) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.map_start_ico)));

        startMarker = aMap.addMarker(markerOptions);
    }

    private Marker startMarker;
    private Marker endMarker;

    /**
     * The marker is kept in endMarker for the same reason the start marker is kept.
     */
    private void addEndMarker(LatLng latLng) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.map_end_ico)));

        endMarker = aMap.addMarker(markerOptions);
    }


    /**
     * Two passes over the sign points, each converting the GPS coordinates with convert. The first
     * pass adds a plain point icon per sign that is never stored. The second adds a layout-based
     * marker per sign and stores it in signMarkers at the same index as its bean. The anchor (0.5,
     * 24/27 ≈ 0.889) centers the icon horizontally and places the point about 89% of the way down.
     */
    private void addMarkers() {
        // A new list is made on each call, so the indexes in signMarkers always start at 0 and
        // follow signPointBeens.
        signMarkers = new ArrayList<>();
        for (int i = 0; i < signPointBeens.size(); i++) {
            SignPointBean signPointBean = signPointBeens.get(i);
            LatLng latLng = new LatLng(signPointBean.getPoint_latitude(), signPointBean.getPoint_longitude());
            latLng = convert(OutingApplication.getInstance(), latLng);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_point_ico));
            markerOptions.anchor(0.5f, 24f / 27f);
            aMap.addMarker(markerOptions);
        }
        for (int i = 0; i < signPointBeens.size(); i++) {
            // Each image callback captures index, so it replaces the right slot even though the
            // images can finish loading in any order.
            final int index = i;
            SignPointBean signPointBean = signPointBeens.get(i);
            LatLng latLng = new LatLng(signPointBean.getPoint_latitude(), signPointBean.getPoint_longitude());
            latLng = convert(OutingApplication.getInstance(), latLng);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            View markerView = mActivity.getLayoutInflater().inflate(R.layout.outdoors_info_gps_sign_view, null);
            markerOptions.icon(BitmapDescriptorFactory.fromView(markerView));
            markerOptions.anchor(0.5f, 24f / 27f);
            Marker m = aMap.addMarker(markerOptions);

            signMarkers.add(m);

            // Glide loads the sign's icon into a 21 dp square target; the marker is then rebuilt
            // around the loaded bitmap.
            ImageCacheUtil.bindImage(mActivity, signPointBean.getIcon(), new SimpleTarget<GlideBitmapDrawable>(AppUtils.dpToPx(21), AppUtils.dpToPx(21)) {
                @Override
                public void onResourceReady(GlideBitmapDrawable drawable, GlideAnimation<? super GlideBitmapDrawable> glideAnimation) {
                    // The placeholder is removed before the new marker is added, and set keeps the
                    // same index. This way the click listener still maps the marker to
                    // signPointBeens.get(index).
                    signMarkers.get(index).remove();
                    SignPointBean signPointBean = signPointBeens.get(index);
                    LatLng latLng = new LatLng(signPointBean.getPoint_latitude(), signPointBean.getPoint_longitude());
                    latLng = convert(OutingApplication.getInstance(), latLng);
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(latLng);
                    markerOptions.anchor(0.5f, 24f / 27f);
                    //在这里加载自己的view
                    View markerView = mActivity.getLayoutInflater().inflate(R.layout.outdoors_info_gps_sign_view, null);
                    ImageView imageView = (ImageView) markerView.findViewById(R.id.map_mark_ico_iv);
                    imageView.setImageBitmap(drawable.getBitmap());
                    markerOptions.icon(BitmapDescriptorFactory.fromView(markerView));
                    Marker addMarker = aMap.addMarker(markerOptions);
                    signMarkers.set(index, addMarker);
                }
            });
        }
    }


    protected void initView() {
        mapView = (TextureMapView) findViewById(R.id.outdoors_info_gps_mapview);
    }

    protected void initData() {
        aMap = mapView.getMap();
        setUpMap();
    }

    /**
     * The map settings are applied once, right after getMap in initData.
     */
    private void setUpMap() {
        aMap.setMapType(AMap.MAP_TYPE_SATELLITE);// 地图模式可选类型：MAP_TYPE_NORMAL,MAP_TYPE_SATELLITE,MAP_TYPE_NIGHT
        aMap.setLocationSource(this);// 设置定位监听
        aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        aMap.getUiSettings().setAllGesturesEnabled(true);// 设置是否可触发所有手势事件
        aMap.getUiSettings().setZoomControlsEnabled(true);// 设置是否显示缩放按钮
        aMap.getUiSettings().setCompassEnabled(true);// 设置指南针是否显示
        aMap.getUiSettings().setScaleControlsEnabled(true);// 设置比例尺是否显示
        aMap.setMyLocationEnabled(true);
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);// 设置定位模式
        aMap.setOnMarkerClickListener(onMarkerClickListener);
    }

    private void initListener() {
    }

    /**
     * 方法必须重写
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // deactivate also stops and destroys the location client, so pausing ends location updates
        // until the map activates the source again.
        deactivate();
    }

    /**
     * 方法必须重写
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 方法必须重写
     */
    @Override
    public void onDestroy() {
        // The client is destroyed here too, in case it still exists; deactivate normally sets it
        // to null already.
        super.onDestroy();
        mapView.onDestroy();
        if (null != mLocationClient) {
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
    }

    /**
     * 定位激活
     *
     * @param listener
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        // A client is created only when none exists. setOnceLocation(true) means each activation
        // delivers a single fix to mLocationListener, which forwards it to the stored listener.
        mListener = listener;
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(mActivity);
            //设置定位回调监听
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
            mLocationClient.setLocationListener(mLocationListener);
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mLocationOption.setOnceLocation(true);
            mLocationClient.setLocationOption(mLocationOption);
            mLocationClient.startLocation();
        }
    }

    /**
     * 停止定位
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

    /**
     * Converts a GPS coordinate into the map's coordinate system with AMap's CoordinateConverter.
     * If anything is thrown, including an Error, it falls back to Converter.gcj_encrypt on the raw
     * latitude and longitude.
     */
    public static LatLng convert(Context context, LatLng sourceLatLng) {
        CoordinateConverter converter = new CoordinateConverter(context);
        // CoordType.GPS 待转换坐标类型
        converter.from(CoordinateConverter.CoordType.GPS);
        // sourceLatLng待转换坐标点 LatLng类型
        LatLng desLatLng = null;
        try {
            DPoint desDPoint = new DPoint(sourceLatLng.latitude, sourceLatLng.longitude);
            converter.coord(desDPoint);
            DPoint dPoint = converter.convert();
            desLatLng = new LatLng(dPoint.getLatitude(), dPoint.getLongitude());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            desLatLng = Converter.gcj_encrypt(sourceLatLng.latitude, sourceLatLng.longitude);
        }
        return desLatLng;
    }


    /**
     * Holds the active location session; activate creates it and deactivate or onDestroy sets it
     * back to null.
     */
    public AMapLocationClient mLocationClient = null;

    //声明定位回调监听器
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {

            if (mListener != null && amapLocation != null) {
                if (amapLocation != null
                        && amapLocation.getErrorCode() == 0) {
                    mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
                    if (polyline != null && cunrrentLocation == null && !gpsList.isEmpty()) {
                        LatLngBounds.Builder b = LatLngBounds.builder()
                                .include(gpsList.get(0))
                                .include(gpsList.get((int) (gpsList.size() * 1 / 3.0)))
                                .include(gpsList.get((int) (gpsList.size() * 2 / 3.0)))
                                .include(gpsList.get(gpsList.size() - 1));
                        CameraUpdate mCameraUpdate = CameraUpdateFactory.newLatLngBounds(b.build(), 10);

                        aMap.animateCamera(mCameraUpdate);
                    }
                    cunrrentLocation = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                } else {
                    AppUtils.showMsg(mActivity, "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo());
                }
            }
        }
    };

    private OnLocationChangedListener mListener = null;
    private OutdoorsGPSPopWnidow outdoorsGPSPopWnidow;


    /**
     * A pull parser for GPX-style XML. pointList is created at the start of the document. Each
     * trkpt start tag reads its lat and lon attributes, and the matching end tag converts that
     * point and appends it. Other elements, including ones nested inside trkpt, are ignored. A
     * file with no trkpt yields an empty list. A missing lat or lon makes Double.valueOf throw,
     * and the exception reaches the catch in parseGPSXml.
     */
    static class PullBookParser {

        public List<LatLng> parse(InputStream is) throws Exception {
            List<LatLng> pointList = null;
            LatLng point = null;

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        pointList = new ArrayList<LatLng>();
                        break;
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("trkpt")) {
                            point = new LatLng(
                                    Double.valueOf(parser.getAttributeValue(null, "lat")),
                                    Double.valueOf(parser.getAttributeValue(null, "lon"))
                            );
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("trkpt")) {
                            point = convert(OutingApplication.getInstance(), point);
                            pointList.add(point);
                            point = null;
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
            return pointList;
        }
    }
}
