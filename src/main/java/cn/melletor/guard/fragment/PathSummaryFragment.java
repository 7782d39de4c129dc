/*
 * Shows per-day trip summaries. initView sets the title and a vertical RecyclerView, and loadData
 * posts a PathRequest to the itinerary summary endpoint. A 200 reply's page list becomes
 * summaries, which setupAdapter binds as one row per entry. Tapping a row opens the trip list for
 * that row's date.
 */
package cn.melletor.guard.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.BindView;

import cn.melletor.guard.R;
import cn.melletor.guard.model.net.Page;
import cn.melletor.guard.model.net.Parameter;
import cn.melletor.guard.model.net.PathRequest;
import cn.melletor.guard.model.net.PathSummary;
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

import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

public class PathSummaryFragment extends BaseFragment
{

	@BindView(R.id.recycler)
	RecyclerView recycler;
	
	private CommonAdapter<PathSummary> adapter;
	
	/**
	 * Replaced on each successful response and shared by the adapter and the click handler, so a
	 * row position indexes the same entry in both.
	 */
	private List<PathSummary> summaries;
	
	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment_path_summary;
	}

	@Override
	protected void initView()
	{
		setToolbarTitle("行程报告");
		initToolbar();
		LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		recycler.setLayoutManager(manager);
		recycler.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL, DensityUtils.dpToPx(getContext(), 4), 
				getContext().getResources().getColor(android.R.color.transparent)));
	}

	@Override
	protected void loadData()
	{
		String url = ApiConfig.baseUrl + "v1/itinerary/summary";
		// No fields are set on this request, unlike the list screen, which sets startDate.
		PathRequest request = new PathRequest();
		OkHttpUtils.postString().url(url).content(JSON.toJSONString(new Parameter<PathRequest>(request)))
				.mediaType(MediaType.parse("application/json; charset=utf-8")).build()
				.execute(new Callback<Result<Page<PathSummary>>>()
				{

					@Override
					public Result<Page<PathSummary>> parseNetworkResponse(Response response, int id) throws Exception
					{
						return JSON.parseObject(response.body().string(), new TypeReference<Result<Page<PathSummary>>>()
						{
						});
					}

					@Override
					public void onError(Call call, Exception e, int id)
					{
						lib.toast.util.ToastUtils.makeErrorText(activity, e.toString()).show();
					}

					@Override
					public void onResponse(Result<Page<PathSummary>> result, int id)
					{
						// A non-200 code keeps the current list and shows the server message; on
						// 403 it calls onUnauthorized before the toast.
						if (result.getCode() != 200)
						{
							if (result.getCode() == 403) 
							{
								PathSummaryFragment.this.onUnauthorized();
							}
							lib.toast.util.ToastUtils.makeErrorText(activity, result.getMessage()).show();
							return;
						}
						summaries = result.getData().getList();
						setupAdapter();
					}
				});
	}
	
	private void setupAdapter() 
	{
		// Each row shows the date, the distance with a "km" suffix, and the trip count after a
		// fixed label.
		adapter = new CommonAdapter<PathSummary>(getContext(), R.layout.item_path_summary, summaries)
		{
			protected void convert(ViewHolder holder, PathSummary model, int position)
			{
				holder.setText(R.id.tv_date, model.getDate());
				holder.setText(R.id.tv_distance, model.getDistance() + "km");
				holder.setText(R.id.tv_count, "行程数 " + model.getAmount());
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
				// Passes the summary's date string to Navigator.openPathList exactly as the server
				// returned it.
				Navigator.openPathList(PathSummaryFragment.this.getContext(), summaries.get(position).getDate(), false);
			}
		});
		recycler.setAdapter(adapter);
	}
}
