/*
 * Shows the home dashboard: the car number, device and network indicators, minutes since the
 * connected log entry, and trip statistics. loadData posts a statistics request, and the outcome
 * of that request is what sets the network indicator. initView builds and registers a broadcast
 * receiver on the host activity; that receiver refreshes the indicators, and on its time action it
 * also re-fetches statistics. onDestroy unregisters the receiver. A long press on help posts an
 * SOS report with the last known position and then opens the help screen.
 */
package cn.melletor.guard.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import lib.toast.util.ToastUtils;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnLongClick;

import cn.melletor.guard.App;
import cn.melletor.guard.R;
import cn.melletor.guard.location.LocationChangeManager;
import cn.melletor.guard.location.LogManager;
import cn.melletor.guard.model.log.LogEntry;
import cn.melletor.guard.model.net.LocationInfo;
import cn.melletor.guard.model.net.Member;
import cn.melletor.guard.model.net.Parameter;
import cn.melletor.guard.model.net.Result;
import cn.melletor.guard.model.net.Statistics;
import cn.melletor.guard.util.ApiConfig;
import cn.melletor.guard.util.Navigator;
import cn.melletor.guard.util.Session;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.amap.api.maps.LocationSource;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.math.BigDecimal;
import java.util.Date;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

/**
 * onResume registers this fragment as the log manager's listener.
 */
public class HomeFragment extends BaseFragment implements LogManager.LogListener,LocationSource.OnLocationChangedListener {

    @BindView(R.id.tv_car_num)
    TextView tv_car_num;
    @BindView(R.id.tv_device_status)
    TextView tv_device_status;
    @BindView(R.id.iv_device_status)
    ImageView iv_device_status;
    @BindView(R.id.tv_net_status)
    TextView tv_net_status;
    @BindView(R.id.iv_net_status)
    ImageView iv_net_status;
    @BindView(R.id.tv_distance)
    TextView tv_distance;
    @BindView(R.id.tv_time)
    TextView tv_time;
    @BindView(R.id.tv_time2)
    TextView tv_time2;
    @BindView(R.id.tv_acceleration)
    TextView tv_acceleration;
    @BindView(R.id.tv_crash)
    TextView tv_crash;
    @BindView(R.id.tv_current_time)
    TextView tv_current_time;

    private Handler mainHandler;
    /**
     * Starts false, so the network label reads connected until the first statistics reply or error
     * arrives; only fetchStatistics changes it, and updateStatusViews reads it.
     */
    private boolean netOffline = false;

    /**
     * Built in createConnectionReceiver and registered on the activity in initView; onDestroy
     * removes the same instance.
     */
    private BroadcastReceiver connectionReceiver = null;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    public void onTripLogUpdated(final LogEntry entry) {
    }

    /**
     * Redraws both indicator pairs from current state, since neither view updates itself; call it
     * after any change to netOffline or to the device connection. Device state comes from
     * isDeviceDisconnected on each call, and each status icon is hidden while its side is
     * disconnected.
     */
    private void updateStatusViews() {
        tv_device_status.setText(isDeviceDisconnected() ? "未连接" : "已连接");
        tv_device_status.setTextColor(getResources().getColor(isDeviceDisconnected() ? R.color.ce9e9e9 : R.color.c8fc31f));
        iv_device_status.setVisibility(isDeviceDisconnected() ? View.GONE : View.VISIBLE);
        tv_net_status.setText(netOffline ? "未连接" : "已连接");
        tv_net_status.setTextColor(getResources().getColor(netOffline ? R.color.ce9e9e9 : R.color.c8fc31f));
        iv_net_status.setVisibility(netOffline ? View.GONE : View.VISIBLE);
    }

