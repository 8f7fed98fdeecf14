/*
 * Sends Google Analytics event hits for promotion shows and clicks, ad load results and an Altamob
 * label, all through one shared instance. Each public method gets the singleton, checks the API
 * level, builds an event with a category, action and label, and sends it on a Tracker that is
 * created on first use and then kept. Clicks go to the secondary tracker and every other event
 * goes to the primary one. Any Exception or Error while building or sending is printed and
 * swallowed, so callers never see a failure.
 */
package com.cc.promote.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {

	/**
	 * Read only when a tracker is first created, so a new id must be set before the first hit;
	 * changing it later does not affect trackers already cached.
	 */
	public static String primaryTrackingId = "UA-XXXXXXXX-1";
	public static String secondaryTrackingId = "UA-XXXXXXXX-2";
	
	private static AnalyticsTracker instance = null;
	private Tracker primaryTracker;
	private Tracker secondaryTracker;
    private GoogleAnalytics analytics;
	
    private AnalyticsTracker(){
    	
    }
	/**
	 * 单例方法
	 * @return 唯一实例
	 */
	public synchronized static AnalyticsTracker getInstance(){
		if (instance == null){
			instance = new AnalyticsTracker();
		}
		return instance;
	}
	
	/**
	 * ECLAIR is API level 5; on older devices every track method does nothing.
	 */
	private boolean isSdkSupported(){
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
    }
	
	/**
	 * 获取主要的tracker
	 * @return 主要tracker
	 */
	private Tracker getPrimaryTracker(Context context){
		if (primaryTracker == null){
			// Passing the application context keeps a short-lived Activity context out of the
			// long-lived analytics object.
			analytics = GoogleAnalytics.getInstance(context.getApplicationContext());
	        primaryTracker = analytics.newTracker(primaryTrackingId);
	        // The sample rate is a percentage, so only about 5 percent of clients send primary
	        // hits; the secondary tracker sets no rate and keeps the library default.
	        primaryTracker.setSampleRate(5.0d);
		}
        return primaryTracker;
    }
	/**
	 * 获取次要的tracker
	 * @return 次要tracker
	 */
	private Tracker getSecondaryTracker(Context context){
		if (secondaryTracker == null){
			analytics = GoogleAnalytics.getInstance(context.getApplicationContext());
			secondaryTracker = analytics.newTracker(secondaryTrackingId);
		}
        return secondaryTracker;
    }
	
	/**
	 * 推广展现量上报
	 * @param context
	 * @param cid
	 */
	public void trackPromoShow(Context context, String cid, String adName){
		AnalyticsTracker tracker = AnalyticsTracker.getInstance();
		if (tracker != null && tracker.isSdkSupported()){
			try{
				HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
				// With adName "banner" the category is "推广-banner-展现", the package name is the
				// action and cid is the label, where ""+ turns a null cid into "null".
				eventBuilder.setCategory("推广-"+adName+"-展现");
				eventBuilder.setAction(""+context.getPackageName());
				eventBuilder.setLabel(""+cid);
				tracker.getPrimaryTracker(context).send(eventBuilder.build());
			}
			catch(Exception e){
				e.printStackTrace();
			}catch(Error e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * 广告请求加载失败
	 * @param context
	 * @param cid
	 */
	public void trackAdLoadFailed(Context context, String cid, String loggingInfo){
		AnalyticsTracker tracker = AnalyticsTracker.getInstance();
		if (tracker != null && tracker.isSdkSupported()){
			try{
				HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
				// The cid is part of the category, so each ad id gets its own category, and the
				// failure reason goes into the action.
				eventBuilder.setCategory("AD-"+cid+"-加载失败");
				eventBuilder.setAction("原因:"+loggingInfo);
				eventBuilder.setLabel(context.getPackageName());

				tracker.getPrimaryTracker(context).send(eventBuilder.build());

				// Logged only after send returns; if building or sending throws, this line is
				// skipped.
				Log.e("Ads", "AD-"+cid+"- load failed, " + loggingInfo);
			}
			catch(Exception e){
				e.printStackTrace();
			}catch(Error e){
				e.printStackTrace();
			}
		}
	}
    /**
     * 广告加载成功上报
     * @param context
     * @param cid
     */
	public void trackAdLoadSuccess(Context context, String cid){
		AnalyticsTracker tracker = AnalyticsTracker.getInstance();
		if (tracker != null && tracker.isSdkSupported()){
			try{
				HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
				eventBuilder.setCategory("AD-"+cid+"-load success");
				eventBuilder.setAction(""+context.getPackageName());
				eventBuilder.setLabel("");

				tracker.getPrimaryTracker(context).send(eventBuilder.build());

				Log.e("Ads", "AD-"+cid+"- load success");
			}
			catch(Exception e){
				e.printStackTrace();
			}catch(Error e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * 推广点击量上报（使用次要tracker）
	 * @param context
	 * @param cid
	 */
	public void trackPromoClick(Context context, String cid, String adName){
		AnalyticsTracker tracker = AnalyticsTracker.getInstance();
		if (tracker != null && tracker.isSdkSupported()){
			try{
				HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
				eventBuilder.setCategory("推广-"+adName+"-点击");
				eventBuilder.setAction(""+context.getPackageName());
				eventBuilder.setLabel(""+cid);
				// Click hits use the secondary tracker and its id, so they are counted apart from
				// show hits.
				tracker.getSecondaryTracker(context).send(eventBuilder.build());
			}
			catch(Exception e){
				e.printStackTrace();
			}catch(Error e){
				e.printStackTrace();
			}
		}
	}
	
	public void trackAltamob(Context context, String label){
		AnalyticsTracker tracker = AnalyticsTracker.getInstance();
		if (tracker != null && tracker.isSdkSupported()){
			try{
				HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
				eventBuilder.setCategory("Altamob");
				eventBuilder.setAction(""+context.getPackageName());
				eventBuilder.setLabel(label);
				tracker.getPrimaryTracker(context).send(eventBuilder.build());
			}
			catch(Exception e){
				e.printStackTrace();
			}catch(Error e){
				e.printStackTrace();
			}
		}
	}
}
