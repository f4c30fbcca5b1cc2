package com.velvotro.android.data;

import java.util.ArrayList;

/** One model of a models response: its name, id, times and key/value property pairs. */
public class PMModel {

	private final String mName;
	private final int mId;
	private final String mUpdateTime;
	private final String mExpireRelative;
	private ArrayList<String> mModelPropArr;

	public PMModel(String name, int id, String updateTime, String expireRelative) {
		mName = name;
		mId = id;
		mUpdateTime = updateTime;
		mExpireRelative = expireRelative;
	}

	public String getName() {
		return mName;
	}

	public int getId() {
		return mId;
	}

	public String getUpdateTime() {
		return mUpdateTime;
	}

	/** Epoch seconds at which the model expires, or 0 when it has no positive lifetime. */
	public long getExpireAbsolute() {
		try {
			long relative = Long.parseLong(mExpireRelative.trim());
			return relative > 0 ? System.currentTimeMillis() / 1000 + relative : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	public ArrayList<String> getModelPropArr() {
		return mModelPropArr;
	}

	public void setModelPropArr(ArrayList<String> modelPropArr) {
		mModelPropArr = modelPropArr;
	}
}
