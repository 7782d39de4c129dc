/*
 * initView registers a receiver for discovery, removal, connect and disconnect broadcasts, and
 * each one reruns loadData. loadData reads the SDK handler's current device list and builds a
 * fresh adapter over it. A row shows connected when the handler's current connection has the same
 * device id. A tap builds a combined-mode configuration and asks ConnectionService to connect.
 */
package cn.melletor.guard.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import lib.toast.util.ToastUtils;

import cn.melletor.guard.R;
import cn.melletor.guard.service.ConnectionService;
import cn.melletor.guard.util.ConnectionPreferences;
import cn.melletor.guard.util.Navigator;

import com.bosch.phyd.sdk.BlePeripheral;
import com.bosch.phyd.sdk.ConnectionConfiguration;
import com.bosch.phyd.sdk.ConnectionMode;
import com.bosch.phyd.sdk.SdkContext;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

/**
 * Lists the devices that the SDK discovered with their connection state; tapping one connects to
 * it with the customer id and licence key from the preferences. Done goes home (after login) or
 * back ("isFromHome").
 */
public class DeviceFragment extends BaseFragment implements View.OnClickListener {

    RecyclerView recycler;

    /**
     * Read from the arguments. A missing key reads as false, so the screen has no back arrow and
     * Done opens home.
     */
    private boolean isFromHome;

    /**
     * The list the current adapter was built from; item clicks index into it, so it is replaced
     * together with the adapter.
     */
    private List<BlePeripheral> devices;

    private CommonAdapter<BlePeripheral> adapter;

    private BroadcastReceiver deviceReceiver = null;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device;
    }

    @Override
    protected void initView() {
        isFromHome = getArguments().getBoolean("isFromHome");
        setToolbarTitle("设备");
        if (isFromHome) {
            initToolbar();
        }
        recycler = getView().findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        getView().findViewById(R.id.btn_done).setOnClickListener(this);

        // Any of the four actions rebuilds the whole list, so row states follow each connect and
        // disconnect.
        deviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadData();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("IntentFilterForDeviceDiscovered");
        filter.addAction("IntentFilterForDeviceRemoved");
        filter.addAction("IntentFilterForConnectionConnect");
        filter.addAction("IntentFilterForConnectionDisconnect");
        // Registered on the activity and removed in onDestroy. The two calls must stay paired,
        // because unregistering a receiver that is not registered throws.
        activity.registerReceiver(deviceReceiver, filter);
    }

    @Override
    protected void loadData() {
        devices = SdkContext.getInstance().getHandler().getDevices();
        // A new adapter each time instead of a notify, so click positions always match the list
        // just read.
        adapter = new CommonAdapter<BlePeripheral>(getContext(), R.layout.item_device, devices) {
            protected void convert(ViewHolder holder, BlePeripheral model, int position) {
                holder.setText(R.id.tv_device_name, model.getDeviceName());
                holder.setText(R.id.tv_device_status, isConnectedTo(model) ? "已连接" : "未连接");
            }
        };
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {

            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }

            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                connect(devices.get(position));
            }
        });
        recycler.setAdapter(adapter);
    }

    private boolean isConnectedTo(BlePeripheral device) {
        // Checked first, so the current connection is asked for its peripheral only when
        // isDeviceDisconnected() is false; devices then match by id.
        return !isDeviceDisconnected()
                && SdkContext.getInstance().getHandler().getCurrentConnection().getPeripheral().getDeviceId().equals(device.getDeviceId());
    }

    /**
     * The customer id and licence key are settings that the app never writes; without them the
     * configuration refuses and its message is shown.
     */
    private void connect(BlePeripheral device) {
        try {
            // An unset customer id reads as "0" and an unset key as null. A customer id that is
            // not a number makes Integer.valueOf throw NumberFormatException, which the catch
            // below also shows as a toast.
            ConnectionConfiguration configuration = new ConnectionConfiguration(ConnectionMode.COMBINED,
                    Integer.valueOf(ConnectionPreferences.getString2(getContext(), "CustomerId", "0")),
                    ConnectionPreferences.getString2(getContext(), "LicenseKey", null));
            ConnectionService.getInstance().connect(device, configuration);
        } catch (RuntimeException e) {
            ToastUtils.makeErrorText(getContext(), e.getMessage()).show();
        }
    }

    @Override
    public void onClick(View v) {
        if (isFromHome) {
            activity.finish();
        } else {
            Navigator.openHome(getContext(), true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the registration made in initView; this happens here rather than when the view
        // goes, so broadcasts can still call loadData until the fragment is destroyed.
        activity.unregisterReceiver(deviceReceiver);
    }
}
