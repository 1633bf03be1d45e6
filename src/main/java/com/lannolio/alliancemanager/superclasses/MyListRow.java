/*
 * Plain holder for one list row's icons, texts, type code and data string; adapters read its
 * public fields, and a null text2 gives a single-line row.
 */
package com.lannolio.alliancemanager.superclasses;

import android.graphics.drawable.Drawable;

public class MyListRow {

	public Drawable icon1, icon2;
	public String text1, text2, data;
	public int type;
	public static final int PLAIN = 0, WINDOW = 1, ACTION = 2, EXTERNAL = 3;
	
	public MyListRow (Drawable i1, String t1, String t2,  Drawable i2, int typ, String dt) {
		data = dt;
		icon1 = i1;
		text1 = t1;
		text2 = t2;
		icon2 = i2;
		type = typ;
	}
}
