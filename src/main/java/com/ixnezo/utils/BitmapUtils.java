package com.ixnezo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.ixnezo.Bitmap.BitmapDisplayConfig;
import com.ixnezo.Bitmap.BitmapGlobalConfig;
import com.ixnezo.skin.Resource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class BitmapUtils {

	public static BitmapUtils _instance ;
	private String localuri = "local://";
	private String regex = "^local://\\d*$";
	private Pattern IDPattern= Pattern.compile("[^0-9]");

	private Pattern pattern;
	private Context context;
	private BitmapGlobalConfig globalConfig;
	private BitmapDisplayConfig defaultDisplayConfig;
	private FileUtils fileUtils;

	public BitmapUtils(Context context, String diskCachePath) {
		if (context == null)
			throw new IllegalArgumentException("context may not be null");
		this.context = context;
		globalConfig = new BitmapGlobalConfig(context);
		defaultDisplayConfig = new BitmapDisplayConfig();
		pattern = Pattern.compile(regex);
		fileUtils = new FileUtils(context);
	}

	public BitmapUtils(Context context) {
		this(context, null);
	}
	
	/**
	 * Returns the shared instance, swapping in the caller's context on each call for later
	 * resource and uri lookups. globalConfig and fileUtils keep the context from the first call.
	 */
	public static BitmapUtils getInstance(Context context ) {
		if(_instance == null)
			_instance = new BitmapUtils(context);
		else
			_instance.setContext(context);
		return _instance ;
    }
	
	public void setContext(Context context) {
		this.context = context;
	}

	public <T extends View> void display(T container, int resId){
		String uri = Resource.getResourceUri(context, resId);
		display(container, uri, null);
	}
	
	public <T extends View> void display(T container, String uri) {
		display(container, uri, null);
	}
	
	public void removeOldSameNameIcon(String uri){
		if(uri != null)
			globalConfig.getBitmapCache().removeBimap(uri);
	}

	/**
	 * uri must be non-null, since Pattern.matcher throws on null.
	 */
	private <T extends View> void display(T container, String uri, BitmapDisplayConfig displayConfig) {
		
		if (container == null) {
			return ;
		}

		// A null or default config is replaced by defaultDisplayConfig.cloneNew(), so the cache
		// lookup and any animation use that result rather than the default field.
		if (displayConfig == null || displayConfig == defaultDisplayConfig) {
			displayConfig = defaultDisplayConfig.cloneNew();
		}
		boolean isResID = pattern.matcher(uri).find();
		
		// Resource ids go straight to the view and bypass the bitmap cache.
		if(isResID){
			int resId = Integer.parseInt(IDPattern.matcher(uri).replaceAll(""));
			if(container instanceof ImageView){
				((ImageView)container).setImageResource(resId);
			}else{
				container.setBackgroundResource(resId);
			}
		}else{
			Bitmap bitmap = globalConfig.getBitmapCache().getBitmapFromMemCache(uri, displayConfig);
			if (bitmap != null) {
				if(container instanceof ImageView){
					((ImageView)container).setImageBitmap(bitmap);
				}else{
					container.setBackgroundDrawable(new BitmapDrawable(container.getResources(), bitmap));
				}
				// Animation.clone is protected, so it is called by reflection to give each view
				// its own copy. If that fails, the shared animation object is started instead.
				Animation animation = displayConfig.getAnimation();
				if(animation != null){
					container.clearAnimation();
					 try {
				        Method cloneMethod = Animation.class.getDeclaredMethod("clone");
				        cloneMethod.setAccessible(true);
				        container.startAnimation((Animation) cloneMethod.invoke(animation));
				      } catch (Throwable e) {
				    	  container.startAnimation(animation);
				      }
				}
			}else{
				// On a cache miss no animation runs, and a null result from a failed load is still
				// passed to the view.
				bitmap = addBitmapToMemCache(uri, displayConfig);
				if(container instanceof ImageView){
					((ImageView)container).setImageBitmap(bitmap);
				}else{
					BitmapDrawable bd =  new BitmapDrawable(context.getResources(), bitmap);
					container.setBackgroundDrawable(bd);
				}
			}
		}
		return ;

	}

	public void clearCache() {
		globalConfig.clearCache();
	}
	
	public void clearMemoryCache() {
		globalConfig.clearMemoryCache();
	}

	public void clearCache(String uri) {
		globalConfig.clearCache(uri);
	}

	public void clearMemoryCache(String uri) {
		globalConfig.clearMemoryCache(uri);
	}

	@SuppressWarnings("deprecation")
	public Bitmap getBitmapFromMemCache(String uri, BitmapDisplayConfig config){
		if(config ==null){
			config = defaultDisplayConfig;
		}
		return globalConfig.getBitmapCache().getBitmapFromMemCache(uri, config);
	}
	
	public Bitmap getBitmapFromMemCache(int resId, BitmapDisplayConfig config){
		// -1 is the no-image sentinel and returns null without a lookup.
		if(resId == -1){
			return null;
		}
		String uri = Resource.getResourceUri(context, resId);
		return getBitmapFromMemCache(uri, config);
	}
	
	/**
	 * Returns null for a null uri, an undecodable resource, or a missing or unreadable file, where
	 * the IOException is only printed. Only non-null bitmaps are stored, under uri with config.
	 */
	public Bitmap addBitmapToMemCache(String uri, BitmapDisplayConfig config){
		Bitmap bitmap = null ;
		if(uri == null){
			return bitmap;
		}
		if(config ==null){
			config = defaultDisplayConfig;
		}
		boolean isResID = pattern.matcher(uri).find();
		if(isResID){
			int resId = Integer.parseInt(IDPattern.matcher(uri).replaceAll(""));
			bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		}
		else{
			try {
				byte [] data = fileUtils.ReadSDFile(uri);
				if(data != null)
					bitmap = BitmapFactory.decodeByteArray(data, 0 ,data.length);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(bitmap != null)
			 globalConfig.getBitmapCache().addBitmapToMemoryCache(uri, config, bitmap);
		return bitmap ;
	}
	
	public Bitmap addBitmapToMemCache(int resId, BitmapDisplayConfig config){
		if(resId == -1){
			return null;
		}
		String uri = Resource.getResourceUri(context, resId);
		return addBitmapToMemCache(uri, config);
	}
	
	public boolean containsKey(String uri){
		return globalConfig.getBitmapCache().containsKey(uri);
	}
	
	public boolean containsKey(int resId){
		String uri = Resource.getResourceUri(context, resId);
		return globalConfig.getBitmapCache().containsKey(uri);
	}

}
