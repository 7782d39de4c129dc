/*
 * Profile screen. The member's phone, name and car are read from Session each time the fragment
 * resumes. One click handler dispatches on the view id to edit the car, open the about page, open
 * an external web page, or confirm logout. loadData has nothing to fetch.
 */
package cn.melletor.guard.fragment;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.melletor.guard.R;
import cn.melletor.guard.util.Navigator;
import cn.melletor.guard.util.Session;

public class PersonFragment extends BaseFragment
{

	@BindView(R.id.tv_phone)
	TextView tv_phone;
	
	@BindView(R.id.tv_name)
	TextView tv_name;
	
	@BindView(R.id.tv_car_num)
	TextView tv_car_num;
	
	@BindView(R.id.rl_about)
	RelativeLayout rl_about;
	
	@Override
	protected void initView()
	{
		setToolbarTitle("个人中心");
		initToolbar();
	}

	@Override
	protected void loadData()
	{
		
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment_person;
	}
	
	@OnClick({R.id.btn_modify, R.id.rl_about, R.id.rl_official, R.id.btn_exit})
	public void onClick(View view)
	{
		// Every id listed in @OnClick needs a branch here; a click on an id without one does
		// nothing.
		if (view.getId() == R.id.btn_modify) 
		{
			Navigator.openCarAdd(getContext(), true, false);
		}
		else if (view.getId() == R.id.rl_about) 
		{
			Navigator.openAbout(getContext());
		}
		else if (view.getId() == R.id.rl_official)
		{
			// ACTION_VIEW lets the system choose an app for the link. When no app can handle it,
			// the exception is swallowed and the tap does nothing.
			try 
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);     
				intent.setData(Uri.parse("http://www.vendor.example"));  
				startActivity(intent);
			}catch (ActivityNotFoundException e) 
			{
				
			}
		}
		else if (view.getId() == R.id.btn_exit) 
		{
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
			builder.setTitle("退出登录吗?");
			// The dialog is cancelable, so back or an outside tap closes it just as Cancel does.
			// Only the positive button clears the Session and opens login.
			builder
					.setMessage(null)
					.setCancelable(true)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							Session.getInstance().clear();
							Navigator.openLogin(getContext(), true);
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
						}
					}).create().show();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Reading on every resume refreshes these fields after returning from the car edit screen.
		// A sex code of 1 picks the first honorific; any other value picks the second.
		tv_phone.setText(Session.getInstance().getMember().getMobile());
		tv_name.setText(Session.getInstance().getMember().getName() + (Session.getInstance().getMember().getSex() == 1 ? " 先生" : " 女士"));
		tv_car_num.setText(Session.getInstance().getMember().getCarNo() + " " + Session.getInstance().getMember().getCarStyle());
	}
}
