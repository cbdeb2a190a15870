/*
 * Callback that receives the bar and the index of the button just touched down.
 */
package org.bririza.ETContactTool;

public interface ItemSelectedListener {
    void onItemSelected(ButtonBarView view, int index);
}
