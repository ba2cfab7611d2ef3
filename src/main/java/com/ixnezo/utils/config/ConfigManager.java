package com.ixnezo.utils.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the app's optional configuration, the asset "config.properties", before the library
 * starts. Each entry becomes a system property unless one of that name is already set, so the
 * settings read through System.getProperty (server addresses and the like) can come from there
 * or from the command line.
 */
public class ConfigManager {
	public static final String CONFIG_FILE = "config.properties";

	private Context context;

	public ConfigManager(Context context) {
		this.context = context;
	}

	public void ReadConfig() {
		Properties props = new Properties();
		try {
			InputStream in = context.getAssets().open(CONFIG_FILE);
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// no configuration file: nothing to read
			return;
		}
		for (String name : props.stringPropertyNames()) {
			if (System.getProperty(name) == null) {
				System.setProperty(name, props.getProperty(name));
			}
		}
	}
}