    /**
     * Integer division truncates the elapsed milliseconds to whole minutes; for example, a diff of
     * 150000 ms gives 150000 / 60000 = 2, shown as "2min". With no connected entry the label keeps
     * its previous text.
     */
    private void updateCurrentTime() {
        LogEntry entry = App.getInstance().getLogManager().findConnectedEntry();
        if(entry == null)
        {
            return;
        }
        long diff = new Date().getTime() - entry.getTimestamp().getTime();
        long minute = diff / (1000 * 60);
        tv_current_time.setText(minute + "min");
    }

    /**
     * getMember is dereferenced without a null check, so the session must already hold a member
     * when the view is built. createConnectionReceiver must run before registerConnectionReceiver,
     * because registration passes whatever the field holds at that moment.
     */
    @Override
    protected void initView() {
        tv_car_num.setText(Session.getInstance().getMember().getCarNo());
        updateStatusViews();
        mainHandler = new Handler(Looper.getMainLooper());
        createConnectionReceiver();
        registerConnectionReceiver();
    }

    @Override
    protected void loadData() {
        fetchStatistics();
    }

    @OnClick({R.id.ll_current_path, R.id.ll_path_report, R.id.btn_profile, R.id.btn_settings})
    public void onClick(View v) {
        // The current path opens only when a request id is stored; an empty or null id ignores
        // the tap.
        if (v.getId() == R.id.ll_current_path) {
            if (!TextUtils.isEmpty(Session.getInstance().getRequestId())) {

                Navigator.openPathDetail(getContext(), Session.getInstance().getRequestId(), false);
            }
        } else if (v.getId() == R.id.ll_path_report) {
            Navigator.openPathSummary(getContext(), false);
        } else if (v.getId() == R.id.btn_profile) {
            Navigator.openPerson(getContext(), false);
        } else if (v.getId() == R.id.btn_settings) {
            Navigator.openDeviceFromHome(getContext(), true, false);
        }
    }

