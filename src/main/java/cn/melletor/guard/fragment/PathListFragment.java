/*
 * Lists the trips for one date. initView takes the "date" argument, uses it as the toolbar title
 * and sets up a vertical RecyclerView, and loadData posts that date to the itinerary list
 * endpoint. A 200 reply's page list becomes pathDetails, which setupAdapter binds to rows. Tapping
 * a row opens that trip's detail by its id.
 */
package cn.melletor.guard.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.BindView;

import cn.melletor.guard.R;
import cn.melletor.guard.model.net.Page;
import cn.melletor.guard.model.net.Parameter;
import cn.melletor.guard.model.net.PathDetail;
import cn.melletor.guard.model.net.PathRequest;
import cn.melletor.guard.model.net.Result;
import cn.melletor.guard.util.ApiConfig;
import cn.melletor.guard.util.DensityUtils;
import cn.melletor.guard.util.DividerItemDecoration;
import cn.melletor.guard.util.Navigator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.text.SimpleDateFormat;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

public class PathListFragment extends BaseFragment
{

	@BindView(R.id.recycler)
	RecyclerView recycler;

	private String startDate;
	
	/**
	 * Replaced by each successful response. The adapter and the click handler both index into this
	 * same list, so a row position maps directly to an entry.
	 */
	private List<PathDetail> pathDetails;
	
	private CommonAdapter<PathDetail> adapter;

	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment_path_list;
	}

	@Override
	protected void initView()
	{
		initToolbar();
		startDate = this.getArguments().getString("date");
		setToolbarTitle(startDate);
		LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		recycler.setLayoutManager(manager);
		// Rows are separated by a transparent 4dp gap rather than a visible line.
		recycler.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL, DensityUtils.dpToPx(getContext(), 4), 
				getContext().getResources().getColor(android.R.color.transparent)));
	}

	@Override
	protected void loadData()
	{
		String url = ApiConfig.baseUrl + "v1/itinerary/list";
		PathRequest queryRequest = new PathRequest();
		// startDate is set in initView, so this relies on BaseFragment running initView first.
		queryRequest.setStartDate(startDate);
		OkHttpUtils.postString().url(url).content(JSON.toJSONString(new Parameter<PathRequest>(queryRequest)))
				.mediaType(MediaType.parse("application/json; charset=utf-8")).build()
				.execute(new Callback<Result<Page<PathDetail>>>()
				{

					@Override
					public Result<Page<PathDetail>> parseNetworkResponse(Response response, int id) throws Exception
					{
						return JSON.parseObject(response.body().string(), new TypeReference<Result<Page<PathDetail>>>()
						{
						});
					}

					@Override
					public void onError(Call call, Exception e, int id)
					{
						lib.toast.util.ToastUtils.makeErrorText(activity, e.toString()).show();
					}

					@Override
					public void onResponse(Result<Page<PathDetail>> result, int id)
					{
						// Any code other than 200 leaves the list unchanged and shows the server
						// message; 403 also calls onUnauthorized before the toast.
						if (result.getCode() != 200)
						{
							if (result.getCode() == 403) 
							{
								PathListFragment.this.onUnauthorized();
							}
							lib.toast.util.ToastUtils.makeErrorText(activity, result.getMessage()).show();
							return;
						}
						pathDetails = result.getData().getList();
						setupAdapter();
					}
				});
	}
	
	private void setupAdapter() 
	{
		// A new adapter is built on every successful response and replaces the old one on the
		// recycler.
		adapter = new CommonAdapter<PathDetail>(getContext(), R.layout.item_path_list, pathDetails)
		{
			protected void convert(ViewHolder holder, PathDetail model, int position)
			{
				// Times use 24-hour "HH:mm" in the device's default time zone. Example: a start of
				// 08:05 and an end of 09:40 show "08:05 - 09:40". With no end only "08:05" shows,
				// and with no start the field is empty.
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				String timeString = "";
				if (model.getStartTime() != null)
				{
					timeString += sdf.format(model.getStartTime());
					if (model.getEndTime()!= null)
					{
						timeString += " - " + sdf.format(model.getEndTime());
					}
				}
				holder.setText(R.id.tv_path_name, timeString);
				holder.setText(R.id.tv_distance, model.getDistance() + "km");
				holder.setText(R.id.tv_start, model.getStartAddress());
				holder.setText(R.id.tv_end, model.getEndAddress());
			}
		};
		adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() 
		{
			
			public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) 
			{
				return false;
			}
			
			public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) 
			{
				Navigator.openPathDetail(PathListFragment.this.getContext(), pathDetails.get(position).getId(), false);
			}
		});
		recycler.setAdapter(adapter);
	}
	
}
