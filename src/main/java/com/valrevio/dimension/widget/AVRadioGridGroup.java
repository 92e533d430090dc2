/*
 * A GridLayout that acts as a radio group for AppCompatRadioButton children, so at most one of
 * them stays checked anywhere in the grid. Children are tracked by view id. A hierarchy listener
 * installed in setUpListeners gives each radio child an id and the shared CheckedChangeListener.
 * check, addView and the click callback all uncheck the previous id while suppressCheckedChange is
 * set, so the callbacks this fires are ignored. They then record the new id and notify the
 * OnCheckedIdChangeListener.
 */
package com.valrevio.dimension.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.gridlayout.widget.GridLayout;

import com.valrevio.dimension.log.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class AVRadioGridGroup extends GridLayout{
	private String logTag="AV/RadioGridGroup";
	/**
	 * -1 means nothing is checked; every path that compares or clears the selection uses it.
	 */
	private int checkedId=-1;
	private CompoundButton.OnCheckedChangeListener checkedChangeListener;
	private OnCheckedIdChangeListener checkedIdListener;
	private HierarchyChangeForwarder hierarchyChangeForwarder;
	/**
	 * Set while this class checks or unchecks children itself, so CheckedChangeListener ignores
	 * the callbacks those calls fire.
	 */
	private boolean suppressCheckedChange=false;

	public AVRadioGridGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpListeners();
	}

	public static int generateViewId() {
		for (;;) {
			// The compare-and-set loop retries if another thread moved the counter between get and
			// set. For example, a counter at 16777215 returns 16777215 and stores 1.
			final AtomicInteger nextGeneratedId = AVRadioGridGroup.nextGeneratedId;
			final int result = nextGeneratedId.get();
			// IDs stay within 0x00FFFFFF and wrap back to 1 past it.
			int newValue = result + 1;
			if (newValue > 16777215) newValue = 1;
			if (nextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}
	
	public int getCheckedRadioButtonId() {
		return checkedId;
	}
	
	private void setUpListeners()
	{
		checkedChangeListener=new CheckedChangeListener();
		hierarchyChangeForwarder=new HierarchyChangeForwarder();
		// Goes to super because the overridden setOnHierarchyChangeListener below only stores a
		// listener for the forwarder to pass calls on to.
		super.setOnHierarchyChangeListener(hierarchyChangeForwarder);
	}

	
	private void setChildChecked(int id,boolean checked)
	{
		// Only AppCompatRadioButton children are changed; an unknown id or another view type is
		// ignored.
		View v=findViewById(id);
		if (v!=null&&v instanceof  AppCompatRadioButton)
		{
			((AppCompatRadioButton)v).setChecked(checked);
		}
	}
	
	private void setCheckedId(int id)
	{
		checkedId=id;
		if(checkedIdListener!=null)
		{
			checkedIdListener.onCheckedIdChanged(this,checkedId);
		}
	}
	
	private void setCheckedId(CompoundButton button)
	{
		checkedId=button.getId();
		// Needs a non-null tag on the button, because toString is called on it here and again
		// below.
		Logger.log(1,logTag,button.getTag().toString());
			if (button.isChecked()) {
				if (checkedIdListener != null)
					checkedIdListener.onCheckedIdChanged(this, Integer.parseInt(button.getTag().toString()));
			}

	}


	@Override
	public void addView(@NonNull View child,int index,ViewGroup.LayoutParams params)
	{
		if (child instanceof  AppCompatRadioButton)
		{
			AppCompatRadioButton radioButton=(AppCompatRadioButton)child;

			Logger.log(1,logTag,"addView:"+child.getClass().toString());

			// A checked button that joins the group takes the selection: the old one is unchecked
			// with callbacks muted, and the new id is recorded before super.addView runs.
			if (radioButton.isChecked())
			{
				suppressCheckedChange = true;
				if (checkedId != -1) {
					setChildChecked(checkedId, false);
				}
				suppressCheckedChange = false;
				setCheckedId(radioButton.getId());
			}
		}
		super.addView(child,index,params);
	}
		
	
	/**
	 * Checking the id that is already checked does nothing. Passing -1 clears the selection. The
	 * buttons' own change callbacks are muted, and the listener is notified once.
	 */
	public void check(int id)
	{
		// Example: with checkedId 5, check(7) unchecks 5, checks 7 and notifies with 7; check(-1)
		// unchecks 5 and notifies with -1.
		if(id!=-1&&id==checkedId)
		{
			return;
		}
		suppressCheckedChange=true;
		if(checkedId!=-1)
		  setChildChecked(checkedId, false);
		if(id!=-1)
		   setChildChecked(id, true);
		suppressCheckedChange=false;
		
		setCheckedId(id);
		
	}
	
	/**
	 * Set checked view by the tag set on the view via {@link View#setTag(Object)}.
	 * @param tag tag used for look for the child View
	 */
	public void checkByTag(int tag){
		for (int i = 0; i < getChildCount(); i++) {
			View view=getChildAt(i);
			// The int is turned into its decimal text and compared with equals, so only String
			// tags match. The first match in child order wins.
			if (view instanceof AppCompatRadioButton &&String.valueOf(tag).equals(view.getTag())){
				check(view.getId());
				break;
			}
		}

	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// Children exist only after inflation, so a selection recorded while they were being added
		// is applied to the child again here.
		if(checkedId!=-1)
		{
			suppressCheckedChange=true;
			setChildChecked(checkedId,true);
			suppressCheckedChange=false;
			setCheckedId(checkedId);
		}
	}
	
	@Override
	 public void onInitializeAccessibilityEvent(@NonNull AccessibilityEvent event) {
			super.onInitializeAccessibilityEvent(event);
			event.setClassName(AVRadioGridGroup.class.getName());
		}


	@Override
	public void onInitializeAccessibilityNodeInfo(@NonNull AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);

		info.setClassName(AVRadioGridGroup.class.getName());
	}

	private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Logger.log(1,logTag,"onCheckedChanged :"+String.valueOf(isChecked));
			// Prevents recursion: setChildChecked below would otherwise call back into this method
			// for the button it unchecks.
			if(suppressCheckedChange)
				return;
			suppressCheckedChange=true;
			if(checkedId!=-1)
					setChildChecked(checkedId,false);
			suppressCheckedChange=false;
			int id=buttonView.getId();
			setCheckedId(buttonView);

	
		}
		
	}
	
	private class HierarchyChangeForwarder implements ViewGroup.OnHierarchyChangeListener{
		
		private OnHierarchyChangeListener listener;
		@Override
		public void onChildViewAdded(View parent, View child) {
			if(parent==AVRadioGridGroup.this&&child instanceof AppCompatRadioButton)
			{
				Logger.log(1,logTag,"onChildViewAdded");
				int id=child.getId();
				// Children without an id get a generated one, because the group finds and unchecks
				// buttons by id.
				if(id==View.NO_ID) {
					id=generateViewId();
					child.setId(id);
				}
				((AppCompatRadioButton) child).setOnCheckedChangeListener(checkedChangeListener);
			}
			if(listener!=null)
			{
				listener.onChildViewAdded(parent, child);
			}

		}

		@Override
		public void onChildViewRemoved(View parent, View child) {
			if(parent==AVRadioGridGroup.this&&child instanceof  AppCompatRadioButton)
			{
				((AppCompatRadioButton)child).setOnCheckedChangeListener(null);
			}
			if(listener!=null)
			{
				listener.onChildViewRemoved(parent, child);
			}
			
		}
		
	}

	private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);

	public void setOnCheckedChangeListener(OnCheckedIdChangeListener listener)
	{
		checkedIdListener=listener;
	}

	public interface  OnCheckedIdChangeListener{
		public void onCheckedIdChanged(AVRadioGridGroup group, int checkedId);
	}



	@Override
	public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
		// Keeps the forwarder installed and makes it pass calls to the caller's listener after its
		// own work.
		hierarchyChangeForwarder.listener=listener;
	}
}
