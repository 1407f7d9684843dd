/*
 * Holds DisplayID, whose single value MAIN keys the background setting.
 */
package com.solvinex.android.sleepnow;

public class Display {

	enum DisplayID { MAIN }
}
