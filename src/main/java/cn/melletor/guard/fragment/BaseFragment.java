/*
 * Base for the app's screens: onCreateView inflates the subclass's layout and binds its annotated
 * views, then onActivityCreated stores the hosting BaseActivity and runs initView before loadData.
 * The toolbar helpers forward to that activity and do nothing while it is null.
 */
package cn.melletor.guard.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import cn.melletor.guard.activity.BaseActivity;

import com.bosch.phyd.sdk.ConnectionState;
import com.bosch.phyd.sdk.SdkContext;

public abstract class BaseFragment extends Fragment
{

	protected abstract void initView();

	protected abstract void loadData();

	protected abstract int getLayoutId();

	protected BaseActivity activity;

	public void setToolbarTitle(String title)
	{
		if (activity != null) {
			activity.setToolbarTitle(title);
		}
	}

	public void initToolbar() {
		if (activity != null) {
			activity.showBackButton();
		}
	}

	/**
	 * The checks are ordered so getInstance runs only after the SDK is initialized, and
	 * getConnectionState is only called on a non-null connection.
	 */
	public boolean isDeviceDisconnected() {
		return !SdkContext.isInitialized() || 
				SdkContext.getInstance().getHandler().getCurrentConnection() == null || 
				SdkContext.getInstance().getHandler().getCurrentConnection().getConnectionState() == ConnectionState.DISCONNECTED;
	}
	
	public void onUnauthorized() { };

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Must be set before initView, whose toolbar calls need it. loadData comes after initView
		// because subclasses read arguments in initView that loadData then sends.
		activity = (BaseActivity) getActivity();
		initView();
		loadData();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(getLayoutId(), container, false);
		ButterKnife.bind(this, view);
		return view;
	}
}
