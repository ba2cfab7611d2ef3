package com.ixnezo.utils.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the app's optional configuration, the asset "config.properties", before the library
 * starts. The app ships none, so there is nothing to read yet.
 */
public class ConfigManager {
	public static final String CONFIG_FILE = "config.properties";

	private Context context;
	private Properties config = new Properties();

	public ConfigManager(Context context) {
		this.context = context;
	}

	public void ReadConfig() {
		try {
			InputStream in = context.getAssets().open(CONFIG_FILE);
			try {
				config.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// no configuration file: nothing to read
		}
	}
}
