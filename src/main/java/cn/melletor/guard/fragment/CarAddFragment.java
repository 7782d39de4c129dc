/*
 * Fills the form from the session member. On save it builds a new Member from the fields with the
 * session's member id and posts it as JSON wrapped in Parameter. On a 200 reply with data, it
 * stores the returned member and its id in the session, then leaves the screen. Errors show a
 * toast and keep the screen open.
 */
package cn.melletor.guard.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import lib.toast.util.ToastUtils;

import cn.melletor.guard.R;
import cn.melletor.guard.model.net.Member;
import cn.melletor.guard.model.net.Parameter;
import cn.melletor.guard.model.net.Result;
import cn.melletor.guard.util.ApiConfig;
import cn.melletor.guard.util.Navigator;
import cn.melletor.guard.util.Session;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

/**
 * Edits the member's name, sex, car number and car style and saves them. Opened from the profile
 * ("isFromPerson") it goes back after saving; opened from login it goes on to the device screen.
 */
public class CarAddFragment extends BaseFragment implements View.OnClickListener {

    EditText edt_name;
    RadioButton rb_male;
    RadioButton rb_female;
    EditText edt_car_num;
    EditText edt_car_style;

    /**
     * Read from the arguments in initView. A missing key reads as false, which takes the login
     * path: no back arrow, and the device screen after saving.
     */
    private boolean isFromPerson;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_car_add;
    }

    @Override
    protected void initView() {
        isFromPerson = getArguments().getBoolean("isFromPerson");
        setToolbarTitle("车辆信息");
        if (isFromPerson) {
            initToolbar();
        }
        edt_name = getView().findViewById(R.id.edt_name);
        rb_male = (RadioButton) getView().findViewById(R.id.rb_male);
        rb_female = (RadioButton) getView().findViewById(R.id.rb_female);
        edt_car_num = getView().findViewById(R.id.edt_car_num);
        edt_car_style = getView().findViewById(R.id.edt_car_style);
        getView().findViewById(R.id.btn_save).setOnClickListener(this);
    }

    /**
     * Fills the fields from the member in the session; after login without a member they stay empty.
     */
    @Override
    protected void loadData() {
        Member member = Session.getInstance().getMember();
        if (member == null) {
            return;
        }
        edt_name.setText(member.getName());
        // Sex code 1 is male, as PersonFragment reads it.
        rb_male.setChecked(member.getSex() != null && member.getSex() == 1);
        // With a null sex, neither button is checked; any code other than 1, for example 2, checks
        // female.
        rb_female.setChecked(member.getSex() != null && member.getSex() != 1);
        edt_car_num.setText(member.getCarNo());
        edt_car_style.setText(member.getCarStyle());
    }

    @Override
    public void onClick(View v) {
        String url = ApiConfig.baseUrl + "v1/member/save";

        Member member = new Member();
        member.setId(Session.getInstance().getMemberId());
        member.setName(edt_name.getText().toString().trim());
        // Sex is 1 when male is checked and 2 otherwise, including when neither button is checked.
        member.setSex(rb_male.isChecked() ? 1 : 2);
        member.setCarNo(edt_car_num.getText().toString().trim());
        member.setCarStyle(edt_car_style.getText().toString().trim());

        // The member goes as a JSON string body. Transport errors reach onError, and
        // parseNetworkResponse turns the body into the Result that onResponse receives.
        OkHttpUtils.postString().url(url).content(JSON.toJSONString(new Parameter<Member>(member))).mediaType(MediaType.parse("application/json; charset=utf-8")).build().execute(new Callback<Result<Member>>() {

            @Override
            public Result<Member> parseNetworkResponse(Response response, int id) throws Exception {
                return JSON.parseObject(response.body().string(),
                        new TypeReference<Result<Member>>() {
                        });
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                ToastUtils.makeErrorText(activity, e.toString()).show();
            }

            @Override
            public void onResponse(Result<Member> response, int id) {
                if (response.getCode() != 200) {
                    // A 403 also runs onUnauthorized, and the server's message is still shown for
                    // every non-200 code.
                    if (response.getCode() == 403) {
                        onUnauthorized();
                    }
                    ToastUtils.makeErrorText(activity, response.getMessage()).show();
                    return;
                }
                // A success without data leaves both the session and the screen as they are.
                if (response.getData() == null) {
                    return;
                }
                // The session takes the server's copy, with its id, before this screen is left.
                Session.getInstance().setMemberId(response.getData().getId());
                Session.getInstance().setMember(response.getData());
                if (isFromPerson) {
                    activity.finish();
                } else {
                    Navigator.openDevice(getContext(), true);
                }
            }
        });
    }
}
