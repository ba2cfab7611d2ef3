/*
 * Keeps a process-wide stack of open activities together with the extras each one was started
 * with. Any code can use it to finish one activity, a whole class, all activities or all but one,
 * or to exit the app. After every add or remove it records the class name and extras of the lowest
 * stack entry that is not a BridgeActivity. addActivity must run before the other methods, since
 * it creates the stack.
 */
package com.ixnezo.utils;

import android.app.Activity;
import android.os.Bundle;

import com.galmevo.giearth.BridgeActivity;

import java.util.ArrayList;
import java.util.Stack;

public class ActivityManagement {
	private static ActivityManagement instance;
	private Stack<ActivityData> activityStack;
	private Bundle LastActivityExtras;
	private String LastActivityName;

	private ActivityManagement() {
	}

	public static ActivityManagement getInstance() {
		if (instance == null) {
			instance = new ActivityManagement();
		}
		return instance;
	}

	public void addActivity(Activity activity, Bundle Extras) {
		if (activityStack == null) {
			activityStack = new Stack<ActivityData>();
		}
		activityStack.add(new ActivityData(activity,Extras));
		// Scans from index 0, the oldest entry, so LastActivityName names the earliest non-bridge
		// activity, not the one just added.
		for (int i = 0; i < activityStack.size(); i++) {
			if (!activityStack.get(i).activity.getClass().getName()
					.equals(BridgeActivity.class.getName())) {
				LastActivityName = activityStack.get(i).activity.getClass()
						.getName();
				LastActivityExtras = activityStack.get(i).Extras;
				break;
			}
		}
	}

	/**
	 * Throws if the stack is empty. The top entry is the most recently added activity.
	 */
	public Activity currentActivity() {
		Activity activity = activityStack.lastElement().activity;
		return activity;
	}

	public void finishActivity() {
		Activity activity = activityStack.lastElement().activity;
		finishActivity(activity);
	}

	public void finishActivity(Activity activity) {
		if (activity != null) {
			removeActivity(activity);
			activity.finish();
		}
	}

	/**
	 * Removes only the first entry whose class name matches, so a second instance of the same
	 * class stays. If no non-bridge entry remains, the recorded name and extras keep their old
	 * values.
	 */
	public void removeActivity(Activity activity) {
		if (activity != null) {
			for (int i = 0; i < activityStack.size(); i++) {
				if (activityStack.get(i).activity.getClass().getName()
						.equals(activity.getClass().getName())) {
					activityStack.remove(i);
					break;
				}
			}
		}
		for (int i = 0; i < activityStack.size(); i++) {
			if (!activityStack.get(i).activity.getClass().getName()
					.equals(BridgeActivity.class.getName())) {
				LastActivityName = activityStack.get(i).activity.getClass()
						.getName();
				LastActivityExtras = activityStack.get(i).Extras;
				break;
			}
		}
	}
	
	public Bundle getLastActivityExtras(){
		return LastActivityExtras;
	}

	public int getCount(){
		return activityStack.size();
	}
	
	public String getLastActivityName() {
		return LastActivityName;
	}
	
	public void finishActivity(Class<?> cls) {
		// iterate over a copy, finishActivity removes entries from the stack
		for (ActivityData activityData : new ArrayList<ActivityData>(activityStack)) {
			if (activityData.activity.getClass().equals(cls)) {
				finishActivity(activityData.activity);
			}
		}
	}

	public void finishAllActivity() {
		for (ActivityData activityData : activityStack) {
			if (activityData != null) {
				activityData.activity.finish();
			}
		}
		activityStack.clear();
	}

	public void finishOtherActivity(Activity cls) {
		ActivityData bak = null;
		// Bridge activities are left running but dropped from the stack. bak ends up as the newest
		// entry of the kept class, and it becomes the only entry.
		for (ActivityData activityData:activityStack) {
			if (!activityData.activity.getClass().equals(cls.getClass())
					&& !activityData.activity.getClass().getName()
							.equals(BridgeActivity.class.getName())) {
				activityData.activity.finish();
			}
			if (activityData.activity.getClass().equals(cls.getClass())) {
				bak = activityData;
			}
		}
		activityStack.clear();
		activityStack.add(bak);
	}


	/**
	 * With isBackground false, the process is killed after every activity is finished. With true,
	 * only the activities are closed.
	 */
	public void AppExit(Boolean isBackground) {
		finishAllActivity();
		if (!isBackground) {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}
	
	public class ActivityData{
		public Activity activity;
		public Bundle Extras;
		
		public ActivityData(Activity activity,Bundle Extras){
			this.activity = activity;
			this.Extras = Extras;
		}
	}
}
