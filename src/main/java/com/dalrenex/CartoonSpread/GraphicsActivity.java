package com.dalrenex.CartoonSpread;

import android.app.Activity;

/**
 * Base of the drawing screens (drawCartoon, drawProfile, drawBean).
 */
public class GraphicsActivity extends Activity {
}
