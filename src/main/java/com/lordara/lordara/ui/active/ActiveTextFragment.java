/*
 * Shows a name and a text body in a fragment. getInstance stores both values in plain fields and
 * in the arguments bundle, and after the activity is created initView finds the two text views and
 * fills them, preferring the argument values.
 */
package com.lordara.lordara.ui.active;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.ui.base.BaseFragment;

public class ActiveTextFragment extends BaseFragment{
	private TextView nameText;
	private TextView contentText;
	private String name,content;
	
	/**
	 * The values are kept in plain fields and in fragment arguments; initView later copies them
	 * into the views.
	 */
	public static ActiveTextFragment getInstance(String name,String content) {
		ActiveTextFragment f = new ActiveTextFragment();
		f.name = name;
		f.content = content;
		// Android restores a fragment's arguments when it recreates the fragment, while the plain
		// fields set above would be lost.
		Bundle args = new Bundle();
		args.putString("name", name);
		args.putString("content", content);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view= inflater.inflate(R.layout.fragment_active_text, container,false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Filling the views waits until the activity is created, by which point the layout from
		// onCreateView has been inflated.
		initView();
	}

	private void initView() {
		nameText = (TextView)mainView.findViewById(R.id.name_text);
		contentText = (TextView)mainView.findViewById(R.id.content_text);
		Bundle args = getArguments();
		// Without arguments, the field values set in getInstance are used as they are.
		if (args != null) {
			name = args.getString("name");
			content = args.getString("content");
		}
		nameText.setText(name);
		contentText.setText(content);
	}

	@Override
	protected View getLoadingTargetView() {
		return null;
	}
}
