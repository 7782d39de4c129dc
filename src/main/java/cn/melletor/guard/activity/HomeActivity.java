/*
 * Home screen activity that supplies a new HomeFragment through createFragment and calls
 * hideActionBar after the inherited onCreate. Pressing back opens a confirmation dialog whose
 * title warns that driving data can no longer be received after exiting.
 */
package cn.melletor.guard.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import cn.melletor.guard.R;
import cn.melletor.guard.fragment.HomeFragment;

public class HomeActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new HomeFragment();
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly. OK finishes the activity, while cancel, back or a
        // tap outside only dismiss the dialog, because the default super.onBackPressed is never
        // called.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("退出后无法接收驾驶数据，是否确认退出?");
        builder.setMessage(null)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideActionBar();
    }
}
