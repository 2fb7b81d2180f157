package com.galmelia.service;

import android.app.IntentService;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.lang.reflect.ParameterizedType;

/**
 * An IntentService that holds a database helper from onCreate to onDestroy, so onHandleIntent
 * can use getHelper. The helper class is the type argument the subclass gives, e.g.
 * OrmLiteIntentService&lt;DatabaseHelper&gt;.
 */
public abstract class OrmLiteIntentService<H extends OrmLiteSqliteOpenHelper> extends IntentService {

	private volatile H helper;

	public OrmLiteIntentService(String name) {
		super(name);
	}

	public H getHelper() {
		return helper;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		helper = OpenHelperManager.getHelper(this, getHelperClass());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		OpenHelperManager.releaseHelper();
		helper = null;
	}

	@SuppressWarnings("unchecked")
	private Class<H> getHelperClass() {
		Class<?> c = getClass();
		while (c.getSuperclass() != OrmLiteIntentService.class) {
			c = c.getSuperclass();
		}
		ParameterizedType type = (ParameterizedType) c.getGenericSuperclass();
		return (Class<H>) type.getActualTypeArguments()[0];
	}
}
