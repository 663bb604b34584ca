// Stand-in for the host engine's app event listener interface.
package org.sytavik.wbpalmstar.engine.universalex;

public interface EUExEventListener {

	/** @return true when the event is consumed */
	boolean onEvent(int type);
}
