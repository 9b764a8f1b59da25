package com.selvono.app.main.presenter;

import android.content.Intent;

import com.selvono.app.main.model.IMainModel;
import com.selvono.app.main.model.MainModel;
import com.selvono.app.main.view.IMainView;
import com.selvono.data.DataCache;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;

import java.util.List;
import java.util.Timer;

import org.json.JSONObject;

public class MainPresenter extends BasePresenter {

    private IMainView mMainView;
    private IMainModel mMainModel;
    private Timer checkDwlineTimer;

    public MainPresenter(IMainView mainView) {
        mMainView = mainView;
        mMainModel = new MainModel();
    }

    public void loadMyInfo() {
        mMainView.initMyInfo();
    }

    public List<ModuleFunc> getMoreList() {
        return mMainModel.getMoreMenu(mMainView.getContext());
    }

    public void downloadZip() {
        mMainModel.downloadZip(mMainView.getContext());
    }

    public void startCheckDwline() {
        Intent it = new Intent("com.selvono.xsimple.pushmsg_crm");
        it.putExtra("type", "all");
        it.putExtra("package", mMainView.getContext().getPackageName());
        mMainView.getContext().sendBroadcast(it);
    }

    public void checkUpdate(String title, String message) {
        String newUrl = (String) DataCache.getInstance().get("update_url");
        if (!Util.isNull(newUrl)) {
            mMainView.getContext().sendBroadcast(new Intent(PubConstant.SHOW_UPDATA_SOFT));
            try {
                int type = Integer.parseInt((String) DataCache.getInstance()
                        .get("Update_vf"));
                Util.showUpdateDialog(mMainView.getContext(), newUrl, message, title, type, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void getTaskNum() {
        String url = "https://app.crm.example/crm-web/v1/messages/unread";
        OkRequest okRequest = OkHttpManager.request(mMainView.getContext(), OkHttpManager.REQUEST_TYPE.get);
        okRequest.setUrl(url).execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    int mTaskNum = Integer.parseInt(jsonObject.optJSONObject("data").optString("taskCount"));
                    mMainView.setTaskNum(mTaskNum);

                    int mAuditNum = Integer.parseInt(jsonObject.optJSONObject("data").optString("auditCount"));
                    mMainView.setAuditNum(mAuditNum);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMessage) {
                ToastUtil.showToast(mMainView.getContext(), errorMessage);
            }
        });
    }

    public void getMessage() {
        String url = "https://app.crm.example/crm-web/v1/messages/noread/count";
        OkHttpManager.request(mMainView.getContext(),
                OkHttpManager.REQUEST_TYPE.get)
                .setUrl(url)
                .execute(new NetCallbckListenner() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            int msgCount = jsonObject.optInt("data");
                            mMainView.setCRMMsg(msgCount);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {

                    }
                });
    }

    public void uploadLog() {
        mMainModel.uploadLog(mMainView.getContext().getPackageName(), Util.getDevId(mMainView.getContext()));
    }

    public void clearCache() {
        DataCache.getInstance().clear();
    }
}
