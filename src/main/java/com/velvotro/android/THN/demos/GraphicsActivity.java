package com.velvotro.android.THN.demos;

import android.app.Activity;

/** Base activity of the graphics demos. */
public class GraphicsActivity extends Activity {
}
