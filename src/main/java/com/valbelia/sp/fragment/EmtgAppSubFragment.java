/*
 * The second tab keeps all of the main tab's behaviour and changes only its default page resource.
 */
package com.valbelia.sp.fragment;

import com.valbelia.sp.R;

/**
 * サブタブ (タブ1) 画面。メインタブと同じ動作で、初期表示ページだけが異なります。
 */
public class EmtgAppSubFragment extends EmtgAppMainFragment {

    public interface OnLoginListener extends EmtgAppMainFragment.OnLoginListener {
    }

    @Override
    protected int getDefaultPageUrlStringResId() {
        return R.string.tab_act_sub_tab_url;
    }
}