    /**
     * This handles only the help button; returning false reports the long press as not consumed to
     * the view system.
     */
    @OnLongClick(R.id.btn_help)
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.btn_help) {
            // The SOS request is sent before the help screen opens. Its reply arrives
            // asynchronously and shows a toast: sent on code 200, failed otherwise.
            sendSosAlert();
            Navigator.openHelp(activity);
            return false;
        }
        return true;
    }


    /**
     * Unregisters the receiver that initView registered on the activity, so broadcasts stop
     * reaching this fragment once it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterConnectionReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again on every resume, so the log manager's listener points back at this fragment
        // each time it returns to the foreground.
        App.getInstance().getLogManager().setListener(this);
    }

    /**
     * Builds the SOS payload from session and location state. The request id goes into the address
     * field, the car's MAC into the label, and the last known latitude and longitude into the
     * coordinates; each piece that is unavailable is left unset. The code is always "HELP". The
     * reply is parsed as a statistics result, but only its code is read.
     */
    private void sendSosAlert() {
        String url = ApiConfig.baseUrl + "v1/accident/call";

        LocationInfo info = new LocationInfo();
        if (Session.getInstance().getRequestId() != null) {
            info.setAddress(Session.getInstance().getRequestId());
        }
        if(LocationChangeManager.getInstance().getLastLatLng() !=null)
        {
            info.setLatitude(LocationChangeManager.getInstance().getLastLatLng().latitude);
            info.setLongitude(LocationChangeManager.getInstance().getLastLatLng().longitude);
        }
        if (Session.getInstance().getMember() != null && Session.getInstance().getMember().getCar() != null) {
            info.setLabel(Session.getInstance().getMember().getCar().getMac());
        }
        info.setCode("HELP");

        OkHttpUtils.postString().url(url).content(JSON.toJSONString(new Parameter(info))).mediaType(MediaType.parse("application/json; charset=utf-8")).build().execute(new Callback<Result<Statistics>>() {
            @Override
            public Result<Statistics> parseNetworkResponse(Response response, int id) throws Exception {
                return JSON.parseObject(response.body().string(),
                        new TypeReference<Result<Statistics>>() {
                        });
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                ToastUtils.makeErrorText(activity, "SOS上报失败").show();
            }

            @Override
            public void onResponse(Result<Statistics> response, int id) {
                if (response.getCode() != 200) {
                    ToastUtils.makeErrorText(activity, "SOS上报失败").show();
                    return;
                }
                ToastUtils.makeText(activity,"SOS已上报，请耐心等待").show();
            }
        });
    }

    /**
     * The result of this request drives the network status: a transport error or a non-200 code
     * marks the network offline, and any 200 marks it online. A reply that comes after the
     * fragment has left its activity is dropped.
     */
    private void fetchStatistics() {
        String url = ApiConfig.baseUrl + "v1/driver/statistics";

        Member member = new Member();
        member.setId(Session.getInstance().getMemberId());

        OkHttpUtils.postString().url(url).content(JSON.toJSONString(new Parameter(member))).mediaType(MediaType.parse("application/json; charset=utf-8")).build().execute(new Callback<Result<Statistics>>() {
            @Override
            public Result<Statistics> parseNetworkResponse(Response response, int id) throws Exception {
                return JSON.parseObject(response.body().string(),
                        new TypeReference<Result<Statistics>>() {
                        });
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                if (!isAdded()) {
                    return;
                }
                netOffline = true;
                updateStatusViews();
            }

            @Override
            public void onResponse(Result<Statistics> response, int id) {
                if (!isAdded()) {
                    return;
                }
                if (response.getCode() == 200) {
                    if (response.getData() != null) {
                        Session.getInstance().setStatistics(response.getData());

                        showStatistics();
                    }

                    netOffline = false;
                    updateStatusViews();
                } else {
                    netOffline = true;
                    updateStatusViews();
                }
            }
        });
    }

    private void showStatistics() {
        // BigDecimal.valueOf goes through the double's decimal string, so half-up rounding acts on
        // the written digits: 12.35 becomes 12.4, and 7.04 becomes 7.0.
        BigDecimal decimal = BigDecimal.valueOf(Session.getInstance().getStatistics().getTotalDistance().doubleValue());
        tv_distance.setText(decimal.setScale(1,BigDecimal.ROUND_HALF_UP).toString());
        // totalTime is divided by 60 into minutes, then split into hours and leftover minutes; for
        // example, 7530 gives 125 minutes, so tv_time shows "2" and tv_time2 shows "h5m".
        int mins = Session.getInstance().getStatistics().getTotalTime().intValue() / 60;
        tv_time.setText(mins / 60 + "");
        tv_time2.setText("h" + mins % 60 + "m");
        tv_acceleration.setText(Session.getInstance().getStatistics().getAtypicalCount().toString());
        tv_crash.setText(Session.getInstance().getStatistics().getAccidentCount().toString());
    }

    /**
     * Connect and disconnect broadcasts only redraw the indicators. The time broadcast updates the
     * elapsed minutes and re-fetches statistics, which in turn refreshes the network indicator.
     * Intents with no action, or with any other action, are ignored.
     */
    private void createConnectionReceiver() {
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null) {
                    return;
                }

                switch (intent.getAction()) {
                    case "IntentFilterForConnectionConnect":
                    case "IntentFilterForConnectionDisconnect":
                        updateStatusViews();
                        break;
                    case "IntentFilterForConnectionTime":
                        updateCurrentTime();
                        fetchStatistics();
                        break;
                }
            }
        };
    }

    /**
     * The action strings must match the senders' actions exactly, because the filter compares them
     * as plain strings.
     */
    private void registerConnectionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("IntentFilterForConnectionConnect");
        filter.addAction("IntentFilterForConnectionDisconnect");
        filter.addAction("IntentFilterForConnectionTime");
        activity.registerReceiver(connectionReceiver, filter);
    }

    private void unregisterConnectionReceiver() {
        activity.unregisterReceiver(connectionReceiver);
    }

    @Override
    public void onLocationChanged(Location location) {

    }
}
