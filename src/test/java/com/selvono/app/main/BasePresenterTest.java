package com.selvono.app.main;

import android.app.Activity;
import android.content.Intent;

import com.selvono.app.main.presenter.BasePresenter;
import com.selvono.app.other.GaodeCustomerMapActivity;
import com.selvono.app.other.LocationActivity;
import com.selvono.app.other.MyCalendarActivity;
import com.selvono.app.other.WebViewActivity;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.FilePathUtils;
import com.selvono.xsimple.crm.formal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.selvono.app.main.presenter.BasePresenter.FUNCTIONTYPE.main;
import static com.selvono.app.main.presenter.BasePresenter.FUNCTIONTYPE.newf;
import static com.selvono.app.main.presenter.BasePresenter.FUNCTIONTYPE.other;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BasePresenter's routing of a function to its screen. */
@RunWith(RobolectricTestRunner.class)
public class BasePresenterTest {
    private final BasePresenter presenter = new BasePresenter();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static ModuleFunc func(String key, String url) {
        ModuleFunc f = new ModuleFunc();
        f.setKey(key);
        f.setUrl(url);
        return f;
    }

    private Intent started(Class<?> screen) {
        Intent it = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), it.getComponent().getClassName());
        return it;
    }

    private void assertWeb(String hash, String callback) {
        Intent it = started(WebViewActivity.class);
        assertEquals("file://" + FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html#/" + hash,
                it.getStringExtra("htmlPath"));
        assertEquals(callback, it.getStringExtra("sCallback"));
    }

    @Test
    public void withoutTheWebPackageOnlyUrlsAndSignInOpen() {
        assertFalse(presenter.onClickFunction(activity, func("customer", null), main));
        assertEquals(activity.getString(R.string.html_address_is_null2), ShadowToast.getTextOfLatestToast());
        assertFalse(presenter.onClickFunctionCreate(activity, func("customer", null), newf));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(presenter.onClickFunction(activity, func("schedule", "https://app.crm.example/h5/x.html"), main));
        assertEquals("https://app.crm.example/h5/x.html", started(WebViewActivity.class).getStringExtra("htmlPath"));
        assertTrue(presenter.onClickFunctionCreate(activity, func("customer", "https://app.crm.example/y"), newf));
        assertEquals("https://app.crm.example/y", started(WebViewActivity.class).getStringExtra("htmlPath"));
        assertTrue(presenter.onClickFunction(activity, func("sign_in", null), other));
        started(LocationActivity.class);
        assertTrue(presenter.onClickFunction(activity, "SELVONO_IM", main));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withTheWebPackageEachTypeRoutesByKey() throws Exception {
        File index = new File(FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html");
        assertTrue(index.getParentFile().mkdirs() && index.createNewFile());

        presenter.onClickFunction(activity, func("schedule", null), newf);
        assertWeb("schedule", "toAddSchedule");
        presenter.onClickFunction(activity, func("customer", ""), newf);
        assertWeb("customer", "toAdd");
        presenter.onClickFunction(activity, func("customerMap", null), main);
        started(GaodeCustomerMapActivity.class);
        presenter.onClickFunction(activity, func("schedule", null), main);
        started(MyCalendarActivity.class);
        presenter.onClickFunction(activity, func("chance", null), main);
        assertWeb("chance", "setLoginInfos");
        assertTrue(presenter.onClickFunction(activity, func("chance", null), other));
        assertNull(shadowOf(activity).getNextStartedActivity());

        presenter.onClickFunctionCreate(activity, func("customer", null), main);
        assertWeb("customer/add/1", "setLoginInfos");
        presenter.onClickFunctionCreate(activity, func("chance", null), newf);
        assertWeb("chance/add/1", "setLoginInfos");
        presenter.onClickFunctionCreate(activity, func("schedule", null), main);
        started(MyCalendarActivity.class);
    }
}
