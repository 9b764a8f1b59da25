/*
 * Searches points of interest with the AMap PoiSearch service and returns the chosen one to the
 * calling activity. The search button and key events in the address field both call doSearchQuery
 * with the keyword and a fixed city. doSearchQuery builds a new query and starts an asynchronous
 * search with this activity as the listener. onPoiSearched accepts only results for the latest
 * query and fills the list through SearchMapAdapter. A row tap returns that PoiItem under "data".
 * Failure codes go to showerror, which turns them into toast messages.
 */
package com.selvono.app.other;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.selvono.adapter.SearchMapAdapter;
import com.selvono.utils.ToastUtil;
import com.selvono.xsimple.crm.formal.R;

import java.util.List;

public class SearchGaoDeMapActivity extends BaseActivity implements
        PoiSearch.OnPoiSearchListener {
    /**
     * Result code sent back together with the "data" extra when a row is picked.
     */
    public static int RESULT_CODE_SEARCH = 1;
    private TextView mSearch_cancel, mSearch_ok;
    private EditText mSearch_map_address;
    private ListView mSearch_data_list;
    private Context mContext;
    /**
     * Always 0 when a query is built, so only the first page of at most 20 items is requested.
     */
    private int currentPage = 0;
    /**
     * The most recent query; onPoiSearched compares each incoming result against it to discard
     * replies from earlier searches.
     */
    private PoiSearch.Query query;
    private PoiResult poiResult;
    private PoiSearch poiSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_search_gaode_map);
        initview();
    }

    private void initview() {
        mSearch_map_address = (EditText) findViewById(R.id.search_map_address);
        mSearch_data_list = (ListView) findViewById(R.id.search_data_list);
        mSearch_cancel = (TextView) findViewById(R.id.cancel);
        mSearch_ok = (TextView) findViewById(R.id.search);

        /**
         * 搜索按钮
         */
        mSearch_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Hides the soft keyboard before searching so it does not cover the results list.
                InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputmanger.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                String keyWord = mSearch_map_address.getText().toString();
                // The search area is a fixed city rather than one taken from the device location.
                String LocationCity = "深圳";
                doSearchQuery(keyWord, LocationCity);
            }
        });
		 /*
		  * 键盘搜索
		  */
        mSearch_map_address.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only Enter hides the keyboard, while the search below runs for every key event
                // this listener receives; each run replaces query, so replies to earlier runs are
                // discarded in onPoiSearched.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmanger.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                String keyWord = mSearch_map_address.getText().toString();
                String LocationCity = "深圳";
                doSearchQuery(keyWord, LocationCity);
                // Returning false leaves the key event unconsumed, so the EditText still handles
                // the key itself.
                return false;
            }
        });
        /**
         * 取消键点击监听
         */
        mSearch_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * 开始进行poi搜索
     */
    protected void doSearchQuery(String keyWord, String LocationCity) {
        currentPage = 0;
        query = new PoiSearch.Query(keyWord, "", LocationCity);// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
        query.setPageSize(20);// 设置每页最多返回多少条poiitem
        query.setPageNum(currentPage);// 设置查第一页
        // A new PoiSearch is built for each query, and the listener is set before searchPOIAsyn
        // starts; the reply arrives later in onPoiSearched.
        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int errorCode) {

    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // 1000 is the success code here; every other value, including ones showerror does not
        // list, goes to the error branch.
        if (rCode == 1000) {
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                // Keeps only the reply to the latest query: if the user types "ab" and then "abc",
                // a late reply for "ab" is ignored and cannot overwrite the list for "abc".
                if (result.getQuery().equals(query)) {// 是否是同一条
                    poiResult = result;
                    final List<PoiItem> poiItems = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
                    // The adapter and click listener are rebuilt for each accepted result, and the
                    // listener closes over this poiItems list, so a tapped position indexes the
                    // list currently shown.
                    SearchMapAdapter searchadapter = new SearchMapAdapter(poiItems, mContext);
                    mSearch_data_list.setAdapter(searchadapter);
                    mSearch_data_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
                            PoiItem chose_poiItem = poiItems.get(position);
                            Intent intent = new Intent();
                            // The chosen PoiItem goes in as an extra under "data" and is returned
                            // with RESULT_CODE_SEARCH; finish then closes the search screen.
                            intent.putExtra("data", chose_poiItem);
                            setResult(RESULT_CODE_SEARCH, intent);
                            finish();
                        }
                    });

                    List<SuggestionCity> suggestionCities = poiResult
                            .getSearchSuggestionCitys();// 当搜索不到poiitem数据时，会有一些搜索城市数据
                    // The no-data toast appears only when the result has neither items nor
                    // suggested cities.
                    if (poiItems != null && poiItems.size() > 0) {

                    } else if (suggestionCities != null
                            && suggestionCities.size() > 0) {

                    } else {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.sorry_no_data), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else {
            showerror(SearchGaoDeMapActivity.this, rCode);
        }
    }

    /**
     * 显示错误信息
     *
     * @param context
     * @param rCode
     */
    public static void showerror(Context context, int rCode) {
        // Each listed code throws an AMapException with its message, so every known case reaches
        // the single catch below for display. Unknown codes fall to default, which never throws.
        try {
            switch (rCode) {
                case 1001:
                    throw new AMapException("用户签名未通过");
                case 1002:
                    throw new AMapException("用户key不正确或过期");
                case 1003:
                    throw new AMapException("请求服务不存在");
                case 1004:
                    throw new AMapException("访问已超出日访问量");
                case 1005:
                    throw new AMapException("用户访问过于频繁");
                case 1006:
                    throw new AMapException("用户IP无效");
                case 1007:
                    throw new AMapException("用户域名无效");
                case 1008:
                    throw new AMapException("用户MD5安全码未通过");
                case 1009:
                    throw new AMapException("请求key与绑定平台不符");
                case 1010:
                    throw new AMapException("IP访问超限");
                case 1011:
                    throw new AMapException("服务不支持https请求");
                case 1012:
                    throw new AMapException("权限不足，服务请求被拒绝");
                case 1013:
                    throw new AMapException("开发者删除了key，key被删除后无法正常使用");
                case 1100:
                    throw new AMapException("请求服务响应错误");
                case 1101:
                    throw new AMapException("引擎返回数据异常");
                case 1102:
                    throw new AMapException("服务端请求链接超时");
                case 1103:
                    throw new AMapException("读取服务结果超时");
                case 1200:
                    throw new AMapException("请求参数非法");
                case 1201:
                    throw new AMapException("缺少必填参数");
                case 1202:
                    throw new AMapException("请求协议非法");
                case 1203:
                    throw new AMapException("其他未知错误");
                case 1800:
                    throw new AMapException("没有对应的错误");
                case 1801:
                    throw new AMapException("协议解析错误 - ProtocolException");
                case 1802:
                    throw new AMapException("socket 连接超时 - SocketTimeoutException");
                case 1803:
                    throw new AMapException("url异常 - MalformedURLException");
                case 1804:
                    throw new AMapException("未知主机 - UnKnowHostException");
                case 1806:
                    throw new AMapException("http或socket连接失败 - ConnectionException");
                case 1900:
                    throw new AMapException("未知错误");
                case 1901:
                    throw new AMapException("无效的参数 - IllegalArgumentException");
                case 1902:
                    throw new AMapException("IO 操作异常 - IOException");
                case 1903:
                    throw new AMapException("空指针异常 - NullPointException");
                case 2000:
                    throw new AMapException("tableID格式不正确不存在");
                case 2001:
                    throw new AMapException("ID不存在");
                case 2002:
                    throw new AMapException("服务器维护中");
                case 2003:
                    throw new AMapException("key对应的tableID不存在");
                case 2100:
                    throw new AMapException("找不到对应的userid信息,请检查您提供的userid是否存在");
                case 2101:
                    throw new AMapException("App key未开通“附近”功能,请注册附近KEY");
                case 2200:
                    throw new AMapException("已开启自动上传");
                case 2201:
                    throw new AMapException("USERID非法");
                case 2202:
                    throw new AMapException("NearbyInfo对象为空");
                case 2203:
                    throw new AMapException("两次单次上传的间隔低于7秒");
                case 2204:
                    throw new AMapException("Point为空，或与前次上传的相同");
                case 3000:
                    throw new AMapException("规划点（包括起点、终点、途经点）不在中国陆地范围内");
                case 3001:
                    throw new AMapException("规划点（起点、终点、途经点）附近搜不到路");
                case 3002:
                    throw new AMapException("路线计算失败，通常是由于道路连通关系导致");
                case 3003:
                    throw new AMapException("起点终点距离过长");
                case 4000:
                    throw new AMapException("短串分享认证失败");
                case 4001:
                    throw new AMapException("短串请求失败");
                default:
                    // Shows R.string.select_error with the raw code appended; for example, 9999
                    // shows that text followed by 9999, as a long toast.
                    Toast.makeText(context,context.getResources().getString(R.string.select_error)+rCode, Toast.LENGTH_LONG).show();
                    break;
            }
        } catch (Exception e) {
            // Catches the exception thrown by the matched case and shows its message through
            // ToastUtil with the given context.
            ToastUtil.showToast(context, e.getMessage());
        }
    }

}
