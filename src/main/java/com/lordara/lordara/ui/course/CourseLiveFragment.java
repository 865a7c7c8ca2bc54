/*
 * Course live tab: a web-view fragment whose own layout is shown as the only header row of an
 * otherwise empty RecyclerView. onCreateView inflates the live layout separately and returns the
 * recycler layout. findViewById is routed to the live layout, and initView wraps that layout into
 * the list.
 */
package com.lordara.lordara.ui.course;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lordara.lordara.R;
import com.lordara.lordara.bean.CourseSurveyInfo;
import com.lordara.lordara.ui.adapter.SimpleRecyclerViewBaseAdapter;
import com.lordara.lordara.ui.webview.BearX5WebViewFragment;

import java.util.ArrayList;

public class CourseLiveFragment extends BearX5WebViewFragment {

    private View contentView;
    private RecyclerView mRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class's returned view is discarded; the recycler layout returned below is what
        // this fragment displays.
        super.onCreateView(inflater, container, savedInstanceState);
        contentView = inflater.inflate(R.layout.fragment_course_live_view, null);
        View view = inflater.inflate(R.layout.fragment_recycler_layout, container, false);
        return view;
    }

    @Override
    protected View getLoadingTargetView() {
        return mRecyclerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View findViewById(int id) {
        // Every lookup through this method searches the live layout, not the view returned by
        // onCreateView.
        return contentView.findViewById(id);
    }

    @Override
    public void initView() {
        super.initView();
        // The recycler is found through mainView because this class's findViewById only searches
        // contentView.
        mRecyclerView = (RecyclerView) mainView.findViewById(R.id.view_recyclerview);
        //设置布局管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(layoutManager);
        //设置Adapter
        SimpleRecyclerViewBaseAdapter<CourseSurveyInfo, RecyclerView.ViewHolder> adapter =
                new SimpleRecyclerViewBaseAdapter<CourseSurveyInfo, RecyclerView.ViewHolder>(mActivity, new ArrayList<CourseSurveyInfo>()) {
                    @Override
                    protected void onBindChildViewHolder(RecyclerView.ViewHolder holder, int position) {
                    }

                    @Override
                    protected RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
                        return null;
                    }

                };
        // With an empty data list the header is the only row in the recycler.
        adapter.addHeader(contentView);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns false, so no touch is consumed here.
        return false;
    }
}
