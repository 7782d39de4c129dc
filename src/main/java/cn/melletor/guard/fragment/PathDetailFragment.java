/*
 * Shows one trip. initView reads the "requestId" argument and prepares the map, and loadData posts
 * that id to the itinerary detail endpoint. A 200 reply goes to showDetail, which fills the text
 * fields and turns the trip's events into trackPoints for drawTrack. Any other code shows the
 * server message instead, after calling onUnauthorized on 403. The MapView's lifecycle is
 * forwarded from the fragment's own callbacks.
 */
package cn.melletor.guard.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import cn.melletor.guard.R;
import cn.melletor.guard.model.net.DriveEvent;
import cn.melletor.guard.model.net.Parameter;
import cn.melletor.guard.model.net.PathDetail;
import cn.melletor.guard.model.net.Result;
import cn.melletor.guard.util.ApiConfig;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

public class PathDetailFragment extends BaseFragment implements AMap.OnMapLoadedListener
{

	@BindView(R.id.tv_start)
	TextView tv_start;

	@BindView(R.id.tv_end)
	TextView tv_end;

	@BindView(R.id.tv_distance)
	TextView tv_distance;

	@BindView(R.id.tv_time)
	TextView tv_time;
	
	@BindView(R.id.tv_acceleration)
	TextView tv_acceleration;
	
	@BindView(R.id.tv_crash)
	TextView tv_crash;
	
	@BindView(R.id.map)
	MapView mMapView;

	private AMap aMap = null;
	
	private String requestId;
	
	/**
	 * Set on the first camera change after the track listener is installed, so the extra zoom-out
	 * happens at most once per fragment instance.
	 */
	private boolean cameraAdjusted = false;
	
	private Polyline trackLine;
	
	/**
	 * Null until the first successful load; drawTrack does nothing while it is null or empty.
	 */
	private List<LatLng> trackPoints;
	
	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment_path_detail;
	}

	@Override
	protected void initView()
	{
		setToolbarTitle("行程报告");
		initToolbar();
		// Must run before loadData, which sends this id as the detail request's key.
		requestId = getArguments().getString("requestId");
		if (aMap == null) {
			aMap = mMapView.getMap();
		}
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.setOnMapLoadedListener(this);
		// On a fresh instance trackPoints is still null, so this draws nothing. It redraws only
		// when the instance already holds points from an earlier load and its view is rebuilt.
		drawTrack();
	}

	@Override
	protected void loadData()
	{
		String url = ApiConfig.baseUrl + "v1/itinerary/detail";
		PathDetail pathDetail = new PathDetail();
		pathDetail.setId(requestId);
		// The body is the PathDetail wrapped in Parameter and serialized by fastjson.
		// parseNetworkResponse decodes the reply into Result<PathDetail>, so onResponse receives a
		// typed object.
		OkHttpUtils.postString().url(url).content(JSON.toJSONString(new Parameter<PathDetail>(pathDetail)))
				.mediaType(MediaType.parse("application/json; charset=utf-8")).build()
				.execute(new Callback<Result<PathDetail>>()
				{

					@Override
					public void onError(Call call, Exception e, int id)
					{
						lib.toast.util.ToastUtils.makeErrorText(activity, e.toString()).show();
					}

					@Override
					public void onResponse(Result<PathDetail> result, int id)
					{
						if (result.getCode() != 200)
						{
							if (result.getCode() == 403) 
							{
								PathDetailFragment.this.onUnauthorized();
							}
							lib.toast.util.ToastUtils.makeErrorText(activity, result.getMessage()).show();
							return;
						}
						showDetail(result.getData());
					}

					@Override
					public Result<PathDetail> parseNetworkResponse(Response response, int id) throws Exception
					{
						return JSON.parseObject(response.body().string(), new TypeReference<Result<PathDetail>>()
						{
						});
					}
				});
	}

	private LatLngBounds buildBounds(List<LatLng> trackPoints)
	{
		// Grows a bounding box over every point; drawTrack only calls this with a non-empty list.
		LatLngBounds.Builder builder = LatLngBounds.builder();
		if (trackPoints == null)
		{
			return builder.build();
		}
		for (int i = 0; i < trackPoints.size(); i++)
		{
			builder.include(trackPoints.get(i));
		}
		return builder.build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// super inflates and binds first, so mMapView is non-null here. The MapView needs onCreate
		// with the saved state before it can render.
		mMapView.onCreate(savedInstanceState);
		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mMapView.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mMapView.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mMapView.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	private void showDetail(PathDetail pathDetail)
	{
		tv_start.setText(pathDetail.getStartAddress());
		tv_end.setText(pathDetail.getEndAddress());
		long time = 0;
		if (pathDetail.getEndTime() != null && pathDetail.getStartTime() != null)
		{
			time = pathDetail.getEndTime().getTime() - pathDetail.getStartTime().getTime();
		}
		// trip duration in whole minutes
		time = (int) time / 1000 / 60;
		
		// Example: a start of 08:00 and an end of 09:35 differ by 5,700,000 ms, which becomes 95
		// minutes and displays as "1h35m". A missing start or end shows "0h0m".
		tv_time.setText((time / 60) + "h" + (time % 60) + "m");
		tv_distance.setText(pathDetail.getDistance() + "km");
		tv_acceleration.setText(pathDetail.getBadCount() + "次");
		tv_crash.setText(pathDetail.getHitCount() + "起");
		
		// A new list is built on each call, in the order the events arrive, so the polyline joins
		// them in that order.
		trackPoints = new ArrayList<LatLng>();
		for (DriveEvent event : pathDetail.getDetail()) 
		{
			trackPoints.add(new LatLng(event.getLatitude(), event.getLongitude()));			
		}
		drawTrack();
	}

	@Override
	public void onMapLoaded()
	{
	}
	
	private void drawTrack() 
	{
		if (trackPoints != null && trackPoints.size() > 0)
		{
			trackLine = aMap.addPolyline(new PolylineOptions().addAll(trackPoints).color(Color.GREEN));
			// Fits the camera to the whole track with 200 pixels of padding; the listener below
			// then widens the view by one zoom level.
			aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(buildBounds(trackPoints), 200));
	        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() 
	        {
				public void onCameraChangeFinish(CameraPosition cameraPosition) 
				{
				}
				
				// zooms out one level, only on the first camera change after fitting the track
				public void onCameraChange(CameraPosition cameraPosition) 
				{
					if (!cameraAdjusted) 
					{
		            	float zoom = aMap.getCameraPosition().zoom;
		            	cameraAdjusted = true;
		                // Example: a fitted zoom of 15 becomes 14. At 4 or below, the zoom is left
		                // as it is.
		                if (zoom > 4) {
		                    aMap.moveCamera(CameraUpdateFactory.zoomTo(zoom - 1));
		                }
					}
				}
			});
		}
	}
}
