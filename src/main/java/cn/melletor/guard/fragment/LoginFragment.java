/*
 * Handles phone-number login with an SMS code. The verify button checks the number, requests a
 * code and, on success, runs a 60-second countdown that disables the button. The login button
 * checks both fields and posts them. On success it stores the token, then either opens car
 * registration when the reply has no member or stores the member and opens the device screen.
 * Either request calls onUnauthorized on a 403 reply.
 */
package cn.melletor.guard.fragment;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import lib.toast.util.ToastUtils;

import butterknife.BindView;
import butterknife.OnClick;

import cn.melletor.guard.R;
import cn.melletor.guard.model.net.LoginRequest;
import cn.melletor.guard.model.net.LoginResponse;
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

public class LoginFragment extends BaseFragment {

    @BindView(R.id.edt_phone)
    EditText edt_phone;
    @BindView(R.id.edt_verify)
    EditText edt_verify;
    @BindView(R.id.btn_verify)
    Button btn_verify;

    /**
     * Runs countdown ticks on the main thread so that tickCountdown can touch the button.
     */
    private Handler mainHandler;

    /**
     * Reset to 60 on each successful code send, then decremented once per tick by tickCountdown.
     */
    int countdownSeconds = 60;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
    protected void initView() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void loadData() {

    }

    /**
     * Both fields are read on every tap, even for the verify button. Only the length of the phone
     * number is checked, so any trimmed input of 11 or more characters passes, for example
     * "12345678901".
     */
    @OnClick({R.id.btn_verify, R.id.btn_login})
    public void onClick(View v) {
        String mobile = edt_phone.getText().toString().trim();
        String code = edt_verify.getText().toString().trim();
        if (v.getId() == R.id.btn_login) {
            if (TextUtils.isEmpty(mobile) || mobile.length() < 11) {
                ToastUtils.makeErrorText(getContext(), "请填写正确手机号").show();
            } else if (TextUtils.isEmpty(code)) {
                ToastUtils.makeErrorText(getContext(), "请填写验证码").show();
            } else {
                String url = ApiConfig.baseUrl + "v1/passport/member/login";

                LoginRequest loginRequest = new LoginRequest();
                loginRequest.setMobile(mobile);
                loginRequest.setCheckCode(code);

                OkHttpUtils.postString().url(url).content(JSON.toJSONString(new Parameter(loginRequest))).mediaType(MediaType.parse("application/json; charset=utf-8")).build().execute(new Callback<Result<LoginResponse>>() {

                    @Override
                    public Result<LoginResponse> parseNetworkResponse(Response response, int id) throws Exception {
                        return JSON.parseObject(response.body().string(),
                                new TypeReference<Result<LoginResponse>>() {
                                });
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        ToastUtils.makeErrorText(activity, e.toString()).show();
                    }

                    @Override
                    public void onResponse(Result<LoginResponse> response, int id) {
                        // On a 403, onUnauthorized runs and the server message is still shown as a
                        // toast afterwards.
                        if (response.getCode() != 200) {
                            if (response.getCode() == 403) {
                                onUnauthorized();
                            }
                            ToastUtils.makeErrorText(activity, response.getMessage()).show();
                        } else {
                            // A 200 reply with no data leaves the screen as it is, with no
                            // message.
                            if (response.getData() == null) {
                                return;
                            }
                            // The token is stored before the member branch, so both destinations
                            // have it.
                            Session.getInstance().setToken(response.getData().getToken());
                            if (response.getData().getMember() == null) {
                                Navigator.openCarAdd(getContext(), false, true);
                            } else {
                                Session.getInstance().setMemberId(response.getData().getMember().getId());
                                Session.getInstance().setMember(response.getData().getMember());
                                Navigator.openDevice(getContext(), true);
                            }
                        }
                    }
                });
            }
        } else if (v.getId() == R.id.btn_verify) {
            if (TextUtils.isEmpty(mobile) || mobile.length() < 11) {
                ToastUtils.makeErrorText(getContext(), "请填写正确手机号").show();
            } else {
                String url = ApiConfig.baseUrl + "v1/sms/send";

                LoginRequest loginRequest = new LoginRequest();
                loginRequest.setMobile(edt_phone.getText().toString().trim());

                OkHttpUtils.postString().url(url).content(JSON.toJSONString(new Parameter(loginRequest))).mediaType(MediaType.parse("application/json; charset=utf-8")).build().execute(new Callback<Result<Void>>() {

                    @Override
                    public Result<Void> parseNetworkResponse(Response response, int id) throws Exception {
                        return JSON.parseObject(response.body().string(),
                                new TypeReference<Result<Void>>() {
                                });
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        ToastUtils.makeErrorText(activity, e.toString()).show();
                    }

                    @Override
                    public void onResponse(Result<Void> response, int id) {
                        if (response.getCode() != 200) {
                            if (response.getCode() == 403) {
                                onUnauthorized();
                            }
                            ToastUtils.makeErrorText(activity, response.getMessage()).show();
                        } else {
                            countdownSeconds = 60;
                            tickCountdown();
                            ToastUtils.makeText(activity, "发送成功").show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows the current value, then decrements and reschedules itself one second later. Starting
     * from 60, the button shows 60s down to 1s over about a minute. When the counter reaches 0,
     * the button's label, opacity and enabled state are restored. While it counts down, the
     * disabled button blocks new code requests.
     */
    private void tickCountdown() {
        btn_verify.setText(countdownSeconds + "s");
        btn_verify.setAlpha(0.4f);
        btn_verify.setEnabled(false);

        --countdownSeconds;
        if (countdownSeconds > 0) {
            mainHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    tickCountdown();
                }
            }, 1000);
        } else {
            btn_verify.setText("获取验证码");
            btn_verify.setAlpha(1.0f);
            btn_verify.setEnabled(true);
        }
    }

}
