/*
 * Holds two public int fields, low and high, and is Serializable.
 */
package com.raldebex.xuning;

import java.io.Serializable;

public class Crc implements Serializable {
	public int low;
	public int high;
}
