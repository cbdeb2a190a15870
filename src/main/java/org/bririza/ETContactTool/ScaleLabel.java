/*
 * Holds one ScaleView label's text and its precomputed drawing position.
 */
package org.bririza.ETContactTool;

class ScaleLabel {
	public float x, y;
	public String text;
}
