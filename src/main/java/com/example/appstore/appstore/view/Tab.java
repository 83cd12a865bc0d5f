/*
 * Draws a four-cell tab bar inflated from R.layout.tab, where each cell holds an icon button and a
 * label. The view listens for clicks on the four cell containers. A click repaints all four cells
 * so only the chosen one shows its selected icon and blue text, then reports its index, 0 to 3, to
 * the registered listener. setCurrentItem replays that path through performClick, while
 * setCurrentItemSliently repaints the same way without notifying anyone.
 */
package com.example.appstore.appstore.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.interfaces.OnTabItemClickListener;

public class Tab extends LinearLayout implements View.OnClickListener {
	private ImageButton btn0, btn1, btn2, btn3;
	private TextView tabText0, tabText1, tabText2, tabText3;
	private LinearLayout tabLayout0, tabLayout1, tabLayout2, tabLayout3;
	/**
	 * Color.rgb adds full alpha, so this is 0xFF0065E7 and TEXT_COLOR is 0xFF666666; being static,
	 * both are shared by every Tab instance.
	 */
	private static int SELECTED_TEXT_COLOR=Color.rgb(0, 101, 231);
	private static int TEXT_COLOR=Color.rgb(102, 102, 102);
	private OnTabItemClickListener listener;
	/**
	 * Inflating with this as root attaches the layout's children to this view; the findViewById
	 * lookups below depend on that having happened first.
	 */
	public Tab(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.tab, this);
		tabLayout0 = (LinearLayout) findViewById(R.id.tab0);
		tabLayout0.setOnClickListener(this);
		tabLayout1 = (LinearLayout) findViewById(R.id.tab1);
		tabLayout1.setOnClickListener(this);
		tabLayout2 = (LinearLayout) findViewById(R.id.tab2);
		tabLayout2.setOnClickListener(this);
		tabLayout3 = (LinearLayout) findViewById(R.id.tab3);
		tabLayout3.setOnClickListener(this);
		btn0 = (ImageButton) findViewById(R.id.tab0_icon);
		btn1 = (ImageButton) findViewById(R.id.tab1_icon);
		btn2 = (ImageButton) findViewById(R.id.tab2_icon);
		btn3 = (ImageButton) findViewById(R.id.tab3_icon);
		tabText0 = (TextView) findViewById(R.id.tab0_text);
		tabText1 = (TextView) findViewById(R.id.tab1_text);
		tabText2 = (TextView) findViewById(R.id.tab2_text);
		tabText3 = (TextView) findViewById(R.id.tab3_text);
	}
	/**
	 * Selects a tab as if the user tapped it: performClick runs onClick for that container, so the
	 * bar repaints and the listener fires. Positions other than 0 to 3 match no case and change
	 * nothing.
	 */
	public void setCurrentItem(int position){
		switch (position) {
		case 0:
			tabLayout0.performClick();
			break;
		case 1:
			tabLayout1.performClick();
			break;
		case 2:
			tabLayout2.performClick();
			break;
		case 3:
			tabLayout3.performClick();
			break;
		}
	}
	/**
	 * Repaints the bar for the given position with the same icon and colour choices as onClick but
	 * never calls the listener; out-of-range positions are ignored.
	 */
	public void setCurrentItemSliently(int position){
		switch (position) {
		case 0:
			// Each case sets all four cells, so no earlier highlight survives: the chosen cell
			// gets its drawable ending in 1 plus SELECTED_TEXT_COLOR, the rest their drawable
			// ending in 0 plus TEXT_COLOR.
			btn0.setImageResource(R.drawable.tab01);
			tabText0.setTextColor(SELECTED_TEXT_COLOR);
			btn1.setImageResource(R.drawable.tab10);
			tabText1.setTextColor(TEXT_COLOR);
			btn2.setImageResource(R.drawable.tab20);
			tabText2.setTextColor(TEXT_COLOR);
			btn3.setImageResource(R.drawable.tab30);
			tabText3.setTextColor(TEXT_COLOR);
			break;
		case 1:
			btn0.setImageResource(R.drawable.tab00);
			tabText0.setTextColor(TEXT_COLOR);
			btn1.setImageResource(R.drawable.tab11);
			tabText1.setTextColor(SELECTED_TEXT_COLOR);
			btn2.setImageResource(R.drawable.tab20);
			tabText2.setTextColor(TEXT_COLOR);
			btn3.setImageResource(R.drawable.tab30);
			tabText3.setTextColor(TEXT_COLOR);
			break;
		case 2:
			btn0.setImageResource(R.drawable.tab00);
			tabText0.setTextColor(TEXT_COLOR);
			btn1.setImageResource(R.drawable.tab10);
			tabText1.setTextColor(TEXT_COLOR);
			btn2.setImageResource(R.drawable.tab21);
			tabText2.setTextColor(SELECTED_TEXT_COLOR);
			btn3.setImageResource(R.drawable.tab30);
			tabText3.setTextColor(TEXT_COLOR);
			break;
		case 3:
			btn0.setImageResource(R.drawable.tab00);
			tabText0.setTextColor(TEXT_COLOR);
			btn1.setImageResource(R.drawable.tab10);
			tabText1.setTextColor(TEXT_COLOR);
			btn2.setImageResource(R.drawable.tab20);
			tabText2.setTextColor(TEXT_COLOR);
			btn3.setImageResource(R.drawable.tab31);
			tabText3.setTextColor(SELECTED_TEXT_COLOR);
			break;
		}
	}
	/**
	 * Replaces any earlier listener; passing null stops notifications while clicks still repaint
	 * the bar.
	 */
	public void setOnItemClickListener(OnTabItemClickListener listener){
		this.listener=listener;
	}
	/**
	 * Dispatches on the clicked container's id; a view with any other id falls through without
	 * effect.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab0:
			btn0.setImageResource(R.drawable.tab01);
			tabText0.setTextColor(SELECTED_TEXT_COLOR);
			btn1.setImageResource(R.drawable.tab10);
			tabText1.setTextColor(TEXT_COLOR);
			btn2.setImageResource(R.drawable.tab20);
			tabText2.setTextColor(TEXT_COLOR);
			btn3.setImageResource(R.drawable.tab30);
			tabText3.setTextColor(TEXT_COLOR);
			// With no listener set, a click only changes the visuals; the listener is called after
			// the repaint, so it sees the bar already updated.
			if (listener!=null) {
				listener.onItemClick(0);
			}
			break;
		case R.id.tab1:
			btn0.setImageResource(R.drawable.tab00);
			tabText0.setTextColor(TEXT_COLOR);
			btn1.setImageResource(R.drawable.tab11);
			tabText1.setTextColor(SELECTED_TEXT_COLOR);
			btn2.setImageResource(R.drawable.tab20);
			tabText2.setTextColor(TEXT_COLOR);
			btn3.setImageResource(R.drawable.tab30);
			tabText3.setTextColor(TEXT_COLOR);
			if (listener!=null) {
				listener.onItemClick(1);
			}
			break;
		case R.id.tab2:
			btn0.setImageResource(R.drawable.tab00);
			tabText0.setTextColor(TEXT_COLOR);
			btn1.setImageResource(R.drawable.tab10);
			tabText1.setTextColor(TEXT_COLOR);
			btn2.setImageResource(R.drawable.tab21);
			tabText2.setTextColor(SELECTED_TEXT_COLOR);
			btn3.setImageResource(R.drawable.tab30);
			tabText3.setTextColor(TEXT_COLOR);
			if (listener!=null) {
				listener.onItemClick(2);
			}
			break;
		case R.id.tab3:
			btn0.setImageResource(R.drawable.tab00);
			tabText0.setTextColor(TEXT_COLOR);
			btn1.setImageResource(R.drawable.tab10);
			tabText1.setTextColor(TEXT_COLOR);
			btn2.setImageResource(R.drawable.tab20);
			tabText2.setTextColor(TEXT_COLOR);
			btn3.setImageResource(R.drawable.tab31);
			tabText3.setTextColor(SELECTED_TEXT_COLOR);
			if (listener!=null) {
				listener.onItemClick(3);
			}
			break;
		}
	}
}
