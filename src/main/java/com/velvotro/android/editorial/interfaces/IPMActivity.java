/*
 * Progress and busy-state callbacks that a screen offers to the code loading for it.
 */
package com.velvotro.android.editorial.interfaces;

import android.content.Context;

public interface IPMActivity {

	void showProgress(int progressIndex, Context ctx);

	void hideProgress();

	void setBusyLoad(boolean isBusy);
}
